/*
 * Shows one position on an AMap MapView through a PreviewPositionOverlay, with the shared logic in
 * PreviewPositionActivityBase. onCreate must set the layout, find mapview and add the overlay
 * before building the inner adapter. The base constructor reads the intent and draws at once,
 * through the adapter's overlay and map-controller methods. onPause and onResume are forwarded to
 * the adapter for analytics.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapView;
import com.valdalia.client.view.map.Google;
import com.valdalia.client.widget.OverlayItem;
import com.valdalia.client.widget.PreviewPositionOverlay;

public class PreviewPositionActivity extends MapActivity {

	private MapView mapview;
	private PreviewPositionOverlay mapOverlay;
	PreviewPositionActivityAdapter adapter;
	
	private float lat, lon;
	private String addr;
	private String title;
	


	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.previewposition);
		
		mapview = (MapView)findViewById(R.id.mapview);

		// 定义overlay
		mapOverlay = new PreviewPositionOverlay(this, mapview);

		mapview.getOverlays().add(mapOverlay);
		adapter = new PreviewPositionActivityAdapter(this);

	}// end of onCreate

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		adapter.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		adapter.onResume();
	}
	
	private void drawPosition(float lat, float lon, String addr, String title, float radius) {
		adapter.drawPosition(lat, lon, addr, title, radius);
	}
	
	public class PreviewPositionActivityAdapter extends PreviewPositionActivityBase{
		/**
		 * Field initializers run after the base constructor returns, so google is still null
		 * during the initial draw. Only the overlay and controller methods are reached then, never
		 * adapter or getZoomLevel.
		 */
		Google google = new Google(mapview);

		public PreviewPositionActivityAdapter(Activity activity) {
			super(activity);
		}
		
		public void adapter(float lat, float lng, float width, float height){
			google.adapter(lat, lng, width, height);
		}
		public void setZoomAndCenter(float lat, float lng, int zoomLevel){
			
			// Converts degrees to integer microdegrees before animating, e.g. 31.5 becomes
			// 31500000; the cast drops any fraction left over.
			mapview.getController().animateTo(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)));
			mapview.getController().setZoom(zoomLevel);
		}
		public int getZoomLevel(){
			return google.getZoomLevel();
		}
		public void invalidate(){
			mapview.invalidate();
		}
		public void addOverlayItem(OverlayItem item){
			mapOverlay.addOverlayItem(item);
		}
		public void removeOverlayItem(OverlayItem item){
			mapOverlay.removeOverlayItem(item);
		}
		public void postInvalidate(){
			mapview.postInvalidate();
		}
	}
}

/*
 * Runs the same preview flow as PreviewPositionActivity, but with the previewposition2 layout, a
 * PreviewPositionOverlay2 marker layer and a NoGoogle helper for zoom and adapter calls. The order
 * in onCreate matters: the base constructor inside the adapter draws the intent's position
 * immediately, so mapview and mapOverlay must already exist. The adapter also receives onPause and
 * onResume for analytics.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapView;
import com.valdalia.client.view.map.NoGoogle;
import com.valdalia.client.widget.OverlayItem;
import com.valdalia.client.widget.PreviewPositionOverlay2;

public class PreviewPositionActivity2 extends MapActivity {

	private MapView mapview;
	private PreviewPositionOverlay2 mapOverlay;
	PreviewPositionActivityAdapter adapter;
	
	private float lat, lon;
	private String addr;
	private String title;
	


	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.previewposition2);
		
		mapview = (MapView)findViewById(R.id.mapview);

		mapOverlay = new PreviewPositionOverlay2(this, mapview);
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

		public PreviewPositionActivityAdapter(Activity activity){
			super(activity);
		}
		
		/**
		 * This field is written after the constructor, but it is still set only once the base
		 * constructor has returned. map is therefore null during the initial draw, and that draw
		 * must not reach getZoomLevel or adapter.
		 */
		NoGoogle map = new NoGoogle(mapview);
		public void adapter(float lat, float lng, float width, float height){
			map.adapter(lat, lng, width, height);
		}
		public void setZoomAndCenter(float lat, float lng, int zoomLevel){
			
			// Latitude and longitude are scaled by 1E6 to integer microdegrees, e.g. 120.25
			// becomes 120250000, and the zoom is set after the animation starts.
			mapview.getController().animateTo(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)));
			mapview.getController().setZoom(zoomLevel);
		}
		public int getZoomLevel(){
			return map.getZoomLevel();
		}
		public void invalidate(){
			mapview.invalidate();
		}
		public void addOverlayItem(OverlayItem item){
			mapOverlay.addOverlayItem(item);
		}
		@Override
		public void removeOverlayItem(OverlayItem item) {
			mapOverlay.removeOverlayItem(item);
		}
		@Override
		public void postInvalidate(){
			mapview.postInvalidate();
		}
	};
	
}

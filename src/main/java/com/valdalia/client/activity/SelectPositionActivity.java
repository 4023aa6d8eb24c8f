/*
 * Map screen for picking a position. onCreate attaches a SelectPositionOverlay to the MapView and
 * then builds the inner adapter. The adapter's base constructor reads the lat/lon/radius extras
 * and draws the first marker through the adapter's overrides. Button handlers and lifecycle calls
 * are forwarded to the adapter, and getSelectPosition returns the chosen point as RESULT_OK.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapView;
import com.valdalia.client.view.map.Google;
import com.valdalia.client.widget.OverlayItem;
import com.valdalia.client.widget.SelectPositionOverlay;

public class SelectPositionActivity extends MapActivity {

	private MapView mapview;
	private SelectPositionOverlay mapOverlay;
	SelectPositionActivityAdapter adapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selectposition);
		mapview = (MapView) findViewById(R.id.mapview);
		mapOverlay = new SelectPositionOverlay(this, mapview);
		// The overlay must exist before the adapter is built, because the base constructor may add
		// a marker through mapOverlay.
		mapview.getOverlays().add(mapOverlay);
		
		// Must follow the mapview and mapOverlay assignments, which the adapter's overrides use
		// during construction.
		adapter = new SelectPositionActivityAdapter(this);
	}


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

	public void whereAmI(View view){
		adapter.whereAmI(view);
	}
	public void onShow(View view){
		adapter.onShow(view);
	}
	/**
	 * Returns the overlay's own selection, else the adapter's.
	 */
	public void getSelectPosition(View view){
		OverlayItem item=mapOverlay.adapter.item;
		if(item == null)
			item = adapter.getOverlayItem();
		
		if (item == null) {
			Toast.makeText(this, "您还没有选择位置", Toast.LENGTH_LONG).show();
		}else{
			Intent intent = new Intent();
			// Coordinates are sent as integer microdegrees, truncated: a longitude of 116.3975
			// becomes 116397500.
			intent.putExtra("x", (int)(item.getPosition().getLon()*1E6));
			intent.putExtra("y", (int)(item.getPosition().getLat()*1E6));
			if(item.getAddress()!=null && !item.getAddress().equals(""))
				intent.putExtra("addr", item.getAddress());
			intent.putExtra("title", "1");
			setResult(RESULT_OK, intent);
			finish();
		}
	}


	/**
	 * Binds the shared selection logic to the Google map helper and this activity's overlay and
	 * view.
	 */
	public class SelectPositionActivityAdapter extends SelectPositionActivityBase{

		Google google;

		public SelectPositionActivityAdapter(Activity activity) {
			super(activity);
			// The base constructor may already have created google through setZoomAndCenter; the
			// field has no initializer, so that instance is kept.
			if (google == null) {
				google = new Google(mapview);
			}
		}

		@Override
		public void adapter(float lat,float lng, float width, float height) {
			google.adapter(lat,lng, width, height);
		}

		@Override
		public void setZoomAndCenter(float lat, float lng, int zoomLevel) {
			// Lazy creation is needed because the base constructor calls this before the subclass
			// constructor body runs.
			if (google == null) {
				google = new Google(mapview);
			}
			google.setZoomAndCenter(lat,lng, zoomLevel);
		}
		@Override
		public int getZoomLevel() {
			return google.getZoomLevel();
		}


		@Override
		public void invalidate() {
			mapview.invalidate();
		}


		@Override
		public void addOverlayItem(OverlayItem item) {
			mapOverlay.addOverlayItem(item);		
		}


		@Override
		public void removeOverlayItem(OverlayItem item) {
			mapOverlay.removeOverlayItem(item);		
		}


		@Override
		public OverlayItem getOverlayItem() {
			return mapOverlay.getOverlayItem();
		}

	}
}

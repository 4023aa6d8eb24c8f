/*
 * Same position-picking screen as SelectPositionActivity, but built on NoGoogle and
 * SelectPositionOverlay2 with the selectposition2 layout. onCreate attaches the overlay before
 * building the adapter, whose base constructor draws the first marker. Every button handler,
 * including getSelectPosition, goes to the shared logic in SelectPositionActivityBase.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapView;
import com.valdalia.client.view.map.NoGoogle;
import com.valdalia.client.widget.OverlayItem;
import com.valdalia.client.widget.SelectPositionOverlay2;

public class SelectPositionActivity2 extends MapActivity {

	private MapView mapview;
	private SelectPositionOverlay2 mapOverlay;
	SelectPositionActivityAdapter adapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selectposition2);
		mapview = (MapView) findViewById(R.id.mapview);
		mapOverlay = new SelectPositionOverlay2(this, mapview);
		mapview.getOverlays().add(mapOverlay);

		// Built last because the base constructor reaches mapview and mapOverlay through the
		// overrides below.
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
	 * Uses the base selection, which prefers the base's own marker over the overlay's item.
	 */
	public void getSelectPosition(View view){
		adapter.getSelectPosition(view);
	}


	public class SelectPositionActivityAdapter extends SelectPositionActivityBase{

		/**
		 * Has no initializer, so an instance created during the super() call survives the
		 * constructor's null check.
		 */
		NoGoogle map;

		public SelectPositionActivityAdapter(Activity activity) {
			super(activity);
			if (map == null) {
				map = new NoGoogle(mapview);
			}
		}

		@Override
		public void adapter(float lat,float lng, float width, float height) {
			map.adapter(lat,lng, width, height);
		}

		@Override
		public void setZoomAndCenter(float lat, float lng, int zoomLevel) {
			// Reached from the base constructor before this class's constructor body, hence the
			// lazy creation.
			if (map == null) {
				map = new NoGoogle(mapview);
			}
			map.setZoomAndCenter(lat,lng, zoomLevel);
		}
		@Override
		public int getZoomLevel() {
			return map.getZoomLevel();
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

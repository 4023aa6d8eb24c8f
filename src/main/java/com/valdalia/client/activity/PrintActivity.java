/*
 * Shows one person's position history as a list next to an AMap map. onCreate builds the MapView
 * and a PrintOverlay and hands them, with the list, to PrintAdapter. PrintAdapter's PrintBase half
 * fetches the positions and fills both, and it drives the map through the overrides here. Every
 * lifecycle and key callback is forwarded to that adapter, so it must exist before they run;
 * onCreate guarantees this.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapView;
import com.valdalia.client.view.map.Google;
import com.valdalia.client.widget.OverlayItem;
import com.valdalia.client.widget.PrintOverlay;

public class PrintActivity extends MapActivity {
	PrintAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, because Android refuses window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.print);
		MapView mapview = (MapView) findViewById(R.id.mapview);
		mapview.setBuiltInZoomControls(false);
		PrintOverlay mapOverlay = new PrintOverlay(this, mapview);
		ListView lv = (ListView) findViewById(R.id.print_listview);
		adapter = new PrintAdapter(PrintActivity.this, mapview, lv, mapOverlay);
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		adapter.onKeyDown(keyCode, event);
		// The adapter finishes the activity on back, and the key still goes on to the default
		// handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter.onDestroy();
	}

	/**
	 * Binds PrintBase's abstract map operations to the Google wrapper, the MapView and the
	 * overlay; each override is a single delegation.
	 */
	public class PrintAdapter extends PrintBase {

		Google map;
		MapView mapview;
		PrintOverlay mapOverlay;

		public PrintAdapter(Activity activity, MapView mapview, ListView lv,
				PrintOverlay mapOverlay) {
			super(activity, lv);
			map = new Google(mapview);
			this.mapview = mapview;
			this.mapOverlay = mapOverlay;
			// Adds the overlay only when the map does not hold it yet, so it is never drawn twice.
			if (!mapview.getOverlays().contains(mapOverlay))
				mapview.getOverlays().add(mapOverlay);
		}

		@Override
		public void adapter(float lat, float lon, float latZoom, float lonZoom) {
			map.adapter(lat, lon, latZoom, lonZoom);
		}

		@Override
		public void setZoomAndCenter(float lat, float lon, int z) {
			map.setCenter(lat, lon);
			// Centre is set before zoom, so the new zoom is applied around the new centre.
			map.setZoom(z);
		}

		@Override
		public int getZoomLevel() {
			return map.getZoomLevel();
		}

		@Override
		public void postInvalidate() {
			mapview.postInvalidate();
		}

		@Override
		public void addOverlayItem(OverlayItem item) {
			mapOverlay.addOverlayItem(item);
		}

		@Override
		public void removeOverlayItem(OverlayItem item) {
			mapOverlay.removeOverlayItem(item);

		}

		public void getAdress(OverlayItem item) {
			mapOverlay.removeOverlayItem(item);

		}

		@Override
		public void getAddress(OverlayItem item) {
			mapOverlay.getAddress(item);
		}

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Takes a single View argument, the form Android expects of a layout onClick handler; the view
	 * must contain a print_timestamp text.
	 */
	public void showTip(View v) {
		adapter.showTip(v);
	}

}

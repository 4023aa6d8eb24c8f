package com.valdalia.client.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;

/**
 * 
 * 功能：实现选择大头针图标
 */
public class SelectPositionOverlay extends Overlay {

	/**
	 * Public, so callers can reach the adapter directly.
	 */
	public SelectPositionOverlayAdpater adapter;

	/**
	 * Overlay for choosing a position pin; drawing, touch and key handling go to a GoogleOverlay
	 * adapter.
	 */
	public SelectPositionOverlay(Activity activity, MapView mapview) {
		this.adapter = new SelectPositionOverlayAdpater(activity, mapview);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		adapter.draw(canvas, shadow);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		// Touch events go to the adapter; the mapView argument is not passed on.
		return adapter.onTouchEvent(event);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return adapter.onKeyDown(keyCode, event);
	}

	public void removeOverlayItem(OverlayItem item) {
		adapter.removeOverlayItem(item);
	}

	public void addOverlayItem(OverlayItem item) {
		adapter.addOverlayItem(item);
	}

	public OverlayItem getOverlayItem() {
		return adapter.getOverlayItem();
	}

	public class SelectPositionOverlayAdpater extends GoogleOverlay {

		public SelectPositionOverlayAdpater(Activity activity, MapView mapview) {
			super(activity, mapview);
		}

		@Override
		public void drawAt(Canvas canvas, Drawable drawable, int x, int y,
				Boolean shadow) {
			// Calls the static drawAt that this outer class inherits from the map library's
			// Overlay.
			SelectPositionOverlay.drawAt(canvas, drawable, x, y, shadow);
		}

	}

}

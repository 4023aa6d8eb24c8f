package com.valdalia.client.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;

/**
 * Map overlay that passes drawing and key handling to a GoogleOverlay adapter built on the same
 * MapView.
 */
public class PreviewPositionOverlay extends Overlay {

	private PreviewPositionOverlayAdpater adapter;

	public PreviewPositionOverlay(Activity activity, MapView mapview) {
		adapter = new PreviewPositionOverlayAdpater(activity, mapview);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		adapter.draw(canvas, shadow);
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

	class PreviewPositionOverlayAdpater extends GoogleOverlay {

		public PreviewPositionOverlayAdpater(Activity activity, MapView mapview) {
			super(activity, mapview);
		}

		@Override
		public void drawAt(Canvas canvas, Drawable drawable, int x, int y,
				Boolean shadow) {
			// Calls the static drawAt that this outer class inherits from the map library's
			// Overlay.
			PreviewPositionOverlay.drawAt(canvas, drawable, x, y, shadow);
		}

	}

}

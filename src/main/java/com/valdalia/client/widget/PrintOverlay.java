package com.valdalia.client.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;
import com.valdalia.client.beans.Position;

/**
 * Map overlay that draws time badges through PrintOverlayBase and forwards touch and key events to
 * it.
 */
public class PrintOverlay extends Overlay {

	private PrintAdapter adapter;
	private MapView mapview;

	public PrintOverlay(Activity activity, MapView mapview) {
		// Adapter callbacks read this field through the outer instance.
		this.mapview = mapview;
		adapter = new PrintAdapter(activity);
	}

	@Override
	public void draw(Canvas canvas, MapView map, boolean shadow) {
		adapter.draw(canvas, shadow);
	}

	/**
	 * The mapview argument is ignored; projection uses the view given to the constructor.
	 */
	public boolean onTouchEvent(MotionEvent event, MapView mapview) {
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

	public void getAddress(OverlayItem item) {
		adapter.getAddress(item);
	}

	public class PrintAdapter extends PrintOverlayBase {

		public PrintAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public void invalidate() {
			mapview.invalidate();
		}

		@Override
		public Point toPixels(Position pos) {
			Projection projection = mapview.getProjection();
			// Degrees become integer microdegrees, truncated: 116.3975 gives 116397500.
			GeoPoint geopoint = new GeoPoint(
					(int) (pos.getLat() * 1E6),
					(int) (pos.getLon() * 1E6));
			Point point = projection.toPixels(geopoint, null);
			return point;

		}

		@Override
		public void animateTo(Position position) {
			mapview.getController().animateTo(
					new GeoPoint(
							(int) (position.getLat() * 1E6), (int) (position
									.getLon() * 1E6)));
		}

		@Override
		public void drawAt(Canvas canvas, Drawable drawable, int x, int y,
				Boolean shadow) {
			// Calls the static drawAt that this outer class inherits from the map library's
			// Overlay.
			PrintOverlay.drawAt(canvas, drawable, x, y, shadow);
		}

	}
}

package com.valdalia.client.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;
import com.valdalia.client.beans.Position;

/**
 * 用于预览最近的位置点，没有拖动功能
 */
public class PreviewPositionOverlay2 extends Overlay {

	private PreviewPositionOverlayAdpater adapter;
	private MapView mapview;

	public PreviewPositionOverlay2(Activity activity, MapView mapview) {
		adapter = new PreviewPositionOverlayAdpater(activity, mapview);
		this.mapview = mapview;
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

	/**
	 * Supplies SelectPositionOverlayBase with projection, redraw and camera calls, all made
	 * through the outer overlay's mapview field.
	 */
	class PreviewPositionOverlayAdpater extends SelectPositionOverlayBase {

		public PreviewPositionOverlayAdpater(Activity activity, MapView mapview) {
			super(activity);
		}

		@Override
		public void drawAt(Canvas canvas, Drawable drawable, int x, int y,
				Boolean shadow) {
			PreviewPositionOverlay2.drawAt(canvas, drawable, x, y, shadow);
		}

		@Override
		public void invalidate() {
			mapview.invalidate();
		}

		@Override
		public Point toPixels(Position pos) {
			Projection projection = mapview.getProjection();
			// Degrees become integer microdegrees, truncated toward zero: 39.9042 gives 39904200.
			GeoPoint geopoint = new GeoPoint((int) (pos.getLat() * 1E6),
					(int) (pos.getLon() * 1E6));
			// Passing null makes the projection allocate and return a new Point.
			Point point = projection.toPixels(geopoint, null);
			return point;

		}

		@Override
		public Position fromPixels(int x, int y) {
			Projection projection = mapview.getProjection();
			GeoPoint geopoint = projection.fromPixels(x, y);
			Position position = new Position();
			// Converts back to degrees; a float holds about 7 significant digits, so some
			// precision is lost.
			position.setLat((float) (geopoint.getLatitudeE6() / 1000000.0));
			position.setLon((float) (geopoint.getLongitudeE6() / 1000000.0));
			return position;
		}

		@Override
		public void animateTo(Position position) {
			mapview.getController().animateTo(
					new GeoPoint((int) (position.getLat() * 1E6), (int) (position
							.getLon() * 1E6)));
		}

		/**
		 * Converts a radius in meters to pixels at the given position's latitude.
		 * metersToEquatorPixels uses the equator scale, so the meters are first divided by
		 * cos(latitude): 100 m at 60° becomes 200 equator meters.
		 */
		@Override
		public float getCircleRad(Position paoPaoPosition, float mRadius,
				Point mCenter) {
			Projection proj = mapview.getProjection();

			GeoPoint paopaoGeo = new GeoPoint(
					(int) (paoPaoPosition.getLat() * 1e6),
					(int) (paoPaoPosition.getLon() * 1e6));
			Point paopaoPoint = new Point();
			proj.toPixels(paopaoGeo, paopaoPoint);
			// Cosine of the latitude; it nears 0 toward the poles, and the pixel radius grows
			// without bound.
			double latitudeRadians = Math
					.cos(Math.toRadians(paopaoGeo.getLatitudeE6() / 1E6));

			float radius = proj.metersToEquatorPixels(Math
					.round(mRadius / latitudeRadians));
			return radius;
		}
	}
}

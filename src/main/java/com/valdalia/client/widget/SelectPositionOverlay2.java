/*
 * Adapts SelectPositionOverlayBase to an AMap MapView so that the map can show, drag and pick a
 * single position marker. The overlay forwards drawing, touch, key and item calls to one inner
 * adapter. The adapter supplies the map-specific pieces: converting between positions and pixels,
 * sizing the radius circle, drawing drawables, redrawing the map and panning the camera. Positions
 * are stored in degrees as floats, while the map uses integer microdegrees, so every call converts
 * between the two.
 */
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

public class SelectPositionOverlay2 extends Overlay {
	public SelectPositionOverlay2(Activity context,MapView mapview) {
		// The adapter reads the outer mapview field only when its methods run, not while it is
		// being built, so assigning mapview after this line still works.
		adapter = new SelectPositionOverlayAdpater(context,mapview);
		this.mapview = mapview;
	}
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		adapter.draw(canvas, shadow);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView)
	{
		return adapter.onTouchEvent(event);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return adapter.onKeyDown(keyCode, event);
				
	}
	public void removeOverlayItem(OverlayItem overlay ) 
	{
		adapter.removeOverlayItem(overlay);
	}
	public void addOverlayItem(OverlayItem overlay )
	{
		adapter.addOverlayItem(overlay);
	}
	public OverlayItem getOverlayItem()
	{
		return adapter.getOverlayItem();
	}
	class SelectPositionOverlayAdpater extends SelectPositionOverlayBase{
		public SelectPositionOverlayAdpater(Activity context,MapView mapview) {
			super(context);
		}
		@Override
		public float getCircleRad(Position pos, float initR, Point p1) {
			Projection projection = mapview.getProjection();
			// Degrees become microdegrees, truncated by the int cast; for example 39.9087 becomes
			// 39908700.
			GeoPoint gpt =new GeoPoint((int)(pos.getLat()*1e6),(int)(pos.getLon()*1E6));
			Point pt = new Point();
			projection.toPixels(gpt, pt);
			// metersToEquatorPixels measures meters at the equator, so the radius is divided by
			// cos(latitude) to stretch it to this latitude. At 60° the cosine is 0.5, so a 100 m
			// radius is drawn as 200 equator meters.
			double mercator=Math.cos(Math.toRadians(gpt.getLatitudeE6()/1E6));
			float radius = projection.metersToEquatorPixels(Math.round(initR /mercator));
			return radius;
		}

		@Override
		public void drawAt(Canvas canvas, Drawable drawable, int left, int top,
				Boolean bool) {
			// Calls the static drawAt inherited from Overlay.
			SelectPositionOverlay2.drawAt(canvas, drawable, left, top, bool);
		}

		@Override
		public void invalidate() {
			mapview.invalidate();
		}
		@Override
		public Point toPixels(Position pos) {
			return mapview.getProjection().toPixels(new GeoPoint((int)(pos.getLat()*1e6),(int)(pos.getLon()*1E6)), null);
		}
		@Override
		public Position fromPixels(int x, int y) {
			GeoPoint gp = mapview.getProjection().fromPixels(x, y);
			Position pos = new Position();
			// Converts microdegrees back to degrees and narrows them to float to fit Position.
			pos.setLat((float) (gp.getLatitudeE6()/1.0E6));
			pos.setLon((float) (gp.getLongitudeE6()/1.0E6));
			return pos;
		}
		@Override
		public void animateTo(Position pos) {
			// Pans the map through its controller so that the chosen position becomes the target.
			mapview.getController().animateTo(new GeoPoint((int)(pos.getLat()*1e6),(int)(pos.getLon()*1E6)));
			
		}

	}
	private MapView mapview;
	private SelectPositionOverlayAdpater adapter;

}

// Stand-in for the AMap map SDK's MapView (a map renderer, not rebuilt): a View inflated from XML that draws a
// plain background and its overlays, and hands touches to them, top overlay first.
package com.amap.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.mapapi.core.GeoPoint;

public class MapView extends View {
	static final int MIN_ZOOM = 3, MAX_ZOOM = 19;
	GeoPoint center = new GeoPoint(39908000, 116397000);
	int zoom = 12;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE8E4D8);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * Empty body here, so no zoom buttons ever show, unlike the SDK's MapView, which adds them
	 * when on is true.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.draw(canvas, this, false);
	}

	/**
	 * The map itself never pans or pinch-zooms here, unlike the SDK's MapView, which moves on
	 * drags and pinches.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i).onTouchEvent(event, this))
				return true;
		return true;
	}
}

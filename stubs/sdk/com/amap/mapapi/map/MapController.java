// Stand-in for the AMap map SDK's MapController: moves and zooms the MapView it belongs to.
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint p) {
		map.center = p;
		map.postInvalidate();
	}

	/**
	 * Moves the center at once with no animation, unlike the SDK's MapController, which pans to
	 * the point smoothly.
	 */
	public void animateTo(GeoPoint p) {
		setCenter(p);
	}

	public int setZoom(int zoom) {
		map.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoom));
		map.postInvalidate();
		return map.zoom;
	}

	/** The largest zoom at which the span (microdegrees) fits the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int w = Math.max(map.getWidth(), 1), h = Math.max(map.getHeight(), 1);
		int z = MapView.MAX_ZOOM;
		while (z > MapView.MIN_ZOOM && (Math.abs(lonSpanE6) / 360E6 * Projection.worldSize(z) > w
				|| Math.abs(Projection.y(-latSpanE6 / 2, z) - Projection.y(latSpanE6 / 2, z)) > h))
			z--;
		setZoom(z);
	}

	public void scrollBy(int dx, int dy) {
		setCenter(map.getProjection().fromPixels(map.getWidth() / 2 + dx, map.getHeight() / 2 + dy));
	}
}

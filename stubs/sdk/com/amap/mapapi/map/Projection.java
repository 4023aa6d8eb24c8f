// Stand-in for the AMap map SDK's Projection: Web Mercator arithmetic in microdegrees, pixels relative to the view.
package com.amap.mapapi.map;

import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;

public class Projection {
	private static final double EARTH = 40075016.686;
	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	static double worldSize(int zoom) {
		return 256.0 * (1 << zoom);
	}

	static double x(int lonE6, int zoom) {
		return (lonE6 / 1E6 + 180) / 360 * worldSize(zoom);
	}

	static double y(int latE6, int zoom) {
		double s = Math.sin(Math.toRadians(latE6 / 1E6));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize(zoom);
	}

	public Point toPixels(GeoPoint p, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint c = map.center;
		int z = map.getZoomLevel();
		out.x = (int) Math.round(x(p.getLongitudeE6(), z) - x(c.getLongitudeE6(), z) + map.getWidth() / 2.0);
		out.y = (int) Math.round(y(p.getLatitudeE6(), z) - y(c.getLatitudeE6(), z) + map.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int px, int py) {
		GeoPoint c = map.center;
		int z = map.getZoomLevel();
		double w = worldSize(z);
		double x = x(c.getLongitudeE6(), z) + px - map.getWidth() / 2.0;
		double y = y(c.getLatitudeE6(), z) + py - map.getHeight() / 2.0;
		double lon = x / w * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / w))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters * worldSize(map.getZoomLevel()) / EARTH);
	}
}

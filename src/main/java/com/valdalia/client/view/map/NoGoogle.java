/*
 * Adapts MapBase to an AMap MapView in the same way as the Google wrapper, but each method first
 * checks that the view exists, and the controller-based ones also check its controller, so calls
 * made while either is missing do nothing.
 */
package com.valdalia.client.view.map;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;

public class NoGoogle extends MapBase {
	private MapView mapview;

	public NoGoogle(MapView mv) {
		mapview = mv;
	}

	@Override
	public void setCenter(float lat, float lng) {
		// Scaling by 1E6 with truncation turns longitude 120.25 into 120250000.
		if (mapview != null && mapview.getController() != null)
			mapview.getController().setCenter(
					new GeoPoint((int) (lat * 1E6),
							(int) (lng * 1E6)));
	}

	@Override
	public void setZoom(int zoomLevel) {
		if (mapview != null && mapview.getController() != null)
			mapview.getController().setZoom(zoomLevel);
	}

	@Override
	public void zoomToSpan(int width, int height) {
		if (mapview != null && mapview.getController() != null)
			mapview.getController().zoomToSpan(width, height);
	}

	@Override
	public int getZoomLevel() {
		// Zero stands in for the level when no view is attached.
		return mapview != null ? mapview.getZoomLevel() : 0;
	}
}

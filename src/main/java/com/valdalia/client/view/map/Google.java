/*
 * Implements the MapBase operations on an AMap MapView by handing each one to the view's
 * controller, converting float degrees to integer microdegrees on the way.
 */
package com.valdalia.client.view.map;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;

public class Google extends MapBase{
	private MapView mapview;
	public Google(MapView mv){
		mapview=mv;
	}
	@Override
	public void setCenter(float lat, float lng) {
		// Degrees are multiplied by 1E6 and truncated to int, so latitude 30.5 becomes 30500000.
		if(mapview!=null)
			mapview.getController().setCenter(new GeoPoint( (int)(lat*1E6),(int)(lng*1E6)));
	}

	@Override
	public void setZoom(int zoomLevel) {
		mapview.getController().setZoom(zoomLevel);
	}

	@Override
	public void zoomToSpan(int width, int height) {
		mapview.getController().zoomToSpan(width, height);
	}

	@Override
	public int getZoomLevel() {
		// Gives 0 when no view was supplied.
		return mapview==null?0:mapview.getZoomLevel();
	}

}

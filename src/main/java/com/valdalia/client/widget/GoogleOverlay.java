/*
 * Connects the selection overlay base to an AMap MapView. Positions in degrees are turned into
 * integer micro-degree GeoPoints for the map's projection and controller, and redraws go to the
 * map view.
 */
package com.valdalia.client.widget;

import android.app.Activity;
import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Projection;
import com.valdalia.client.beans.Position;

public abstract class GoogleOverlay extends SelectPositionOverlayBase {

	private MapView mapview; 
	
	public GoogleOverlay(Activity context, MapView mapView) {
		super(context);
		this.mapview = mapView;
		
	}
	
	@Override
	public void invalidate(){
		this.mapview.invalidate();
	}
	
	@Override
	public float getCircleRad(Position mycenterPos, float initr,Point screenPt) {
		
		Projection pj = mapview.getProjection(); 
		// Degrees times 1e6, truncated to int. For example, 31.2304 becomes 31230400.
		GeoPoint gp = new GeoPoint((int)(mycenterPos.getLat()*1e6),(int) (mycenterPos.getLon()*1e6));
		Point pz = new Point();
		pj.toPixels(gp, pz);
		// metersToEquatorPixels uses the scale at the equator, so the radius is divided by
		// cos(latitude) to allow for the Mercator stretch. For example, at 60° a 500 m radius
		// becomes 1000 equator metres.
		double lat_dr = Math.toRadians(gp.getLatitudeE6() / 1E6);
		double mercatorLatRadius = Math.cos(lat_dr);
		float radius = pj.metersToEquatorPixels(Math.round(initr / mercatorLatRadius));
		return radius;
	}
	
	@Override
	public Point toPixels(Position pos){
		 return mapview.getProjection().toPixels(
				new GeoPoint((int) (pos.getLat() * 1e6), (int) (pos.getLon() * 1e6)), null);
	}

	@Override
	public Position fromPixels(int x, int y) {
		GeoPoint gp = mapview.getProjection().fromPixels(x, y);
		Position p = new Position();
		// Converts micro-degrees back to degrees as floats.
		p.setLat((float) (gp.getLatitudeE6() / 1E6));
		p.setLon((float) (gp.getLongitudeE6() / 1E6));
		return p;
	}

	@Override
	public void animateTo(Position pos) {
		mapview.getController().animateTo(new GeoPoint((int)(pos.getLat()*1e6),(int)(pos.getLon()*1e6)));
	}	

}

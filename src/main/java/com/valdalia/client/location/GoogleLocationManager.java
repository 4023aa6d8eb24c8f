/*
 * Wraps the Android LocationManager as a LocationBase. Network updates are driven by start and
 * stop, while a separate GPS listener is driven by addGPSListener and removeGPSListener. Both
 * kinds of updates go through GoogleListener, which drops stale fixes, builds a Position with
 * toPosition and sends it through handle to ZuLocationManager tagged GOOGLE. When isGps is set,
 * coordinates first pass through Avertance in toMars.
 */
package com.valdalia.client.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.valdalia.client.Valdalia;
import com.valdalia.client.beans.Position;
import com.valdalia.client.util.Avertance;

public class GoogleLocationManager implements LocationBase {
	private static ZuLocationManager.Provider provider=ZuLocationManager.Provider.GOOGLE;
	
	/**
	 * The minimum time and distance for network updates come from app-wide constants; GPS updates
	 * reuse the interval but not the distance.
	 */
	private int interval = Valdalia.UPLOAD_LOCATION_FREQUENCY;
	private int distance = Valdalia.UPLOAD_LOCATION_DISTANCE;
	
	LocationListener networkListener;
	LocationListener gpsListener;
	
	public LocationManager locationManager;
	ZuLocationManager manager;
	
	
	public GoogleLocationManager(ZuLocationManager manager){
		this.manager = manager;
		locationManager = (LocationManager) manager.app.getSystemService(Context.LOCATION_SERVICE);
	}

	/********************** extends LocationBase *******************************/
	@Override
	public void start() {
		// 注册监听函数
		networkListener = new GoogleListener(true);
		// The provider is checked only when start runs; if network location is enabled later,
		// nothing is registered until start is called again.
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, interval, distance,
					networkListener);
		}

	}
	@Override
	public void stop() { //结束网络位置监听
		// Only the network listener is removed here; a GPS listener stays active until
		// removeGPSListener is called.
		if (networkListener != null) {
			locationManager.removeUpdates(networkListener);
		}
	}
	
	@Override
	public void request() {
		locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}
	/**********************end extends LocationBase*****************************/
	/**********************location**********************************************/
	public Position toPosition(Location loc, boolean isGps){
		Position pos=null;
		if(loc == null) 	return pos;
		double[] xy = null;
		if (isGps) {
			// toMars takes longitude first and returns the pair in the same order, so xy[1] is
			// read back as latitude.
			xy = this.toMars(loc.getLongitude(), loc.getLatitude());
		}
		pos = new Position();
		pos.setAccuracy((short)loc.getAccuracy());
		pos.setTime(loc.getTime());
		if(xy != null){
			pos.setLat((float)xy[1]);
			pos.setLon((float)xy[0]);
		}else{
			pos.setLat((float)loc.getLatitude());
			pos.setLon((float)loc.getLongitude());
		}
		return pos;		
	}
	public void handle(Position pos){
		manager.handlePosition(pos,provider);
	}
	public double[] toMars(double x, double y ) {
        Avertance avertance = new Avertance(manager.app);
        double[] xy = avertance.avertance(x, y);
        // When Avertance returns null, the raw pair is returned, so toMars never yields null.
        if (xy == null) {
            xy = new double[] { x, y };
        }
        return xy;
    }
	/**********************Gps状态*****************************************************************************************/
	public void removeGPSListener(){
		if(this.locationManager != null && this.gpsListener != null)
			locationManager.removeUpdates(gpsListener);
	}
	public void addGPSListener(){
		// 注册监听函数
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			gpsListener = new GoogleListener(true);
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, interval, 20,
					gpsListener);
		}
	}
	
	public boolean isGPSEnable(){
		return  locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
	}
	
	/*****************google callback*******************************************************************************/
	class GoogleListener implements LocationListener{
		Boolean isGps = false;
		/**
		 * Each listener keeps its own last fix time. A fix whose time is not newer is dropped,
		 * e.g. times 1000, 1000, 900 forward only the first.
		 */
		long last = 0L;
		public GoogleListener(Boolean isGps){
			this.isGps = isGps;
		}
		@Override
		public void onLocationChanged(Location pLoc) {
			if (pLoc != null && pLoc.getTime() > last) {
				last = pLoc.getTime();
					handle(toPosition(pLoc, this.isGps));				
			}
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
				
		}
		
		
	}
}

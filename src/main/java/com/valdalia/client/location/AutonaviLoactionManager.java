/*
 * Turns AMap location callbacks into Position objects and hands each one, tagged with this class's
 * static provider, to ZuLocationManager.handlePosition. Only the AMapLocation overload of
 * onLocationChanged does any work; the android.location callbacks are left empty. The stopped flag
 * is the only state shared by the constructor, start and stop, and it keeps start from registering
 * the listener a second time.
 */
package com.valdalia.client.location;

import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.mapapi.location.LocationManagerProxy;
import com.valdalia.client.beans.Position;

/**
 * Receives AMap location callbacks and forwards them to ZuLocationManager. Updates run from
 * construction on; stop removes them and start registers them again. request does nothing.
 */
public class AutonaviLoactionManager implements LocationBase, AMapLocationListener{
	/**
	 * Positions are tagged BAIDU. In ZuLocationManager.getInstance that is the default provider,
	 * so a valid fix from here makes handlePosition stop and drop the secondary source.
	 */
	private static ZuLocationManager.Provider provider=ZuLocationManager.Provider.BAIDU;
	
	ZuLocationManager manager;
	private boolean stopped = false;
	public AutonaviLoactionManager(ZuLocationManager message) {	
		manager = message;
		LocationManagerProxy mAMapLocationManager = LocationManagerProxy.getInstance(message.app);
        mAMapLocationManager.requestLocationUpdates(
                "lbs", 1000, 1, this);
	}
	
	@Override
	public void start() {
		// The constructor has already registered, so the start call that ZuLocationManager.start
		// makes right after getManager does nothing; only a start after stop registers again.
		if (stopped) {
			LocationManagerProxy.getInstance(manager.app).requestLocationUpdates(
					"lbs", 1000, 1, this);
			stopped = false;
		}
	}

	@Override
	public void stop() {
		LocationManagerProxy.getInstance(manager.app).removeUpdates(this);
		stopped = true;
	}

	@Override
	public void request() {
		
	}

	/***********************google regi***************************/
	@Override
	public void onLocationChanged(Location location) {
		
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
		
	}
	


	/************************** autonavi regi ***********************/
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		Position pos = this.toPosition(aLocation);
		this.handle(pos);
	}
	/**************************************************************/
	public Position toPosition(AMapLocation aLocation){
		// A null fix gives a null Position, which handlePosition logs nowhere and ignores. Only
		// latitude and longitude are copied; accuracy and time are not set here.
		Position pos=null;
		if(aLocation == null) return pos;
		
		pos = new Position();
		pos.setLat((float)aLocation.getLatitude());
		pos.setLon((float)aLocation.getLongitude());
		return pos;
	}
	public void handle(Position pos){
		manager.handlePosition(pos, provider);
	}
}

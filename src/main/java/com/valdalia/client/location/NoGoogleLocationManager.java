/*
 * Wraps the AMap LocationManagerProxy so that at most one LocationListenerProxy forwards updates
 * to a caller's Android LocationListener. startListening and stopListening manage that one proxy,
 * and getLastKnownLocation reads the "lbs" provider directly.
 */
package com.valdalia.client.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

import com.amap.api.location.LocationManagerProxy;

public class NoGoogleLocationManager {
	private LocationManagerProxy locationManager = null;
	private LocationListenerProxy mLocationListener = null;
	
	private Context context;
	
	public NoGoogleLocationManager(Context context,String key) {
		locationManager =LocationManagerProxy.getInstance(context);
		this.context = context;
	}
	
	public boolean startListening(long mLocationUpdateMinTime,float mLocationUpdateMinDistance,LocationListener zuListener) {
		
		boolean result = true;
		// Only the first successful call keeps a started listener. Later calls return true without
		// re-registering until stopListening runs.
		if (null == mLocationListener) {
			
			mLocationListener = new LocationListenerProxy(locationManager);
			result = mLocationListener.startListening(zuListener,mLocationUpdateMinTime, mLocationUpdateMinDistance);
			// A failed start drops the proxy, so the next call tries again with a fresh one.
			if (!result) {
				mLocationListener = null;
			}
		}
		return result;
	}
	
	public void stopListening() {
		
		if (null != mLocationListener) {
			
			mLocationListener.stopListening();
		}
		
		// The field is cleared even when it is already null, so the next startListening always
		// builds a new proxy.
		mLocationListener = null;
	}
	
	public Location  getLastKnownLocation() {
		return locationManager.getLastKnownLocation("lbs");
	}
}

/*
 * Registers one listener for updates from the "lbs" provider of the AMap location manager and
 * keeps it so stopListening can remove it again.
 */
package com.valdalia.client.location;

import android.location.LocationListener;

import com.amap.api.location.LocationManagerProxy;

/**
 * Registers one listener on the AMap "lbs" provider and removes it again.
 */
public class LocationListenerProxy {
	private LocationManagerProxy locationManager;
	private LocationListener listener;

	public LocationListenerProxy(LocationManagerProxy locationManager) {
		this.locationManager = locationManager;
	}

	public boolean startListening(LocationListener listener, long minTime, float minDistance) {
		try {
			locationManager.requestLocationUpdates("lbs", minTime, minDistance, listener);
			// The listener is stored only after the request succeeds, so a failed start leaves
			// nothing for stopListening to remove.
			this.listener = listener;
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public void stopListening() {
		if (listener != null)
			locationManager.removeUpdates(listener);
		listener = null;
	}
}

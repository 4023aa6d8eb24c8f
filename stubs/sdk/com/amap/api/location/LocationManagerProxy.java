// Stand-in for the AMap location SDK's LocationManagerProxy (a device service, not rebuilt): hands on to
// Android's LocationManager; the "lbs" provider is Android's network provider; fixes reach an
// AMapLocationListener through onLocationChanged(AMapLocation).
package com.amap.api.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class LocationManagerProxy {
	private final LocationManager manager;
	private final Map<LocationListener, LocationListener> registered = new HashMap<LocationListener, LocationListener>();

	protected LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	static String provider(String name) {
		return "lbs".equals(name) ? LocationManager.NETWORK_PROVIDER : name;
	}

	public Location getLastKnownLocation(String provider) {
		Location l = manager.getLastKnownLocation(provider(provider));
		return l == null ? null : new AMapLocation(l);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, final LocationListener listener) {
		LocationListener forward = new LocationListener() {
			public void onLocationChanged(Location l) {
				if (listener instanceof AMapLocationListener)
					((AMapLocationListener) listener).onLocationChanged(new AMapLocation(l));
				else
					listener.onLocationChanged(l);
			}

			public void onStatusChanged(String p, int status, Bundle extras) {
				listener.onStatusChanged(p, status, extras);
			}

			public void onProviderEnabled(String p) {
				listener.onProviderEnabled(p);
			}

			public void onProviderDisabled(String p) {
				listener.onProviderDisabled(p);
			}
		};
		registered.put(listener, forward);
		manager.requestLocationUpdates(provider(provider), minTime, minDistance, forward, Looper.getMainLooper());
	}

	public void removeUpdates(LocationListener listener) {
		LocationListener forward = registered.remove(listener);
		if (forward != null)
			manager.removeUpdates(forward);
	}
}

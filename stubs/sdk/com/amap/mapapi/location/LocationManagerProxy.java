// Stand-in for the older AMap map SDK's LocationManagerProxy: the same hand-on to Android's LocationManager.
package com.amap.mapapi.location;

import android.content.Context;

public class LocationManagerProxy extends com.amap.api.location.LocationManagerProxy {
	private LocationManagerProxy(Context context) {
		super(context);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}
}

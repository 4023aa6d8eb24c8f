// Stand-in for the AMap map SDK's MapActivity: a plain Activity that hosts a MapView.
package com.amap.mapapi.map;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}

/*
 * A PhoneStateListener that, while subscribed, answers each cell change by running a
 * NetWorkLocation lookup and passing the result to the supplied LocationListener. start subscribes
 * to cell location changes and shutdown unsubscribes. The listener is called on a worker thread,
 * not on the telephony callback thread.
 */
package com.valdalia.client.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.valdalia.client.activity.ValdaliaApp;

public class RadioLocationProvider extends PhoneStateListener{

	private ValdaliaApp app;
	private TelephonyManager tm = null;
	private LocationListener listener;

	public RadioLocationProvider(ValdaliaApp app,LocationListener listener) {
		tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

		this.listener = listener;
		this.app = app;
		
		tm.getNetworkType();
	}

	public void start() {
		if (tm != null) {
			tm.listen(this, PhoneStateListener.LISTEN_CELL_LOCATION);
		}
	}

	public void shutdown() {
		if (tm != null) {
			tm.listen(this, PhoneStateListener.LISTEN_NONE);
		}
	}

	@Override
	public void onCellLocationChanged(CellLocation location) {
		try {

			// Each cell change starts its own thread for the blocking database and HTTP lookup.
			// Quick successive changes can therefore run at the same time and report in any order.
			new Thread(new Runnable() {
				@Override
				public void run() {
					NetWorkLocation nwl = new NetWorkLocation(app);
					Location loc = nwl.getLocation();
					// A failed lookup is passed on as null, so the listener must accept null.
					listener.onLocationChanged(loc);
				}
			}).start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSignalStrengthChanged(int asu) {

	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {

		try {
			switch (serviceState.getState()) {
			case ServiceState.STATE_EMERGENCY_ONLY:
				break;
			case ServiceState.STATE_IN_SERVICE:
				break;
			case ServiceState.STATE_OUT_OF_SERVICE:
				break;
			case ServiceState.STATE_POWER_OFF:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Turns raw connectivity broadcasts into three callbacks that subclasses implement, using the
 * availability and type name recorded by the constructor. onReceive calls available() when a
 * network appears after none, changed() when an available network's type name differs from the
 * stored one, and inavailable() when the active network disappears after being available.
 */
package com.valdalia.client.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class ConnectionChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "ConnectionChangeReceiver";
	ConnectivityManager connectivityManager;
	private String type = "";
	private Boolean enable = false;
	public ConnectionChangeReceiver(Context context){
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null) {
			enable =info.isAvailable();
			type = info.getTypeName();
		}
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null) {
			if (info.isAvailable()) {
				// When the active network exists but is not available, neither flag nor type
				// changes and no callback fires.
				if(!enable){
				available();
				enable = true;
				}else if(!type.equals(info.getTypeName())){
					changed();
				}
				type = info.getTypeName();
			}
		} else {
			if (enable) {
				inavailable();
				enable = false;
			}
		}
	}
	public abstract void available();

	public abstract void inavailable();

	public abstract void changed();
}

/*
 * Returns the BSSID of the connected access point as a single-entry list, or null when no
 * WifiManager is available.
 */
package com.valdalia.client.location;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.valdalia.client.beans.WifiInfo;

import java.util.ArrayList;

public class WifiInfoManager {
	WifiManager wm ;
	public ArrayList<com.valdalia.client.beans.WifiInfo> getWifiInfo(Context context) {
		ArrayList<com.valdalia.client.beans.WifiInfo> wifi = new ArrayList<com.valdalia.client.beans.WifiInfo>();
		wm=(WifiManager)  context.getSystemService(Context.WIFI_SERVICE);
	    if(wm==null) {
	    	wifi = null;
	    } else {
	        com.valdalia.client.beans.WifiInfo info = new com.valdalia.client.beans.WifiInfo();
	        // When no access point is connected, getBSSID can return null, and the entry is still
	        // added with a null mac.
	        info.mac = wm.getConnectionInfo().getBSSID();
	        wifi.add(info);
	    }
		return wifi;
	}
}

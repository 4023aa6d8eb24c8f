/*
 * Finds a position from the serving cell. It first looks up the app database by cid, lac, mcc and
 * mnc. On a miss it posts a JSON request built from the cell and the connected Wi-Fi BSSID to a
 * remote location service through HttpHandle, and caches the answer. Both paths pass the
 * coordinates through Avertance, fall back to the raw pair, and stamp the current time. The result
 * is null when there is no TelephonyManager, no response, or a JSON error.
 */
package com.valdalia.client.location;

import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.CellInfo;
import com.valdalia.client.beans.WifiInfo;
import com.valdalia.client.net.HttpHandle;
import com.valdalia.client.util.Avertance;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetWorkLocation {
	private TelephonyManager tm = null;
	private ValdaliaApp app;

	public NetWorkLocation(ValdaliaApp app) {
		this.app = app;
		tm = (TelephonyManager)app.getSystemService(app.TELEPHONY_SERVICE);
	}
	
	
	
	public Location getLocation(){
		Location location=null;
		if(tm==null) return location;
		
		
		
		String radioType = null;
		int cid = 0;
		int lac = 0;
		// These defaults are kept when the cell is neither GSM nor CDMA, and cid and lac then stay
		// 0.
		int mcc = 460;
		int mnc = 1;

		CellLocation cellLocation = tm.getCellLocation();

		// A short operator string makes substring throw, and this catch absorbs it. Fields
		// assigned before the failure keep their values, e.g. radioType is "gsm" while mcc stays
		// 460.
		try {
			if (cellLocation instanceof GsmCellLocation) {
				GsmCellLocation gcl = (GsmCellLocation) cellLocation;
				radioType = "gsm";
				mcc = Integer.valueOf(tm.getNetworkOperator().substring(0, 3));
				mnc = Integer.valueOf(tm.getNetworkOperator().substring(3, 5));
				cid = gcl.getCid();
				lac = gcl.getLac();
			} else if (cellLocation instanceof CdmaCellLocation) {
				CdmaCellLocation cdma = (CdmaCellLocation) cellLocation;
				radioType = "cdma";
				mcc = 460;
				// For CDMA, system ID stands in for mnc, base station ID for cid and network ID
				// for lac.
				mnc = cdma.getSystemId();
				cid = cdma.getBaseStationId();
				lac = cdma.getNetworkId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The same four keys are saved after a remote answer, so a later call for the same cell is
		// served from here.
		CellInfo cell = app.getDBAdapter().getCellLocationLLByID(cid, lac, mcc, mnc);
		if(cell != null){
			Avertance avertance = new Avertance(app);
			double[] xy = avertance.avertance(cell.longitude,
					cell.latitude);
			if (xy == null) {
				xy = new double[] { cell.longitude,
						cell.latitude };
			}
			if (xy != null) {
				location = new Location(LocationManager.NETWORK_PROVIDER);
				location.setAccuracy(cell.accuracy);
				location.setLatitude(xy[1]);
				location.setLongitude(xy[0]);
				// The fix time is the lookup time, not the time the cell was cached.
				location.setTime(System.currentTimeMillis());
				return location;
			}
		}
		// 备选方案--google api
		// 获取wifi信息
		
		WifiInfoManager wm = new WifiInfoManager();
		// The list holds at most the single connected access point, or is null.
		ArrayList<com.valdalia.client.beans.WifiInfo> wmInfo = wm.getWifiInfo(app);		
		
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("version", "1.1.0");
			jObject.put("host", "maps.google.com");
			jObject.put("home_mobile_country_code", mcc );
			jObject.put("home_mobile_network_code", mnc );
			jObject.put("radio_type", radioType );
			jObject.put("request_address", false);
			if(mcc==460){
				jObject.put("address_language", "zh_CN");	
			}else{
				jObject.put("address_language", "en_US");	
			}
			
			
			JSONArray jArray = new JSONArray();			
			JSONObject jData = new JSONObject();
			jData.put("cell_id", cid);
			jData.put("location_area_code", lac);
			jData.put("mobile_country_code", mcc );
			jData.put("mobile_network_code", mnc);
			jData.put("age", 0);
			// Signal strength and timing advance are sent as constants, not as measured values.
			jData.put("signal_strength",-90);
			jData.put("timing_advance", 5555);
			
			jArray.put(jData);		
			jObject.put("cell_towers",jArray );
			if(wmInfo != null && wmInfo.size() > 0){
				JSONArray jArray1 = new JSONArray();
				for(int i=0; i< wmInfo.size(); i++){
					JSONObject jData1 = new JSONObject();
					jData1.put("mac_address", wmInfo.get(i).mac);
					jData1.put("signal_strength", 8);
					jData1.put("age", 0);
					jArray1.put(jData1);
				}
				jObject.put("wifi_towers",jArray1);
			}
			// A null reply skips the block and the method returns null.
			String result = HttpHandle.httpPost(app, "http://www.google.com/loc/json", jObject.toString());			
			if (result != null) {
				JSONObject jResult = new JSONObject(result);
				// A missing field makes getJSONObject or getDouble throw JSONException, which is
				// caught below, so the method returns null.
				JSONObject jLocation = jResult.getJSONObject("location");
				double latitude = jLocation.getDouble("latitude");
				double longitude = jLocation.getDouble("longitude");
				double accuracy = jLocation.getDouble("accuracy");
				CellInfo ce = new CellInfo();
				// The raw, unconverted coordinates are cached, so the cache path applies Avertance
				// once, just as this path does. Accuracy is truncated to int for the cache but
				// kept as a float for the returned Location.
				ce.accuracy = (int) accuracy;
				ce.latitude = latitude;
				ce.longitude = longitude;
				ce.cid = cid;
				ce.lac = lac;
				ce.mnc = mnc;
				ce.mcc = mcc;
				app.getDBAdapter().saveCellLocation(ce);
				Avertance avertance = new Avertance(app);
				double[] xy = avertance.avertance(longitude,
						latitude);
				if (xy == null) {
					xy = new double[] { longitude,
							latitude };
				}
				if (xy != null) {
					location = new Location(LocationManager.NETWORK_PROVIDER);
					location.setAccuracy((float) accuracy);
					location.setLatitude(xy[1]);
					location.setLongitude(xy[0]);
					location.setTime(System.currentTimeMillis());
					return location;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}

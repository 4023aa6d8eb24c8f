/*
 * Turns a Position into a readable address in the background and passes it to handle on the UI
 * thread, showing a toast first when the address is empty. Lookups go through the AMap Geocoder. A
 * static last-position and address pair, shared by all instances, acts as a one-entry cache that
 * is reused for identical coordinates or for a position within 50 m. The remaining private methods
 * build addresses from Google or Baidu geocoding replies through HttpHandle.
 */
package com.valdalia.client.net;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.geocoder.Geocoder;
import com.valdalia.client.beans.Position;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 获取地址信息。用于网络请求和耗时操作
 * 
 */
public abstract class LoadAddressAsync extends AsyncTask<String, String, String> {
	Context context;	
	String addressName;
	private Position mPositon;

	public LoadAddressAsync(Context context,Position pos) {
		this.context = context;
		mPositon=pos;
	}
	
	//缓存上次查询的位置和地址，距离不超过50米时直接复用
	private static Position last;
	private static String lastAddress;
	@Override
	protected String doInBackground(String... params) {
		// A new lookup is skipped outright only for exactly the same coordinates with a non-empty
		// cached address; otherwise the distance check below decides.
		if(last==null || last.getLat()!=mPositon.getLat() || last.getLon()!=mPositon.getLon() ||
				lastAddress==null|| "".equals(lastAddress)){
			if(last!=null){
				float[] dis=new float[1];
				Location.distanceBetween(last.getLat(), last.getLon(), mPositon.getLat(), mPositon.getLon(), dis);
				// last is not updated on reuse, so distance is always measured from the last
				// looked-up point: after moving 30 m and then another 30 m, the second request is
				// 60 m away and triggers a fresh lookup.
				if(dis[0]<=50&&lastAddress!=null)
					return lastAddress;
			}
			// last is set before the lookup, so a failed lookup caches a null address, and a later
			// request for the same point tries again.
			last=mPositon;
			lastAddress=getAddressFromGaode(mPositon.getLat(), mPositon.getLon());
		}
		return lastAddress;
	}

	@Override
	protected void onPostExecute(String address) {
		if(address==null||address.equals("")){
			Toast.makeText(context, "获取地址描述失败，请稍后再试！", Toast.LENGTH_SHORT).show();
		}
		// handle is called even for a null or empty address, after the toast.
		handle(address);		
	}
	
	private String getAddressFromGoolge(float lat,float lon) {
		String address = "";

		try {
			JSONObject jObject = new JSONObject();
			JSONObject jData = new JSONObject();
			jObject.put("version", "1.1.0");
			jObject.put("host", "maps.google.com");
			jObject.put("request_address", true);
			jObject.put("address_language", "zh_CN");
			
			jData.put("latitude", lat);
			jData.put("longitude", lon);
			
			jObject.put("location", jData);

			String result = HttpHandle.httpPost(context, "http://www.google.com/loc/json", jObject.toString());

			if (result != null) {
				JSONObject jLocation = new JSONObject(result);

				// Region, city (only when it differs from region), street and street number are
				// concatenated; a missing key throws, and the text built so far is returned.
				JSONObject jAddress = jLocation.getJSONObject("location").getJSONObject("address");

				address += jAddress.getString("region");

				if (!jAddress.getString("region").equals(jAddress.getString("city"))) {
					address += jAddress.getString("city");
				}
				address += jAddress.getString("street");
				address += jAddress.getString("street_number");
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return address;
	}
	
	private String getAddressFromGoolge2(float lat,float lon) {
		String address = "";

		try {
			String result = HttpHandle.request(context, 
					"http://maps.googleapis.com/maps/api/geocode/json?language=zh_CN&sensor=false&latlng="+lat+","+lon, "GET");

			if (result != null) {
				JSONObject jLocation = new JSONObject(result);
				JSONArray jArray = jLocation.getJSONArray("results");
				
				// An empty results array throws at index 0, and the method then returns an empty
				// string.
				if (jArray.length() >= 0) {
					JSONObject jAddress = jArray.getJSONObject(0);
					address = jAddress.getString("formatted_address");
				}
				address.replace("中国", "");
					
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return address;
	}
	
	GeocodeSearch geocoderSearch;
	private GeoPoint point;
	private String getAddressFromGaode(float lat,float lon) {
		Geocoder geoCoder = new Geocoder(context);
		double latitude=lat;
		double longitude=lon;
		try {
			// Only one result is requested; the name is the admin area followed by the feature
			// name.
			List<Address> addresses = geoCoder.getFromLocation(latitude, longitude, 1);
			if (!addresses.isEmpty()) {
				Address address = addresses.get(0);
				addressName = address.getAdminArea() +address.getFeatureName();
			}
		} catch (AMapException e) {
			e.printStackTrace();
		}
		// For a fresh task, an empty result list or an AMapException leaves addressName null.
		return addressName;
	}
	
	private String getAddressFronGaode2(float lat,float lon) {
		String address = "";

		try {
			String result = HttpHandle.request(context, 
					"http://api.map.baidu.com/geocoder?coortype=gcj02ll&output=json&ak=YOUR_BAIDU_AK&location="+lat+","+lon, "GET");

			if (result != null) {
				JSONObject jResult = new JSONObject(result);
				String status = jResult.getString("status");
				
				// Any status other than "OK" returns the empty string.
				if (status.equals("OK")) {
					address = jResult.getJSONObject("result").getString("formatted_address");
					address.replace("中国", "");
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return address;
	}
	
	private String getAddressFromBaidu(float lat,float lon) {
		String address = "";

		try {
			String result = HttpHandle.request(context, 
					"http://api.map.baidu.com/geocoder?coortype=gcj02ll&output=json&ak=YOUR_BAIDU_AK&location="+lat+","+lon, "GET");
			// The point is stored in the field as integer microdegrees, for example 31.2304
			// becoming 31230400.
			point = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
			if (result != null) {
				JSONObject jResult = new JSONObject(result);
				String status = jResult.getString("status");
				
				if (status.equals("OK")) {
						address = jResult.getJSONObject("result").getString("formatted_address");
						address.replace("中国", "");
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * Receives the address on the UI thread; it may be null or empty.
	 */
	public abstract void handle(String address);	
}

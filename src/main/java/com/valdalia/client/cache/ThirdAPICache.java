/*
 * Serves the third-party API protocol area of the cache. requestEvent turns an integer longitude
 * and latitude from the condition bundle into a JSON geocoding request. It then hands the request
 * to ValdaliaCacheManager.webPost with the caller's callback.
 */
package com.valdalia.client.cache;

import android.os.Bundle;

import com.valdalia.client.ValdaliaProtocol;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdAPICache extends Cache {

	@Override
	public boolean isProtocolArea(String protocol) {
		return protocol.startsWith(ValdaliaProtocol.AREA_THIRDAPI);
	}

	@Override
	public int addDataItem(CacheManager valdaliaCacheManager, String protocol,
			String condition, DataItem d) {
		return 0;
	}

	@Override
	public DataItem getDataItem(CacheManager valdaliaCacheManager,
			String protocol, Bundle condition) {
		return null;
	}

	@Override
	public ArrayList<DataItem> requestCache(CacheManager cacheManager,
			String protocol, Bundle condition, CacheCallback callback) {
		return null;
	}

	@Override
	public int requestInt(CacheManager cacheManager, String protocol,
			Bundle condition, CacheCallback callback) {
		return 0;
	}

	@Override
	public int requestEvent(CacheManager cacheManager, String protocol,
			Bundle condition, CacheCallback callback) {
		ValdaliaCacheManager nCacheManager = (ValdaliaCacheManager) cacheManager;
		// Other protocols in this area send nothing but still set the status below.
		if (protocol.equals(ValdaliaProtocol.THIRDAPI_GEO_CODING_GOOGLE)) {
			int lng = condition.getInt("lng");
			int lat = condition.getInt("lat");
			
			// Dividing by one million turns an integer such as 116400000 into 116.4.
			float flng = (float) (lng / 1e6);
			float flat = (float) (lat / 1e6);

			JSONObject jObject = new JSONObject();
			try {
				jObject.put("version", "1.1.0");
				jObject.put("host", "maps.google.com");
				jObject.put("request_address", true);
				jObject.put("address_language", "zh_CN");

				JSONObject jData = new JSONObject();
				jData.put("latitude", flat);
				jData.put("longitude", flng);

				jObject.put("location", jData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The bundle is changed in place. Its protocol, url and data entries feed the key that
			// webPost builds, which stops repeats.
			condition.putString("protocol", protocol);			
			condition.putString("data", jObject.toString());
			condition.putString("url", "http://www.google.com/loc/json");

			nCacheManager.webPost(condition, callback);
		}

		// The status is set to 1 whether or not a request was posted.
		this.setStatus(1);
		return 0;
	}

}

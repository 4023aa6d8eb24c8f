// Stand-in for the AMap map SDK's Geocoder (a map service that can't be had here): asks the stand-in server's reverse
// geocoding path, through the JVM's proxy settings as the app's other map calls, for the address of a coordinate.
package com.amap.mapapi.geocoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.location.Address;

import com.amap.mapapi.core.AMapException;

public class Geocoder {
	public Geocoder(Context context) {
	}

	/** The service's answers for the point: the address text as feature name, an empty admin area. */
	public List<Address> getFromLocation(double lat, double lon, int max) throws AMapException {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(String.format(Locale.ROOT,
					"http://restapi.amap.com/v3/geocode/json?latlng=%f,%f", lat, lon)).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			try (InputStream in = c.getInputStream()) {
				for (int n; (n = in.read(b)) > 0;)
					out.write(b, 0, n);
			}
			JSONArray results = new JSONObject(out.toString("UTF-8")).getJSONArray("results");
			List<Address> list = new ArrayList<Address>();
			for (int i = 0; i < Math.min(max, results.length()); i++) {
				Address a = new Address(Locale.CHINA);
				a.setAdminArea("");
				a.setFeatureName(results.getJSONObject(i).getString("formatted_address"));
				list.add(a);
			}
			return list;
		} catch (Exception e) {
			throw new AMapException(e.getMessage());
		}
	}
}

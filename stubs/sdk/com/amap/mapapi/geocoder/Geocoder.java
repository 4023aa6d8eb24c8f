// Stand-in for the AMap map SDK's Geocoder: hands reverse geocoding on to android.location.Geocoder.
package com.amap.mapapi.geocoder;

import java.io.IOException;
import java.util.List;

import android.content.Context;
import android.location.Address;

import com.amap.mapapi.core.AMapException;

public class Geocoder {
	private final android.location.Geocoder geocoder;

	public Geocoder(Context context) {
		geocoder = new android.location.Geocoder(context);
	}

	public List<Address> getFromLocation(double lat, double lon, int max) throws AMapException {
		try {
			return geocoder.getFromLocation(lat, lon, max);
		} catch (IOException e) {
			throw new AMapException(e.getMessage());
		}
	}
}

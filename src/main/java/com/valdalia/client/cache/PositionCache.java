/*
 * Cache for the position protocol area that stores and returns nothing; its only work is in
 * requestEvent, which turns a position upload event into a GET URL and hands it, with the
 * callback, to ValdaliaCacheManager.webGet.
 */
package com.valdalia.client.cache;

import android.os.Bundle;

import com.valdalia.client.ValdaliaProtocol;
import com.valdalia.client.beans.Position;

import java.util.ArrayList;

public class PositionCache extends Cache {

	@Override
	public int addDataItem(CacheManager nCacheManager, String protocol,
			String key, DataItem item) {
		return 0;
	}

	@Override
	public DataItem getDataItem(CacheManager nCacheManager, String protocol,
			Bundle params) {
		return null;
	}

	@Override
	public boolean isProtocolArea(String protocol) {
		return protocol.startsWith(ValdaliaProtocol.AREA_POSITION);
	}

	@Override
	public ArrayList<DataItem> requestCache(CacheManager nCacheManager,
			String protocol, Bundle params, CacheCallback nCallback) {

		return null;
	}

	@Override
	public int requestEvent(CacheManager nCacheManager, String protocol,
			Bundle params, CacheCallback nCallback) {
		// The cast requires the manager passed in to be a ValdaliaCacheManager.
		ValdaliaCacheManager manager = (ValdaliaCacheManager)nCacheManager;
		
		if (protocol.equals(ValdaliaProtocol.EVENT_POSITION_UPLOAD)) {
			if (params == null) {
                return 1;
            }

			// The Bundle must hold a "position" entry; "request" reads as 0 when absent.
			Position position = (Position) params.getSerializable("position");
			int type = params.getInt("request");
			// Coordinates are scaled by a million and truncated toward zero, e.g. a longitude of
			// 12.3456789 becomes 12345678.
			int lng = (int) (position.getLon() * 1E6);
			int lat = (int) (position.getLat() * 1E6);
			String url = "http://api.locator.example/P/?action=upload" + "&lng="
					+ lng + "&lat=" + lat + "&accuracy="
					+ position.getAccuracy() + "&request=" + type;
			if (position.getAddress() != null
					&& !position.getAddress().equals("")) {
				url += "&addr=" + position.getAddress();
			}
            // The URL and protocol travel in the caller's own Bundle, which webGet receives
            // together with the callback.
            params.putString("url", url);
            params.putString("protocol", protocol);
            manager.webGet(params, nCallback);
		}

		// Reached for every protocol, not only the upload event, so any event with non-null params
		// sets status 1 and returns 1.
		setStatus(1);
		return 1;
	}

	@Override
	public int requestInt(CacheManager nCacheManager, String protocol,
			Bundle params, CacheCallback nCallback) {
		return 0;
	}

}

/*
 * Builds the position query URL from the current user's uid and auth string. It parses the JSON
 * reply into a map from uid to Position and hands that map to the subclass's localHandle. Entries
 * with a nonzero err are skipped. A status other than 1 gives an empty map, and a malformed reply
 * may leave it partial. localHandle is called in every case.
 */
package com.valdalia.client.net;

import android.content.Context;

import com.valdalia.client.Valdalia;
import com.valdalia.client.beans.Position;
import com.valdalia.client.cache.FriendDataItem;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从服务器取好友位置(uids逗号分隔)，结果为uid到位置的映射
 */
public abstract class getPositionsAsync extends HttpAsync {

	public getPositionsAsync(Context context, String uids, FriendDataItem me) {
		init(context, Valdalia.POSITION_URL + "?action=get&uid=" + me.getUid() + "&key=" + me.getAuthStr() + "&uids=" + uids);
	}

	@Override
	public void handle(String content) {
		HashMap<String, Position> positions = new HashMap<String, Position>();
		try {
			JSONObject object = new JSONObject(content);
			if (object.getInt("status") == 1) {
				JSONArray data = object.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject item = data.getJSONObject(i);
					// lng and lat arrive as integer millionths of a degree, so 39916000 becomes
					// 39.916. time is in seconds and is scaled to milliseconds.
					if (item.getInt("err") == 0)
						positions.put(item.getString("uid"), new Position((float) (item.getInt("lng") / 1000000.0),
								(float) (item.getInt("lat") / 1000000.0), (short) item.getInt("accuracy"),
								item.optString("address"), item.getLong("time") * 1000L));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		localHandle(positions);
	}

	protected abstract void localHandle(HashMap<String, Position> positions);
}

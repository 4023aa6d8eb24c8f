package com.valdalia.client.widget;

import java.util.List;
import java.util.Map;

import android.content.Context;

/**
 * The friends bar over the map; the notopentome Boolean shows the lock badge.
 */
public class MapFriendsAdapter extends MapSimpleAdapter {

	public MapFriendsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}

/*
 * Shows the friend bar through MapSimpleAdapter on its own copy of the row list. Only the list is
 * copied; the row maps are still shared with the caller.
 */
package com.valdalia.client.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.content.Context;

/**
 * The friends bar over the map; the notopentome Boolean shows the lock badge. It keeps its own copy of
 * the rows, as the packet thread refills Maps' list while the bar is drawn.
 */
public class MapFriendsAdapter extends MapSimpleAdapter {

	public MapFriendsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, new ArrayList<Map<String, ?>>(data), resource, from, to);
	}
}

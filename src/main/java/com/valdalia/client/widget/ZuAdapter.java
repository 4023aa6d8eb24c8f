/*
 * Uses MapSimpleAdapter unchanged, so its ImageView takes a Drawable directly or an Integer as a
 * resource id.
 */
package com.valdalia.client.widget;

import java.util.List;
import java.util.Map;

import android.content.Context;

/**
 * The app list; img is a Drawable or a drawable id.
 */
public class ZuAdapter extends MapSimpleAdapter {

	public ZuAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}

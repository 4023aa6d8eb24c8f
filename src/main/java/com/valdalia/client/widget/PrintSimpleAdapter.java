/*
 * Relies entirely on MapSimpleAdapter; an Integer bg bound to a plain layout view becomes that
 * view's background resource.
 */
package com.valdalia.client.widget;

import java.util.List;
import java.util.Map;

import android.content.Context;

/**
 * The footprint list; the bg Integer is the drawable behind the row's print_layout.
 */
public class PrintSimpleAdapter extends MapSimpleAdapter {

	public PrintSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}

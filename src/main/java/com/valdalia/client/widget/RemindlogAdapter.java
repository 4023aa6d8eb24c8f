/*
 * Adds nothing to MapSimpleAdapter; a key missing from a row binds null, which clears an image and
 * empties text.
 */
package com.valdalia.client.widget;

import java.util.List;
import java.util.Map;

import android.content.Context;

/**
 * The log of one reminder; Booleans show the in, out and other icons, and absent keys blank their views.
 */
public class RemindlogAdapter extends MapSimpleAdapter {

	public RemindlogAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}

/*
 * Keeps each row's tick in the row map itself, so MapSimpleAdapter binds it like any other value.
 */
package com.valdalia.client.widget;

import java.util.List;
import java.util.Map;

import android.content.Context;

/**
 * A friend list with a tick per row under the "check" key (Boolean, or null for no tick).
 * setCheckStatus keeps a row's tick in its map, so a reused row view shows it again.
 */
public class MultiSelectAdapter extends MapSimpleAdapter {

	public MultiSelectAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	/**
	 * Needs mutable row maps. It does not notify the list, so the tick shows only when that row is
	 * next bound.
	 */
	@SuppressWarnings("unchecked")
	public void setCheckStatus(int position, boolean checked) {
		((Map<String, Object>) data.get(position)).put("check", checked);
	}
}

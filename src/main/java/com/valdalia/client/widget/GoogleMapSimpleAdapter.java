/*
 * Binds friend rows like MapSimpleAdapter, but works out the on-map tick from a uid list at bind
 * time instead of reading it from the row.
 */
package com.valdalia.client.widget;

import java.util.List;
import java.util.Map;

import android.content.Context;

import com.valdalia.client.beans.Maps;

/**
 * The choose-friends-on-map list: a row's tick (the Maps.ONMAP key) follows whether its uid is in
 * onMapUids.
 */
public class GoogleMapSimpleAdapter extends MapSimpleAdapter {

	private List<String> onMapUids;

	public GoogleMapSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, List<String> onMapUids) {
		super(context, data, resource, from, to);
		this.onMapUids = onMapUids;
	}

	@Override
	protected Object getValue(Map<String, ?> row, String key) {
		// The list is held, not copied, so a uid added to it or removed from it shows the next
		// time that row is bound.
		return Maps.ONMAP.equals(key) ? onMapUids.contains(row.get(Maps.UID)) : super.getValue(row, key);
	}
}

/*
 * Adds nothing to MapSimpleAdapter. The Boolean badges take the base class's show-or-hide path, so
 * a badge view appears only for true.
 */
package com.valdalia.client.widget;

import java.util.List;
import java.util.Map;

import android.content.Context;

/**
 * The contact tab; the opentome, opentoshe and notopentome Booleans show their badges.
 */
public class ContactAdapter extends MapSimpleAdapter {

	public ContactAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}

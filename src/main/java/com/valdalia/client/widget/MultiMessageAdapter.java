/*
 * Reuses MessageAdapter with group-chat type names and bubble layouts. The two arrays are in
 * matching order, so local rows get the right-hand bubble and remote rows the left-hand one.
 */
package com.valdalia.client.widget;

import java.util.List;
import java.util.Map;

import android.content.Context;

import com.valdalia.client.activity.R;

/**
 * Group chat rows: "type" is "local" (sent by this user), "remote" or "system".
 */
public class MultiMessageAdapter extends MessageAdapter {

	public MultiMessageAdapter(Context context, List<? extends Map<String, ?>> data, String[] from, int[] to) {
		super(context, data, from, to, new String[] { "local", "remote", "system" }, new int[] {
				R.layout.multirightbubbling, R.layout.multileftbubbling, R.layout.groupbubbling });
	}
}

/*
 * Chooses each chat row's layout from its type string and draws the face codes in its text as
 * images. The types list and the layouts array are parallel: a row's type index is its view type,
 * so the list recycles only rows of the same shape, and it is also the index of its layout.
 */
package com.valdalia.client.widget;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.widget.TextView;

import com.valdalia.client.activity.R;

/**
 * One-to-one chat rows. Each row's "type" ("me", "friend" or "system") picks its bubble layout,
 * and face codes in the texts are drawn as faces.
 */
public class MessageAdapter extends MapSimpleAdapter {

	private List<String> types;
	private int[] layouts;

	public MessageAdapter(Context context, List<? extends Map<String, ?>> data, String[] from, int[] to) {
		this(context, data, from, to, new String[] { "me", "friend", "system" }, new int[] { R.layout.rightbubbling,
				R.layout.leftbubbling, R.layout.middlebubbling });
	}

	protected MessageAdapter(Context context, List<? extends Map<String, ?>> data, String[] from, int[] to,
			String[] types, int[] layouts) {
		// The resource 0 is never inflated, because getLayout is overridden.
		super(context, data, 0, from, to);
		this.types = Arrays.asList(types);
		this.layouts = layouts;
	}

	@Override
	public int getViewTypeCount() {
		return layouts.length;
	}

	@Override
	public int getItemViewType(int position) {
		// Every row's type must be one of types, because this index goes straight into layouts.
		return types.indexOf(data.get(position).get("type"));
	}

	@Override
	protected int getLayout(int position) {
		return layouts[getItemViewType(position)];
	}

	@Override
	protected void setViewText(TextView v, String text) {
		v.setText(MessageEditText.withFaces(context, text));
	}
}

/*
 * Binds a list of maps to row views. getView inflates getLayout's layout when no view is recycled.
 * Then, for each from/to pair, it finds the view, restores the view's layout visibility and hands
 * getValue's result to bind. bind chooses what to set from the kind of view and the type of value.
 * Subclasses change the layout per row, the value per key, or how text is set, by overriding
 * getLayout, getValue and setViewText.
 */
package com.valdalia.client.widget;

import java.util.List;
import java.util.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdalia.client.activity.R;
import com.valdalia.client.util.FileUtil;

/**
 * A SimpleAdapter whose rows may hold Bitmaps, Drawables, icon file names and Booleans. A Boolean
 * ticks a Checkable and shows or hides any other view; an Integer is text, or a drawable for an
 * ImageView or another view's background; a missing value blanks the view. Every bound view starts
 * from the visibility its layout gives it. When one view is bound twice the last key wins.
 */
public class MapSimpleAdapter extends BaseAdapter {

	protected Context context;
	/**
	 * Replaced by setDataResource; subclasses read rows from it directly.
	 */
	protected List<? extends Map<String, ?>> data;
	private int resource;
	/**
	 * from[i] names the key whose value is bound to the view with id to[i]. The arrays are walked
	 * together, so from must be at least as long as to.
	 */
	private String[] from;
	private int[] to;

	public MapSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		this.context = context;
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
	}

	public void setDataResource(List<? extends Map<String, ?>> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	protected int getLayout(int position) {
		return resource;
	}

	protected Object getValue(Map<String, ?> row, String key) {
		return row.get(key);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(getLayout(position), parent, false);
		}
		Map<String, ?> item = data.get(position);
		for (int i = 0; i < to.length; i++) {
			View v = row.findViewById(to[i]);
			if (v == null) {
				continue;
			}
			// The first bind stores the layout's visibility as the tag, and each later bind of a
			// recycled row starts from it, so a view hidden by false does not stay hidden for the
			// next row. A view that already has a non-Integer tag loses it here.
			if (!(v.getTag() instanceof Integer)) {
				v.setTag(v.getVisibility());
			}
			v.setVisibility((Integer) v.getTag());
			bind(v, getValue(item, from[i]));
		}
		return row;
	}

	private void bind(View v, Object value) {
		// Checkable is tested first, so a CheckBox is ticked by true and unticked by anything
		// else, null included, and is never hidden.
		if (v instanceof Checkable) {
			((Checkable) v).setChecked(Boolean.TRUE.equals(value));
		} else if (value instanceof Boolean) {
			// false gives GONE, so the view's space in the row collapses.
			v.setVisibility((Boolean) value ? View.VISIBLE : View.GONE);
		} else if (v instanceof ImageView) {
			ImageView iv = (ImageView) v;
			if (value instanceof Bitmap) {
				iv.setImageBitmap((Bitmap) value);
			} else if (value instanceof Integer) {
				iv.setImageResource((Integer) value);
			} else if (value instanceof String) {
				// A String is passed to FileUtil.getIcon as an icon name, together with
				// R.drawable.vakeer.
				iv.setImageDrawable(FileUtil.getIcon(context, (String) value, R.drawable.vakeer));
			} else {
				// Any other value, null included, is cast to Drawable; null clears the image.
				iv.setImageDrawable((Drawable) value);
			}
		} else if (v instanceof TextView) {
			// null becomes an empty string, so a missing key blanks the text instead of showing
			// "null".
			setViewText((TextView) v, value == null ? "" : value.toString());
		} else if (value instanceof Integer) {
			// On a view that is neither an image nor text, an Integer is a drawable id for its
			// background; other values leave such a view untouched.
			v.setBackgroundResource((Integer) value);
		} else if (value instanceof Drawable) {
			v.setBackgroundDrawable((Drawable) value);
		}
	}

	protected void setViewText(TextView v, String text) {
		v.setText(text);
	}
}

/*
 * TextWatcher that acts only after each change: it optionally trims the text, then refreshes the
 * counter.
 */
package com.valdalia.client.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Shows in remain how many of max characters are left; with cut, text past max is dropped.
 */
public class EditTextWatcher implements TextWatcher {

	private int max;
	private TextView remain;
	private boolean cut;

	public EditTextWatcher(int max, TextView remain, boolean cut) {
		this.max = max;
		this.remain = remain;
		this.cut = cut;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		if (cut && s.length() > max)
			s.delete(max, s.length());
		if (remain != null)
			remain.setText(String.valueOf(max - s.length()));
	}
}

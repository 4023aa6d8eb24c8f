/*
 * Covers face codes in text with image spans while keeping the codes themselves in the text.
 * insertIcon puts one code at the cursor, and withFaces also renders MessageAdapter's rows.
 */
package com.valdalia.client.widget;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.valdalia.client.beans.Emotion;

/**
 * The chat input. A face is kept in the text as its code, drawn over by the face's image.
 */
public class MessageEditText extends EditText {

	public MessageEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void insertIcon(String code) {
		Editable text = getText();
		int a = getSelectionStart(), b = getSelectionEnd();
		// With no selection the index is negative, so the code is appended. min and max allow for
		// a selection made from right to left.
		if (a < 0) {
			a = b = text.length();
		}
		text.replace(Math.min(a, b), Math.max(a, b), withFaces(getContext(), code));
	}

	static CharSequence withFaces(Context context, String text) {
		SpannableString s = new SpannableString(text);
		for (int i = 0; i < Emotion.faceCode.length; i++) {
			String code = Emotion.faceCode[i];
			// Each search restarts after the previous match, so matches of one code never overlap:
			// a 3-character code found at 2 covers 2 to 5, and the next search starts at 5.
			for (int at = text.indexOf(code); at >= 0; at = text.indexOf(code, at + code.length())) {
				s.setSpan(new ImageSpan(context, Emotion.faces[i]), at, at + code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return s;
	}
}

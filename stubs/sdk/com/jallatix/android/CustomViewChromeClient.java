// Stand-in for the JallaTix ad SDK's chrome client: shows a page's full-screen custom view over the activity.
package com.jallatix.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

public class CustomViewChromeClient extends WebChromeClient {
	private final Activity activity;
	private View custom;
	private CustomViewCallback callback;

	public CustomViewChromeClient(Activity activity) {
		this.activity = activity;
	}

	public boolean isCustomViewShowing() {
		return custom != null;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		custom = view;
		this.callback = callback;
		activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onHideCustomView() {
		if (custom == null)
			return;
		((ViewGroup) custom.getParent()).removeView(custom);
		custom = null;
		callback.onCustomViewHidden();
	}
}

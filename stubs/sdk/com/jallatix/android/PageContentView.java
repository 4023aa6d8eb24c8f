// Stand-in for the JallaTix ad SDK's landing-page view: a WebView that loads the intent's "lpg" URL.
package com.jallatix.android;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PageContentView extends WebView {
	public PageContentView(Activity activity, Intent intent) {
		super(activity);
		setWebViewClient(new WebViewClient());
		String url = intent.getStringExtra("lpg");
		if (url != null)
			loadUrl(url);
	}
}

// Stand-in for the JallaTix ad SDK's BaiduContentView: a landing page in a PageContentView.
package com.jallatix.android;

import android.app.Activity;
import android.content.Intent;

public class BaiduContentView extends PageContentView {
	public BaiduContentView(Activity activity, Intent intent) {
		super(activity, intent);
	}
}

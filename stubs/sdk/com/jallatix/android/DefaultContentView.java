// Stand-in for the JallaTix ad SDK's DefaultContentView: a landing page in a PageContentView.
package com.jallatix.android;

import android.app.Activity;
import android.content.Intent;

public class DefaultContentView extends PageContentView {
	public DefaultContentView(Activity activity, Intent intent) {
		super(activity, intent);
	}
}

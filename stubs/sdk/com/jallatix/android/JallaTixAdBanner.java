// Stand-in for the JallaTix ad SDK's banner (an ad service, not rebuilt): an empty ViewGroup that shows no ad.
package com.jallatix.android;

import android.app.Activity;
import android.widget.LinearLayout;

public class JallaTixAdBanner extends LinearLayout {
	public JallaTixAdBanner(Activity activity, String adSize, String keyword, String customData) {
		super(activity);
	}

	public void setAdRefreshInterval(int seconds) {
	}

	public void setAnimeType(int type) {
	}
}

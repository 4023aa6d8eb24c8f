// Stand-in for the JallaTix ad SDK's banner (an ad service, not rebuilt): a plain placeholder ad, a solid bar with a
// word on it. A tap opens the SDK's landing-page screen (JallaTixActivity) on a page the stand-in server answers.
// No ad network, rotation or tracking.
package com.jallatix.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class JallaTixAdBanner extends LinearLayout {
	static final String LANDING_PAGE = "http://ad.jallatix.example/ad/landing.html";

	public JallaTixAdBanner(final Activity activity, String adSize, String keyword, String customData) {
		super(activity);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFF2E7D32);
		TextView word = new TextView(activity);
		word.setText("广告");
		word.setTextColor(Color.WHITE);
		int pad = (int) (10 * activity.getResources().getDisplayMetrics().density);
		word.setPadding(pad, pad, pad, pad);
		addView(word);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, JallaTixActivity.class).putExtra("type", "web").putExtra("lpg", LANDING_PAGE));
			}
		});
	}

	public void setAdRefreshInterval(int seconds) {
	}

	public void setAnimeType(int type) {
	}
}

// Stand-in for the JallaTix ad SDK's tracking module (an ad service, not rebuilt): logs each report.
package com.jallatix.android;

import android.util.Log;

public class JallaTixTrackModule {
	private static final JallaTixTrackModule INSTANCE = new JallaTixTrackModule();

	public static JallaTixTrackModule getInstance() {
		return INSTANCE;
	}

	public void pushJallaTixAction(int eventType, JallaTixAction action) {
		Log.d("JallaTixTrackModule", eventType + " " + action.params);
	}
}

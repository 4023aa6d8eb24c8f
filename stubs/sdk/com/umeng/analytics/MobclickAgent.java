// Stand-in for the Umeng analytics SDK (an outside analytics service, not rebuilt): logs the calls only.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.d(TAG, "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "pause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String id) {
		Log.d(TAG, "event " + id);
	}

	/**
	 * Only logs here, while Umeng's onError turns on reporting of the app's uncaught crashes.
	 */
	public static void onError(Context context) {
		Log.d(TAG, "error reporting on");
	}
}

/*
 * Every subclass reports resume and pause to MobclickAgent after the platform's own handling, so
 * overrides of these two methods must call super.
 */
package com.valdalia.client.activity;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * Base of the plain screens: reports resume and pause to the analytics agent. It sets no content,
 * so subclasses can still request window features.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}

/*
 * Runs openUrl on a new thread for each request and reports either the reply or a WeiboException
 * to the listener. The token is read from the Weibo object when the thread runs, not when request
 * is called.
 */
package com.valdalia.client.widget.weibo;

import android.content.Context;

import java.io.IOException;

/**
 * 在后台线程执行请求，并在该线程回调
 */
public class AsyncWeiboRunner {
	private Weibo weibo;

	public AsyncWeiboRunner(Weibo weibo) {
		this.weibo = weibo;
	}

	public void request(final Context context, final String url, final WeiboParameters params, final String httpMethod,
			final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(Utility.openUrl(context, url, httpMethod, params, weibo.getAccessToken()));
				} catch (WeiboException e) {
					listener.onError(e);
				}
			}
		}.start();
	}

	public static interface RequestListener {
		public void onComplete(String response);

		public void onIOException(IOException e);

		public void onError(WeiboException e);
	}
}

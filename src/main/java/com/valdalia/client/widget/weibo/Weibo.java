/*
 * Keeps one shared token holder, created on first use. Requests read its token, which stays null
 * until set, so no Authorization header is sent before then.
 */
package com.valdalia.client.widget.weibo;

import com.valdalia.client.Valdalia;

/**
 * 保存当前的新浪微博令牌
 */
public class Weibo {
	public static String SERVER = Valdalia.WEIBO_URL2;
	private static Weibo instance;
	private Token accessToken;

	public static synchronized Weibo getInstance() {
		if (instance == null)
			instance = new Weibo();
		return instance;
	}

	public void setAccessToken(AccessToken token) {
		accessToken = token;
	}

	public Token getAccessToken() {
		return accessToken;
	}
}

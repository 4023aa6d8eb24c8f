/*
 * Sends blocking requests to the account service through HttpHandle and parses the replies as
 * JSON. setApp must run first, since every request passes the stored app. getStatus builds on
 * getObject, and both turn any failure into a null or -1 result instead of an exception.
 */
package com.valdalia.client.util;

import com.valdalia.client.Valdalia;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.net.HttpAsync;
import com.valdalia.client.net.HttpHandle;

import org.json.JSONObject;

/**
 * Blocking calls to the account (U/) service.
 */
public class WebPort {

	private static ValdaliaApp app;

	public static void setApp(ValdaliaApp valdaliaApp) {
		app = valdaliaApp;
	}

	/** The U/ address with its signature; callers append "&action=...". */
	public static String getRegUrl() {
		return Valdalia.HTTP_URL + "U/?" + HttpAsync.getSuffix();
	}

	/** The reply's "status", or -1 on failure. */
	public static int getStatus(String url) {
		JSONObject obj = getObject(url);
		return obj == null ? -1 : obj.optInt("status", -1);
	}

	public static JSONObject getObject(String url) {
		try {
			String content = HttpHandle.httpRequest(app, url);
			return content == null ? null : new JSONObject(content);
		} catch (Exception e) {
			return null;
		}
	}
}

// Stand-in for the QQ Connect SDK's static API (a sign-in service, not rebuilt): asks the QQ graph paths over
// HTTPS on a worker thread and answers through the callback.
package com.tencent.tauth;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.bean.UserInfo;
import com.tencent.tauth.http.Callback;

public class TencentOpenAPI {
	static final String GRAPH = "https://graph.qq.com/";

	public static void openid(final String accessToken, final Callback callback) {
		call(GRAPH + "oauth2.0/me?access_token=" + enc(accessToken), callback, false);
	}

	public static void userInfo(String accessToken, String appId, String openId, Callback callback) {
		call(GRAPH + "user/get_user_info?access_token=" + enc(accessToken) + "&oauth_consumer_key=" + enc(appId)
				+ "&openid=" + enc(openId), callback, true);
	}

	private static void call(final String url, final Callback callback, final boolean user) {
		new Thread() {
			public void run() {
				try {
					JSONObject o = get(url);
					int ret = o.optInt("ret", o.has("error") ? o.optInt("error") : 0);
					if (ret != 0)
						callback.onFail(ret, o.optString("msg", o.optString("error_description")));
					else if (user)
						callback.onSuccess(new UserInfo(o.optString("nickname"), o.optString("figureurl"),
								o.optString("figureurl_1"), o.optString("figureurl_2")));
					else
						callback.onSuccess(new OpenId(o.getString("openid")));
				} catch (Exception e) {
					callback.onFail(-1, String.valueOf(e.getMessage()));
				}
			}
		}.start();
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** The reply's JSON object, also when it comes wrapped as callback( {...} ). */
	static JSONObject get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(10000);
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; in != null && (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		String s = out.toString("UTF-8");
		return new JSONObject(s.substring(s.indexOf('{'), s.lastIndexOf('}') + 1));
	}
}

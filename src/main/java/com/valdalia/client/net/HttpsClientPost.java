/*
 * Sends a GET or a URL-encoded form POST and parses the reply body as a JSON object. Statuses of
 * 400 and above are read from the error stream, so the server's error JSON is still returned. Any
 * exception, including a body that is not JSON, is printed and yields null.
 */
package com.valdalia.client.net;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

/**
 * HTTP(S) GET/表单POST，应答解析为JSON（错误状态的应答体也解析，接口的error_code在其中）；失败返回null
 */
public class HttpsClientPost {

	public static JSONObject ObjectToGet(String url) {
		return request(url, null);
	}

	public static JSONObject ObjectToPost(List<NameValuePair> params, String url) {
		return request(url, URLEncodedUtils.format(params, "UTF-8"));
	}

	private static JSONObject request(String url, String form) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			if (form != null) {
				conn.setDoOutput(true);
				conn.getOutputStream().write(form.getBytes("UTF-8"));
				conn.getOutputStream().close();
			}
			// For error statuses, getInputStream throws, so the error stream is read instead and
			// the failure body can still be parsed.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			return new JSONObject(new String(HttpClient.read(in), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

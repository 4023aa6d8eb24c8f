package com.valdalia.client.net;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

/**
 * HTTP(S) GET/表单POST，应答解析为JSON；失败返回null
 */
public class HttpsClientPost {

	public static JSONObject ObjectToGet(String url) {
		try {
			return new JSONObject(new HttpClient().get(url).getString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static JSONObject ObjectToPost(List<NameValuePair> params, String url) {
		try {
			return new JSONObject(new HttpClient().post(url, URLEncodedUtils.format(params, "UTF-8")).getString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

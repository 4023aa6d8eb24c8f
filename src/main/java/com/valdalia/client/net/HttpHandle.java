/*
 * Static HTTP helpers that return the response body as a string, or null on failure, printing
 * exceptions instead of throwing them. request splits a URI into its base address and decoded
 * parameters for Utility.openUrl; httpPost sends a raw string body through an HttpClient from
 * Utility; openConnection posts form parameters plus optional image bytes over HttpURLConnection.
 */
package com.valdalia.client.net;

import android.content.Context;

import com.valdalia.client.util.FileUtil;
import com.valdalia.client.widget.weibo.Utility;
import com.valdalia.client.widget.weibo.WeiboException;
import com.valdalia.client.widget.weibo.WeiboParameters;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class HttpHandle {
	private static final int SET_CONNECTION_TIMEOUT = 50000;
	private static final int SET_SOCKET_TIMEOUT = 200000;
	/**
	 * Sent as the Content-Type header of openConnection's upload.
	 */
	private static String MULTIPART_FORM_DATA = "application/sina-v-ke";

	public static String httpRequest(Context context,String uri) {
		return request(context, uri, "GET");
	}

	/** POST请求，返回响应内容
	 * @param context
	 * @param uri
	 * @param parameters
	 * @return
	 */
	public static String httpPost(Context context,String uri, String parameters) {
		HttpClient http = Utility.getNewHttpClient(context);
		HttpPost post = new HttpPost(uri);
		StringBuffer result = null;
		try {
			StringEntity entity = new StringEntity(parameters);
			post.setEntity(entity);
			HttpResponse response = http.execute(post);
			// result is created only after execute succeeds, so a non-200 status returns an empty
			// string, while an exception before this point returns null.
			result = new StringBuffer();
			if (response.getStatusLine().getStatusCode() == 200) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String re = reader.readLine();
				while (re != null) {
					result.append(re);
					re = reader.readLine();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result == null)
			return null;
		return new String(result);
	}

	public static String request(Context context, String uri, String method) {
		String response = null;
		try {
			URL u = new URL(uri);

			// Query and fragment parameters are merged, with the fragment's pairs added after the
			// query's.
			WeiboParameters parms = decodeUrl(u.getQuery());
			parms.addAll(decodeUrl(u.getRef()));

			try {
				// The address is rebuilt from protocol, host and path only, so the parameters
				// travel solely through parms.
				response = Utility.openUrl(context, u.getProtocol() + "://" + u.getHost() + u.getPath(), method, parms,
						null);
			} catch (WeiboException e) {
				e.printStackTrace();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return response;
	}

	public static WeiboParameters decodeUrl(String s) {
		WeiboParameters params = new WeiboParameters();
		if (s != null) {
			String array[] = s.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=");
				// Pairs without "=" or with an empty value are dropped, and split keeps only the
				// text up to a second "=", so "a=b=c" becomes a=b.
				if (v.length > 1) {
					params.add(URLDecoder.decode(v[0]), URLDecoder.decode(v[1]));
				}

			}
		}
		return params;
	}

	/** 后台调用上传接口用url版
	 * @param url
	 * @param pars
	 * @param localFile
	 * @return
	 */
	public static String openConnection(String url, String pars, String localFile) {
		String result = null;
		try {
			URL mUrl = new URL(url);

			try {
				HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");

				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA);

				// This gives a 5000 ms connect timeout (50000 / 10) and a 10000 ms read timeout
				// (200000 / 20).
				conn.setConnectTimeout(SET_CONNECTION_TIMEOUT / 10);
				conn.setReadTimeout(SET_SOCKET_TIMEOUT / 20);

				DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
				// The body is pars as given, followed by "&stream=" and the raw image bytes when
				// the local file loads non-empty, so pars should already be form-encoded.
				outStream.write(pars.getBytes());
				byte[] photos = FileUtil.getImageByteFromLocal(localFile, 1, false);
				if (photos != null && photos.length > 0) {
					outStream.write("&stream=".getBytes());
					outStream.write(photos, 0, photos.length);
				}
				outStream.flush();
				outStream.close();

				int cah = conn.getResponseCode();
				switch (cah) {
				case 200:
					final InputStream is = conn.getInputStream();
					StringBuffer bf = new StringBuffer();
					// Each byte becomes one char, so only single-byte text comes through
					// unchanged.
					for (;;) {
						int ch = is.read();
						if (ch < 0)
							break;
						bf.append((char) ch);
					}
					is.close();
					result = bf.toString();
					break;
				// Any status other than 200 leaves result null.
				default:
					break;
				}
				conn.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return result;
	}

}

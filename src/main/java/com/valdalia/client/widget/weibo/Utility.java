/*
 * Performs HTTP calls for the weibo code. openUrl turns the ordered parameters into a query
 * string, a form body, or a multipart body that carries the file named by pic. It sends the
 * request over HttpURLConnection with the token as an OAuth2 header, then returns the body or
 * throws WeiboException. getNewHttpClient separately builds a pooled Apache client.
 */
package com.valdalia.client.widget.weibo;

import android.content.Context;

import com.valdalia.client.net.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * HTTP辅助方法。连接都走JVM的代理设置
 */
public class Utility {
	/**
	 * Milliseconds, used for both the connect and the read timeout: 20 s.
	 */
	private static final int TIMEOUT = 20000;
	private static final String BOUNDARY = "7cd4a6d158c";

	/**
	 * Plain HTTP only (its callers post to http URLs): httpclient's SSL socket factory needs
	 * org.apache.http.conn.ssl classes that the older copies in android-all hide.
	 */
	public static org.apache.http.client.HttpClient getNewHttpClient(Context context) {
		// The same 20 s applies to connecting and to waiting for data on the socket.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build();
		Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
		return HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(config)
				.setConnectionManager(new PoolingHttpClientConnectionManager(schemes)).build();
	}

	/**
	 * GET时参数进查询串；POST时为表单，参数pic指向文件时为multipart。返回应答体，非200时抛出WeiboException
	 */
	public static String openUrl(Context context, String url, String method, WeiboParameters params, Token token)
			throws WeiboException {
		try {
			// Only the first pic key counts; the index is -1 when there is none.
			int pic = params.keys.indexOf("pic");
			File file = pic < 0 ? null : new File(params.values.get(pic));
			// A pic that does not name an existing regular file, or any pic on a GET, is sent as
			// an ordinary field.
			boolean multipart = "POST".equals(method) && file != null && file.isFile();
			// For multipart the pic entry is skipped, so query holds only the other fields.
			String query = encode(params, multipart ? pic : -1);
			// Adds & when the URL already has a query: a?x=1 with q=2 becomes a?x=1&q=2.
			if ("GET".equals(method) && query.length() > 0)
				url += (url.indexOf('?') < 0 ? "?" : "&") + query;
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (token != null)
				conn.setRequestProperty("Authorization", "OAuth2 " + token.getToken());
			if ("POST".equals(method)) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				byte[] body;
				if (multipart) {
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
					body = multipart(params, pic, file);
				} else {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					body = query.getBytes("UTF-8");
				}
				conn.getOutputStream().write(body);
				conn.getOutputStream().close();
			}
			int code = conn.getResponseCode();
			// A non-200 reply is read from the error stream, which may be null; the body then
			// counts as empty.
			InputStream is = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
			String result = is == null ? "" : new String(HttpClient.read(is), "UTF-8");
			conn.disconnect();
			// Any code but 200, even another 2xx, throws with the code and the body, such as "400
			// " followed by the error text.
			if (code != HttpURLConnection.HTTP_OK)
				throw new WeiboException(code + " " + result);
			return result;
		} catch (IOException e) {
			// IO failures also become WeiboException, so callers handle a single exception type.
			throw new WeiboException(e.toString());
		}
	}

	/**
	 * skip is the index to leave out, or -1 for none. URLEncoder form-encodes, so a space becomes
	 * + and & becomes %26.
	 */
	private static String encode(WeiboParameters params, int skip) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.keys.size(); i++) {
			if (i == skip)
				continue;
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(params.keys.get(i), "UTF-8")).append('=')
					.append(URLEncoder.encode(params.values.get(i), "UTF-8"));
		}
		return sb.toString();
	}

	private static byte[] multipart(WeiboParameters params, int pic, File file) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Fields are written in order and the file part always comes last, wherever pic was. No
		// value may contain the boundary.
		for (int i = 0; i < params.keys.size(); i++) {
			if (i != pic)
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + params.keys.get(i)
						+ "\"\r\n\r\n" + params.values.get(i) + "\r\n").getBytes("UTF-8"));
		}
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"" + file.getName()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		// The whole file is read into memory before the body is sent.
		out.write(HttpClient.read(new FileInputStream(file)));
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}
}

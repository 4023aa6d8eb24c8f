/*
 * Performs a blocking HTTP GET, or a POST when a body is given, and returns the whole reply body
 * as a Response. get and post both go through request, which picks the method by whether data is
 * null. Any status other than 200, or any I/O failure, becomes an HttpException. read is also used
 * by HttpsClientPost to drain a stream into bytes.
 */
package com.valdalia.client.net;

import com.valdalia.client.cache.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET/POST返回整个应答体；非200应答抛出HttpException
 */
public class HttpClient {
	/**
	 * Milliseconds, applied to both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 20000;

	public Response get(String url) throws HttpException {
		return request(url, null);
	}

	public Response post(String url, String data) throws HttpException {
		return request(url, data);
	}

	private Response request(String url, String data) throws HttpException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (data != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				OutputStream os = conn.getOutputStream();
				os.write(data.getBytes("UTF-8"));
				os.close();
			}
			// getResponseCode sends the request and waits for the reply, so the POST body must
			// already be written and closed.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				String message = conn.getResponseMessage();
				conn.disconnect();
				throw new HttpException(code, message);
			}
			Response response = new Response(code, read(conn.getInputStream()));
			conn.disconnect();
			return response;
		} catch (IOException e) {
			// I/O failures use status -1, which lets callers tell them apart from real HTTP status
			// codes.
			throw new HttpException(-1, e.getMessage());
		}
	}

	public static byte[] read(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Loops until read signals end of stream. The stream is then closed, so callers must not
		// use it again.
		for (int n; (n = is.read(buf)) > 0;)
			bytes.write(buf, 0, n);
		is.close();
		return bytes.toByteArray();
	}
}

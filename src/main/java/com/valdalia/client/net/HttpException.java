/*
 * Carries the HTTP status code of a failed request alongside its message; HttpClient uses -1 for
 * I/O errors.
 */
package com.valdalia.client.net;

/**
 * HTTP请求失败；状态码为-1表示网络错误
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;
	private int statusCode;

	public HttpException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}

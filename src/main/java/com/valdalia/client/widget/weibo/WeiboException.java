/*
 * Checked error carrying a message, thrown by openUrl when a request fails.
 */
package com.valdalia.client.widget.weibo;

/**
 * 微博接口或HTTP请求的错误
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}

/*
 * Holds a token string fixed at construction; subclasses only pass it in.
 */
package com.valdalia.client.widget.weibo;

public class Token {
	private String token;

	public Token(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}

/*
 * Carries a token string that openUrl sends in the Authorization header.
 */
package com.valdalia.client.widget.weibo;

/**
 * OAuth2访问令牌
 */
public class AccessToken extends Token {

	public AccessToken(String token, String secret) {
		super(token);
	}
}

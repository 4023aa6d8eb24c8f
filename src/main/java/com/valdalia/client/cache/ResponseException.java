/*
 * A checked exception carrying only a message, thrown for a missing or undecodable response body.
 */
package com.valdalia.client.cache;

public class ResponseException extends Exception {
	public ResponseException(String message) {
		super(message);
	}
}

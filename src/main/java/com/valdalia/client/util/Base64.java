/*
 * Encodes bytes as standard Base64 on a single line, with no line breaks.
 */
package com.valdalia.client.util;

public class Base64 {

	public static String encodeBytes(byte[] bytes) {
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}
}

/*
 * Hashes a string's UTF-8 bytes with MD5 and writes the 16-byte digest as lowercase hex,
 * optionally cut to its middle 16 characters.
 */
package com.valdalia.client.util;

import java.security.MessageDigest;

public class MD5 {

	/** 32 lowercase hex chars of the UTF-8 md5, or its middle 16 (chars 8-23) when short16. */
	public static String md5(String text, boolean short16) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// The & 0xff turns a negative byte such as -1 into 255, so it prints as ff and not as
			// a sign-extended value.
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			String hex = sb.toString();
			return short16 ? hex.substring(8, 24) : hex;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

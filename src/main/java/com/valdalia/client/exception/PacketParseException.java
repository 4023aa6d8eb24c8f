package com.valdalia.client.exception;

/**
 * 数据包解析错误
 */
public class PacketParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public PacketParseException(String message) {
		super(message);
	}
}

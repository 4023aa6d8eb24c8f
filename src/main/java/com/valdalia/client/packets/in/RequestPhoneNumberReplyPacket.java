/*
 * Holds a single status byte, read as the whole body.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

/**
 * 请求手机号码回应包
 *
 */
public class RequestPhoneNumberReplyPacket extends InPacket {
	private byte status;

	/**
	 * Builds the packet without a buffer by passing the byte 0x76 to InPacket; status stays 0
	 * until parseBody runs.
	 */
	public RequestPhoneNumberReplyPacket() {
		super((byte) 0x76);
	}

	@Override
	protected void parseBody(ByteBuffer buff) throws PacketParseException {
		status = buff.get();
	}

	public byte getStatus() {
		return status;
	}
}

/*
 * Reply that carries one status byte. parseBody reads the first body byte into status, and
 * getStatus returns it as a signed byte.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

public class DisagreeRequestPhoneNumberReply extends InPacket {

	private byte status;
	
	public DisagreeRequestPhoneNumberReply(ByteBuffer buf, byte command)
			throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		status=buf.get();
	}

	public byte getStatus() {
		return status;
	}
	
}

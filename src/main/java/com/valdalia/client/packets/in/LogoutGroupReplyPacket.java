/*
 * Reads the reply to leaving a group, whose body is a single status byte. getStatus returns it as
 * a signed value, so codes above 127 come out negative.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

public class LogoutGroupReplyPacket extends InPacket {

	private byte status;

	public LogoutGroupReplyPacket(ByteBuffer buf, byte command)
			throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		status = buf.get();
	}

	public byte getStatus() {
		return this.status;
	}
}

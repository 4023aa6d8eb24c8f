/*
 * Represents the logout reply. parseBody reads nothing from the buffer, so the packet carries only
 * its command and whatever InPacket keeps.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

public class LogoutReplyPacket extends InPacket {

	public LogoutReplyPacket(ByteBuffer buf, byte command)
			throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
	}
}

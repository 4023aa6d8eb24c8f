/*
 * Reply whose body holds nothing the client keeps. parseBody reads no bytes, so the object holds
 * only what the InPacket constructor sets up.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

public class AllopatryLoginReplyPacket extends InPacket {

	public AllopatryLoginReplyPacket(ByteBuffer buf, byte command)
			throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
	}

}

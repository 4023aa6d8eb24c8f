/*
 * Reads a one-byte status as the whole reply body; getStatus returns it, or 0 if parseBody has not
 * run.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

/**
 * 建议和咨询回应
 * 
 *
 */
public class SuggestionReplyPacket extends InPacket {

	private byte status;
	
	public SuggestionReplyPacket(ByteBuffer buff, byte version)
			throws PacketParseException {
		super(buff, version);
	}

	@Override
	protected void parseBody(ByteBuffer buff) throws PacketParseException {
		// Consumes exactly one byte; an empty buffer throws BufferUnderflowException.
		this.status = buff.get();
	}

	public byte getStatus() {
		return status;
	}
}

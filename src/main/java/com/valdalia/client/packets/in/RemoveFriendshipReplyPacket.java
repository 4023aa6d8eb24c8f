/*
 * Reads a friend account string from a fixed 16-byte body.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

public class RemoveFriendshipReplyPacket extends InPacket {
	
	private byte status;
	private String friendAccounts;
	
	public RemoveFriendshipReplyPacket(ByteBuffer buff, byte version)
			throws PacketParseException {
		super(buff, version);

	}

	@Override
	protected void parseBody(ByteBuffer buff) throws PacketParseException {
		// The body is always read as exactly 16 bytes and decoded with the platform default
		// charset, so a shorter account keeps any padding bytes in the string, and fewer than 16
		// remaining bytes throws BufferUnderflowException.
		byte buf[] = new byte[16];
		buff.get(buf);
		friendAccounts = new String(buf);
	}
	
	public byte getStatus() {
		return status;
	}
	
	public String getFriendAccounts() {
		return friendAccounts;
	}

}

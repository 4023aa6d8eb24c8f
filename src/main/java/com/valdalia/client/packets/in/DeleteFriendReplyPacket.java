/*
 * Reply to a friend deletion. parseBody reads a status byte, then a fixed 16-byte account field.
 * The field is decoded with the platform default charset into friendAccounts and is not trimmed,
 * so any padding bytes stay in the string.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

public class DeleteFriendReplyPacket extends InPacket {
	private byte status;
	private String friendAccounts;
	
	public String getFriendAccounts() {
		return friendAccounts;
	}


	public DeleteFriendReplyPacket(ByteBuffer buf, byte command)
			throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		status=buf.get();
		byte[] phone=new byte[16];
		buf.get(phone);
		friendAccounts=new String(phone);
	}

	public byte getStatus() {
		return status;
	}

}

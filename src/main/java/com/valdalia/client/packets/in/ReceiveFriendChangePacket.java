/*
 * Reads a friend change notice whose body is a 16-byte phone field. Only its first 11 bytes become
 * the phone string, so anything after them is dropped without trimming. The command byte is also
 * kept as subCommand for callers.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

public class ReceiveFriendChangePacket extends InPacket {
	private String phone;
	private byte subCommand;

	public ReceiveFriendChangePacket(ByteBuffer buf, byte subCommand)
			throws PacketParseException {
		super(buf, subCommand);
		this.subCommand = subCommand;
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		byte[] bPhone = new byte[16];
		buf.get(bPhone);
		phone = new String(bPhone, 0, 11);
	}

	public String getPhone() {
		return phone;
	}

	public byte getSubCommand() {
		return subCommand;
	}
}

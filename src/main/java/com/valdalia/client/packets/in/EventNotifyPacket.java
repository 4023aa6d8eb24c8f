/*
 * Notification that names one friend. The constructor passes the sub-command to InPacket, then
 * keeps its own copy for getSubCommand. parseBody decodes a fixed 16-byte phone field with the
 * default charset and does not trim it.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

public class EventNotifyPacket extends InPacket {
	private byte subCommand;
	public int flag;

	private String friendPhone;

	public EventNotifyPacket(ByteBuffer buf, byte subCommand) throws PacketParseException {
		super(buf, subCommand);
		this.subCommand=subCommand;
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		byte[] phone=new byte[16];
		buf.get(phone);
		friendPhone=new String(phone);
	}

	public byte getSubCommand() {
		return subCommand;
	}

	public String getFriendPhone() {
		return friendPhone;
	}
}

/*
 * Reads a friend's settings: a 16-byte phone field, trimmed, followed by the rest of the body,
 * which is handed to Setting.parse. The size passed is the inherited body length minus those 16
 * bytes, so a 40-byte body leaves 24 bytes for the setting.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.beans.Setting;
import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

public class ReceiveFriendSettingPacket extends InPacket {
	private String phone;
	private Setting setting;

	public ReceiveFriendSettingPacket(ByteBuffer buf, byte command)
			throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		byte[] bPhone = new byte[16];
		buf.get(bPhone);
		phone = new String(bPhone).trim();
		setting = new Setting();
		setting.parse(buf, length - 16);
	}

	public String getPhone() {
		return phone;
	}

	public Setting getSetting() {
		return setting;
	}
}

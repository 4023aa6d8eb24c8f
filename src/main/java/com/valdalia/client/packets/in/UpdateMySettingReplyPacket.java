/*
 * Reads a single status byte from the reply body.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

/**
 * 修改用户设置回应 (000B)
 *
 */
public class UpdateMySettingReplyPacket extends InPacket {

	private byte status;
	
	public UpdateMySettingReplyPacket(ByteBuffer buff, byte version) throws PacketParseException {
		super(buff, version);
		// header is assigned after super returns, so it overrides whatever value InPacket's
		// constructor left in that field.
		this.header = 0x0b;
	}

	@Override
	protected void parseBody(ByteBuffer buff) throws PacketParseException {
		this.status = buff.get();
	}
	
	public byte getStatus() {
		return status;
	}
}

/*
 * Builds an outgoing packet whose body is one Setting: the caller supplies it through
 * setMySetting, then putBody lets the Setting write its own bytes and records the byte count it
 * returns.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.beans.Setting;
import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

public class UpdateMySettingPacket extends OutPacket {

	private Setting setting;

	public UpdateMySettingPacket() {
		super((byte) 11, true);
	}

	public void setMySetting(Setting setting) {
		this.setting = setting;
	}

	@Override
	public void putBody(ByteBuffer buf) {
		// setMySetting must be called before this, since a null setting fails here; fill reports
		// how many bytes it wrote.
		short len = setting.fill(buf);
		setLength(len, buf);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
	}

	@Override
	protected void parseHeader(ByteBuffer buf) throws PacketParseException {
	}

}

/*
 * Holds the one status byte that parseBody reads from the body; getStatus returns it, or 0 before
 * parsing.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

/**
 * 上传通讯录回应
 * 
 *
 */
public class UploadContactsReplyPacket extends InPacket {
	private byte status;

	/**
	 * 构造函数
	 * 
	 * @param buff
	 *            包的内容
	 * @param version
	 *            包的版本号
	 * @throws PacketParseException
	 */
	public UploadContactsReplyPacket(ByteBuffer buff, byte version)
			throws PacketParseException {
		super(buff, version);
	}

	@Override
	protected void parseBody(ByteBuffer buff) throws PacketParseException {
		// The whole body is one byte, and any further bytes in buff are left unread.
		status = buff.get();
	}

	public byte getStatus() {
		return status;
	}
}

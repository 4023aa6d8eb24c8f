/*
 * Reads a message reply: a status byte followed, only for status 0x01, by a row id and a uid.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.util.FuncUtils;

import java.nio.ByteBuffer;

/**
 * 消息回应
 *
 */
public class SendIMReplyPacket extends InPacket {

	private byte status;
	private int rowid;
	private long uid;

	public SendIMReplyPacket(ByteBuffer buff, byte version)
			throws PacketParseException {
		super(buff, version);
	}

	@Override
	protected void parseBody(ByteBuffer buff) throws PacketParseException {
		status = buff.get();
		// With status 0x01 the body is 9 bytes, and its two 4-byte fields are converted by
		// FuncUtils.byteToInt2; with any other status, rowid and uid keep 0.
		if (status == 0x01) {
			byte[] bRowid = new byte[4];
			buff.get(bRowid);
			rowid = FuncUtils.byteToInt2(bRowid);
			byte[] bUid = new byte[4];
			buff.get(bUid);
			uid = FuncUtils.byteToInt2(bUid);
		}
	}

	public int getRowId() {
		return rowid;
	}

	public byte getStatus() {
		return status;
	}

	public long getUid() {
		return uid;
	}
}

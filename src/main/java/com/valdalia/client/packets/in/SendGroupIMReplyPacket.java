/*
 * Reads the reply to a group message: a status byte and, only when the status is 0x01, three
 * 4-byte fields for the group id, the message id and the uuid.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.util.FuncUtils;

import java.nio.ByteBuffer;

public class SendGroupIMReplyPacket extends InPacket {
	private byte status;
	private int msgId;
	private long gid;
	private long uuid;
	public SendGroupIMReplyPacket(ByteBuffer buff, byte version)
			throws PacketParseException {
		super(buff, version);
	}

	@Override
	protected void parseBody(ByteBuffer buff) throws PacketParseException {
		this.status = buff.get();
		// Any other status leaves gid, msgId and uuid at 0. On 0x01 the body must hold 13 bytes,
		// and each 4-byte field is converted by FuncUtils.byteToInt2, then widened to long where
		// stored.
		if(status == 0x01){
			byte buf[] = new byte[4];
			buff.get(buf);
			gid = FuncUtils.byteToInt2(buf);
			buf = new byte[4];
			buff.get(buf);
			this.msgId = FuncUtils.byteToInt2(buf);
			buf = new byte[4];
			buff.get(buf);
			uuid = FuncUtils.byteToInt2(buf);
		}
	}

	public int getMsgId() {
		return msgId;
	}
	public byte getStatus() {
		return status;
	}
	public long getGid() {
		return gid;
	}

	public long getUuid() {
		return uuid;
	}

}

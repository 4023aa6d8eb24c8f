/*
 * Turns a group chat body into a DBMessage with category 3, while the DBMessage constructor
 * instead wraps an existing message under command 72 without reading any buffer. Fields are
 * fixed-width up to the text, then comes optional position data. Whatever bytes remain up to the
 * inherited body length become the position type or the image URL.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.beans.DBMessage;
import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.util.FuncUtils;

import java.nio.ByteBuffer;

public class ReceiveGroupMessagePacket extends InPacket {
	private DBMessage message;

	public ReceiveGroupMessagePacket(DBMessage msg) {
		super((byte) 72);
		message = msg;
	}

	public ReceiveGroupMessagePacket(ByteBuffer buf, byte command)
			throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		message = new DBMessage();
		message.setCategory(3);
		int len = 0;
		byte[] bUUid = new byte[4];
		buf.get(bUUid);
		len += 4;
		byte[] bTime = new byte[4];
		buf.get(bTime);
		len += 4;
		// The time field is in seconds and is scaled to milliseconds, so 1700 becomes 1700000.
		long time = FuncUtils.byteToInt2(bTime) * 1000L;
		message.setCreateTime(time);

		byte[] bSender = new byte[16];
		buf.get(bSender);
		len += 16;
		message.setSenderUid(new String(bSender));

		byte[] bGid = new byte[4];
		buf.get(bGid);
		len += 4;
		int gid = FuncUtils.byteToInt2(bGid);
		// The group id, not a message id, is stored as the message uuid.
		message.setUuid(gid);

		short textLen = buf.getShort();
		len += 2;
		if (textLen < 0) {
			textLen &= 0xff;
		}
		if (textLen > 0) {
			byte[] text = new byte[textLen];
			buf.get(text);
			// 30 is the header size read before the text (4 + 4 + 16 + 4 + 2), so len stays the
			// exact byte count consumed and the tail sizes below come out right.
			len = textLen + 30;
			message.setMsgbody(new String(text));
		}

		byte[] isPosition = new byte[1];
		buf.get(isPosition);
		int isPositions = isPosition[0];
		isPositions = isPositions & 0xFF;
		len += 1;
		if (isPositions == 1) {
			int lat = buf.getInt();
			int lon = buf.getInt();
			// With the flag set to 1, the position is recorded as "1,lat,lon" from the two raw
			// ints, for example "1,3123,12147".
			message.setXy("1" + "," + String.valueOf(lat) + ","
					+ String.valueOf(lon));
			len += 8;
			if (length > len) {
				byte[] posType = new byte[length - len];
				buf.get(posType);
				len += posType.length;
				message.setPosType(new String(posType));
			}
		}
		// When a position is present, all remaining bytes were already taken as the position type,
		// so the image URL is read only for messages without a position.
		if (length > len) {
			byte[] iconUrl = new byte[length - len];
			buf.get(iconUrl);
			message.setImageUrl(new String((iconUrl)));
		}
	}

	public DBMessage getMessage() {
		return this.message;
	}

	/**
	 * Always returns 0, since this packet records no parse errors.
	 */
	public int getError() {
		return 0;
	}
}

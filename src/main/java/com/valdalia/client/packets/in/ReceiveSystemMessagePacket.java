/*
 * Builds a DBMessage from a system message body laid out exactly like a one-to-one message: a
 * four-byte id, a time in seconds, a 16-byte sender, a length-prefixed text, an optional position
 * and a trailing position type or image URL. The DBMessage constructor wraps an existing message
 * under command 40 instead of parsing.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.beans.DBMessage;
import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.util.FuncUtils;

import java.nio.ByteBuffer;

public class ReceiveSystemMessagePacket extends InPacket {
	private DBMessage message;

	public ReceiveSystemMessagePacket(DBMessage msg) {
		super((byte) 40);
		message = msg;
	}

	public ReceiveSystemMessagePacket(ByteBuffer buf, byte command)
			throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		message = new DBMessage();
		int len = 0;
		byte[] uid = new byte[4];
		buf.get(uid);
		len += 4;
		long id = FuncUtils.byteToInt2(uid);
		message.setUuid(id);
		byte[] bTime = new byte[4];
		buf.get(bTime);
		len += 4;
		// Seconds become milliseconds, so a stored value of 60 gives 60000.
		long time = FuncUtils.byteToInt2(bTime) * 1000L;
		message.setCreateTime(time);
		byte[] phone = new byte[16];
		buf.get(phone);
		len += 16;
		message.setSenderUid(new String(phone));
		short textLen = buf.getShort();
		len += 2;
		if (textLen < 0) {
			textLen &= 0xff;
		}
		if (textLen > 0) {
			byte[] text = new byte[textLen];
			buf.get(text);
			// Adding the 26 header bytes keeps len equal to what has been consumed, which the
			// trailing length − len reads rely on.
			len = textLen + 26;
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
			// The position is stored as "1,lat,lon" from the raw integers, with no scaling.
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
		// If a position type consumed the rest of the body, len equals length here and no image
		// URL is read.
		if (length > len) {
			byte[] iconUrl = new byte[length - len];
			buf.get(iconUrl);
			message.setImageUrl(new String(iconUrl));
		}
	}

	public DBMessage getMessage() {
		return message;
	}
}

/*
 * Parses a position reply into a Position made of status, longitude, latitude, accuracy and an
 * optional trailing address, stamped with the local time of parsing.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.beans.Position;
import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

public class UploadPositionReplyPacket extends InPacket {
	private byte status;
	private Position position;

	public UploadPositionReplyPacket(ByteBuffer buff, byte version)
			throws PacketParseException {
		super(buff, version);
		this.header = 0x04;
		
	}

	@Override
	protected void parseBody(ByteBuffer buff) throws PacketParseException {
		status = buff.get();
		position = new Position();
		int temp = buff.getInt();
		// Coordinates arrive as integers scaled by one million, so 116397128 becomes 116.397128.
		position.setLon( (float)(temp / 1e6));
		temp = buff.getInt();
		position.setLat((float) (temp / 1e6));
		short s = buff.getShort();
		position.setAccuracy(s);
		// The address takes the bytes left after the 11-byte fixed part, so a length of 31 leaves
		// 20 bytes, and a length of 11 or less sets no address.
		int addLen = this.length - 1 - 4 - 4 - 2;
		if (addLen > 0) {
			int len = Math.min(addLen, buff.remaining());
			byte[] add = new byte[len];
			buff.get(add);
			String address = new String(add);
			position.setAddress(address); 
		}
		// The time is the client clock at parse time, not a value carried in the packet.
		position.setTime(System.currentTimeMillis());
	}

	public byte getStatus() {
		return status;
	}
	public Position getPosition(){
		return position;
	}
}

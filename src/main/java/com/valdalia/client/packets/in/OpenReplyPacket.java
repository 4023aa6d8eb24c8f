/*
 * Decodes a reply carrying a status byte and a friend's 16-byte uid. The uid is trimmed of padding
 * and blanks at both ends, and any line breaks left inside are removed, so getFriendUid returns
 * just the visible id text.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

public class OpenReplyPacket extends InPacket {
	private byte status;
	private String friendUid;

	public OpenReplyPacket(ByteBuffer buf, byte command)
			throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		status = buf.get();
		byte[] uid = new byte[16];
		buf.get(uid);
		friendUid = new String(uid);
		friendUid = friendUid.trim().replaceAll("\\n", "").replaceAll("\\r", "");
	}

	public byte getStatus() {
		return this.status;
	}

	public String getFriendUid() {
		return friendUid;
	}
}

/*
 * Builds an outgoing position packet whose body is just the raw bytes of the phone state string,
 * with no length prefix.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

public class UploadPositionPacket extends OutPacket {

	private String phoneInfo;

	public UploadPositionPacket() {
		super((byte) 4, true);
	}

	public void setPhoneStateInfo(String info) {
		phoneInfo = info;
	}

	@Override
	public void putBody(ByteBuffer buf) {
		short len = 0;
		// With no string set, the body is empty and the recorded length is 0.
		if (phoneInfo != null) {
			// The byte count uses the platform default charset, so non-ASCII text gives more bytes
			// than characters.
			byte[] infos = phoneInfo.getBytes();
			buf.put(infos);
			len += infos.length;
		}
		setLength(len, buf);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
	}

	@Override
	protected void parseHeader(ByteBuffer buf) throws PacketParseException {
	}

}

/*
 * Builds an outgoing contacts packet: a two-byte length, the add string's bytes, then the del
 * string's bytes with no length prefix.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

public class UploadContactsPacket extends OutPacket {

	private String add;
	private String del;
	
	public UploadContactsPacket() {
		super((byte) 2, true);
	}

	@Override
	public void putBody(ByteBuffer buf) {
		short len;
		if (add!=null) {
			// getBytes uses the platform default charset. The prefix counts bytes, not characters.
			byte[] adds = add.getBytes();
			buf.putShort((short) adds.length);
			len = 2;
			buf.put(adds);
			len += adds.length;
		} else {
			// A missing add list is still sent as a zero prefix, so del always starts at body
			// offset 2 or later.
			buf.putShort((short) 0);
			len = 2;
		}
		if (del!=null) {
			byte[] dels= del.getBytes();
			// Example: add "ab" and del "xyz" give a body length of 2+2+3=7.
			buf.put(dels);
			len += dels.length;
		}
		setLength(len, buf);
	}

	public void setAddContacts(String add){
        this.add=add;
    }
	
    public void setDelContacts(String del){
        this.del=del;
    }
	
	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
	}

	@Override
	protected void parseHeader(ByteBuffer buf) throws PacketParseException {
	}
	
}

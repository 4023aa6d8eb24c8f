/*
 * Builds an outgoing friend-list packet: one friend-type byte followed by the friend string's
 * bytes, or by two zero bytes when no string was set.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

public class UploadWeiboFriendlistPacket extends OutPacket{

    private byte friendType;
    private String weibofriend;
	
    public UploadWeiboFriendlistPacket() {
        super((byte) 18, true);
    }
	
    @Override
    public void putBody(ByteBuffer buf) {
        buf.put(friendType);
		short len = 1;
		// A set string is written without a length prefix, so "abc" gives a body of 1+3=4 bytes.
		if (weibofriend!=null) {
			byte[] weibofriends = weibofriend.getBytes();
			buf.put(weibofriends);
			len += weibofriends.length;
		} else {
			// With no string, two zero bytes follow the type byte, giving a body length of 3.
			buf.putShort((short) 0);
			len += 2;
		}
		setLength(len, buf);
    }
    
    public void setWeibofriend(String weibofriend) {
        this.weibofriend=weibofriend;
    }
    
    public void setFriendType(byte friendtype) {
        this.friendType=friendtype;
    }
    
    @Override
    protected void parseBody(ByteBuffer buf) throws PacketParseException {
    }

    @Override
    protected void parseHeader(ByteBuffer buf) throws PacketParseException {
    }
    
    
}

/*
 * Asks for a friend's position by writing the friendPhones string's bytes as the whole body and
 * declaring exactly that many bytes as the length.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

/**
 * 请求获得朋友位置
 */
public class GetFriendPositionPacket extends OutPacket {

    private String friendPhones;

    public GetFriendPositionPacket(String friendPhones) {
        super((byte) 0x05, true);
        
        this.friendPhones = friendPhones;
    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    public void putBody(ByteBuffer buffer) {
        short len = 0;
        byte[] friend = friendPhones.getBytes();
        buffer.put(friend);
        // Unlike the fixed-16 phone packets, this counts the real bytes: an 11-digit ASCII phone
        // yields 11. A null friendPhones fails at getBytes.
        len += friend.length;
        
        setLength(len, buffer);
        
    }

}

/*
 * Requests the friend list with an empty body, yet still passes an explicit length of 0 to
 * setLength.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

/** 
 * 请求服务器发送好友列表.<br> 
 */
public class GetFriendListPacket extends OutPacket {


    public GetFriendListPacket() {
        super((byte) 0x03, true);
        
    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    public void putBody(ByteBuffer buffer) {
        setLength ((short) 0, buffer);
    }
}

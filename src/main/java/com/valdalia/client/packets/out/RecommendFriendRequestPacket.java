/*
 * Requests recommended friends with a one-byte body holding fold; ALL (2) is the value the field
 * comment marks as requesting everything.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

public class RecommendFriendRequestPacket extends OutPacket {

    /**
     * 请求方式，2为全部
     */
    private int fold;
    
    public static final int ALL = 2;

    public RecommendFriendRequestPacket(int fold) {
        super((byte) 0x0d, true);

        this.fold = fold;
    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    public void putBody(ByteBuffer buffer) {
        // fold is narrowed to a byte, so values outside -128..127 wrap; 258, for example, is sent
        // as 2.
        buffer.put((byte) fold);
        short len = 1;
        
        setLength(len, buffer);
    }

}

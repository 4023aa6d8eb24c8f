/*
 * Builds an add-friend request whose body is the mode byte, a one-byte uid length and the uid
 * bytes. Each byte is counted as it is written, and the total goes to setLength at the end.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

public class AddFriendPacket extends OutPacket {

    /** 
     * mode 添加好友时的方式
     */
    private byte mode;
    private String uid;
    /**
     * 客户端类型1
     */
    private static final byte client = 1;

    public AddFriendPacket(byte mode, String uid) {
        super((byte) 0x13, true);
        
        this.mode = mode;
        this.uid = uid;
    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    public void putBody(ByteBuffer buffer) {

        // len tracks every byte put below; for uid "abc" it ends at 1 + 1 + 3 = 5.
        short len = 0;
        buffer.put(mode);
        len++;

        byte[] bUid = uid.getBytes();
        // The length prefix is a single byte, so a uid that encodes to 300 bytes is announced as
        // 44 after the cast.
        buffer.put((byte) bUid.length);
        len++;
        
        buffer.put(bUid);
        len += bUid.length;

        setLength(len, buffer);

    }
}

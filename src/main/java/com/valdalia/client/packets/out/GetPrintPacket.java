/*
 * Sends the uid's bytes followed by one fixed byte of 50, and declares the uid's byte count plus
 * one as the body length.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

/**
 * 从服务器端拿到聚客的信息
 */
public class GetPrintPacket extends OutPacket {

    private String uid;

    public GetPrintPacket(String uid) {
        super((byte) 0x18, true);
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
        short len = 0;

        byte[] id = uid.getBytes();
        buffer.put(id);
        len += id.length;

        buffer.put((byte) 50);// 聚客的人，值固定是50
        // For a uid that encodes to 8 bytes, len ends at 8 + 1 = 9.
        len++;

        setLength(len, buffer);
    }

}

/*
 * Reports that a friend's conversation was opened by writing the friend phone's bytes and
 * declaring a fixed length of 16; a null phone fails at getBytes.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

/**
 * 报告点开对方会话
 */
public class ReportMessageReadPacket extends OutPacket {

    private String friendPhone;

    public ReportMessageReadPacket(String friendPhone) {
        super((byte) 0x0e, false);
        this.friendPhone = friendPhone;
    }

    @Override
    public void putBody(ByteBuffer buffer) {
        buffer.put(friendPhone.getBytes());
        setLength((short) 16, buffer);

    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {

    }

}

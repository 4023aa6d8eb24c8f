/*
 * Reports that the user is typing to a friend: the body is the friend phone's bytes with a fixed
 * declared length of 16, and construction passes false as the second argument.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

/**
 * 报告正在输入
 */
public class ReportWrittingPacket extends OutPacket {

    /**
     * 对方的号码
     */
    private String friendPhone;

    public ReportWrittingPacket(String friendPhone) {
        super((byte) 0x0f, false);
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

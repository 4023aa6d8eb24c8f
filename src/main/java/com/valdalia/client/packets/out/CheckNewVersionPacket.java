/*
 * Asks the server whether a newer version exists, using an empty body; putBody writes nothing and,
 * unlike the friend-list and heartbeat packets, makes no setLength call.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

/**
 * 主动向服务端求证是否有新版本
 * <p>
 * 里面Body部分的数据长度是0
 */
public class CheckNewVersionPacket extends OutPacket {

    public CheckNewVersionPacket() {
        super((byte) 0x36, true);
    }

    @Override
    public void putBody(ByteBuffer buffer) {
    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {

    }

}

/*
 * Sends a heartbeat with an empty body under header byte 0x32, passing length 0 to setLength.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

/**
 * 心跳包，Body长度为0
 */
public class HeartBeatPacket extends OutPacket {

    public HeartBeatPacket() {
        super((byte) 0x32, false);
    }

    @Override
    public void putBody(ByteBuffer buffer) {
        
        setLength ((short) 0, buffer);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {

    }

}

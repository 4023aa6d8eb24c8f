/*
 * Incoming packet for an unrecognised command; its body is skipped unread.
 */
package com.valdalia.client.packets;

import com.valdalia.client.exception.PacketParseException;

import java.nio.ByteBuffer;

/**
 * 未知包，数据区整体跳过
 */
public class UnknownInPacket extends InPacket {

    private static final String TAG = "UnknownInPacket";

    public UnknownInPacket(byte header){
        super(header);
    }

    public UnknownInPacket(ByteBuffer buf, byte header) throws PacketParseException {
        super(buf, header);
    }

    @Override
    protected void parseBody(ByteBuffer buf) throws PacketParseException {
        // Reads exactly length bytes, so InPacket finds nothing left to skip; if fewer bytes are
        // available, the read underflows and becomes a PacketParseException.
        byte[] content = new byte[length];
        buf.get(content);
    }
}

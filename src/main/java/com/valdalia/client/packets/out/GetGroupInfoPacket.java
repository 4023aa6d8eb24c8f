/*
 * Requests information on one group by sending its id as a four-byte int body, with declared
 * length 4, under header byte 0x49.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

public class GetGroupInfoPacket extends OutPacket {

    private int gid;

    public GetGroupInfoPacket(int gid) {
        super((byte) 0x49, true);

        this.gid = gid;
    }

    @Override
    public void putBody(ByteBuffer buffer) {

        buffer.putInt(gid);
        short len = 4;

        setLength(len, buffer);

    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {

    }

}

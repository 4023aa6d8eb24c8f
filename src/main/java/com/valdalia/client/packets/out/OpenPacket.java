/*
 * Writes the friend phone's bytes as the whole body under the header byte passed in as hid, and
 * declares a fixed length of 16.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

public class OpenPacket extends OutPacket {

    private String friendPhone;

    public OpenPacket(byte hid, String friendPhone) {
        super(hid, true);

        this.friendPhone = friendPhone;
    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    public void putBody(ByteBuffer buffer) {
        buffer.put(friendPhone.getBytes());
        // The 16 is constant, independent of how many bytes getBytes produced.
        short len = 16;

        setLength(len, buffer);

    }

}

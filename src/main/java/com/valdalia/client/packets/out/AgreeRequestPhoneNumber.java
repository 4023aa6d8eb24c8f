/*
 * Sends the friend phone's bytes as the whole body and declares a fixed body length of 16; when
 * the phone is null nothing is written and setLength is never called.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

public class AgreeRequestPhoneNumber extends OutPacket {

    private String friendPhone;

    public AgreeRequestPhoneNumber(String friendPhone) {
        super((byte) 0x77, true);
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
        if (friendPhone != null) {
            buffer.put(friendPhone.getBytes());
            // The declared length is the constant 16, not the number of bytes getBytes just
            // produced.
            setLength((short) 16, buffer);
        }

    }

}

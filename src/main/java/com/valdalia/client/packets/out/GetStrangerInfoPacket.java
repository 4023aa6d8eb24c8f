/*
 * Requests a stranger's details with a body of one zero byte followed by the phone string's bytes,
 * and declares a fixed length of 17.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

public class GetStrangerInfoPacket extends OutPacket {

    private String friendPhone;

    public GetStrangerInfoPacket(String friendPhone) {
        super((byte) 0x16, true);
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

        short len = 0;
        buffer.put((byte) 0);
        len++;
        buffer.put(friendPhone.getBytes());
        // The phone part is counted as 16 whatever getBytes returns, giving len 1 + 16 = 17.
        len += 16;

        setLength(len, buffer);
    }

}

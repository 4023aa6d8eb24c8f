/*
 * Sends feedback text as a two-byte byte length followed by the text's bytes; a null message
 * writes nothing and skips setLength.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

/**
 * 向服务器发出意见反馈
 */
public class SuggestionPacket extends OutPacket {

    private String msg;

    public SuggestionPacket(String msg) {
        super((byte) 0x15, true);
        this.msg = msg;
    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {
        // do nothing

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {
        // do nothing

    }

    @Override
    public void putBody(ByteBuffer buffer) {
        if (msg != null) {
            byte[] b = msg.getBytes();
            buffer.putShort((short) b.length);

            short len = 2;
            buffer.put(b);
            len += b.length;

            // For "ok", len = 2 + 2 = 4; text longer than 32767 bytes gets a negative prefix from
            // the short cast.
            setLength(len, buffer);
        }
    }

}

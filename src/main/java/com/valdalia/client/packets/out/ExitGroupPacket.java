/*
 * Sends one group id as a four-byte int body under header byte 0x47 and declares length 4.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

public class ExitGroupPacket extends OutPacket {

    int gid;
    
    public ExitGroupPacket(int gid) {
        super((byte) 0x47, true);
        
        this.gid = gid;
    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    public void putBody(ByteBuffer buffer) {
        // The int takes four bytes in the buffer's byte order, which is why len is 4.
        buffer.putInt(gid);
        short len = 4;
        
        setLength(len, buffer);
        
    }

}

/*
 * Writes the friend account string's bytes as the whole body, under whichever header byte the
 * caller passes as hid, and declares a body length of 16.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

public class DeleteFriendPacket extends OutPacket {

    private String friendAccounts; 

    public DeleteFriendPacket(byte hid, String friendAccount) {
         super(hid, true);
         
         friendAccounts = friendAccount;
    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    public void putBody(ByteBuffer buffer) {
        buffer.put(friendAccounts.getBytes());
        // The length is the fixed 16, not the byte count of friendAccounts.
        short len = 16;
        
        setLength(len, buffer);
        
    }

}

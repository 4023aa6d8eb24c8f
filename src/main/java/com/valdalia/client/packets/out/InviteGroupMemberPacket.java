/*
 * Invites members to a group with a body of the group id int, a count byte, a two-byte length and
 * the uids string's bytes, and declares their summed size.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

/**
 * 邀請群成員
 */
public class InviteGroupMemberPacket extends OutPacket {
    
    private String uids;
    
    private int gid;
    
    private int count;

    public InviteGroupMemberPacket(int gid, String uids, int count) {
        super((byte) 0x2B, true);
        
        this.uids = uids;
        this.gid = gid;
        this.count = count;
    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    public void putBody(ByteBuffer buffer) {

        buffer.putInt(gid);
        short len = 4;
        
        buffer.put((byte) count);
        len += 1;
        
        // total is the String's char count, not its encoded byte count; the two agree only when
        // each char encodes to one byte.
        int total = uids.length();
        buffer.putShort((short) total);
        len += 2;
        
        buffer.put(uids.getBytes());
        len += total;

        // For count 2 and uids "12,34", len = 4 + 1 + 2 + 5 = 12.
        setLength(len, buffer);

    }

}

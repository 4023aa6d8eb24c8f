/*
 * Sends a member list as one comma-joined string: a count byte, a two-byte byte length, then the
 * joined bytes. With a null list, putBody writes nothing and skips setLength.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 0x30
 */
public class GroupActionPacket extends OutPacket {

    private int type;

    ArrayList<String> list;

    private String add;

    private String del;

    public GroupActionPacket(int type, ArrayList<String> data) {
        super((byte) 0x30, true);

        list = data;

    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    public void putBody(ByteBuffer buffer) {

        if (list != null) {
            int count = list.size();
            // Items are joined with no trailing comma. An empty item while mem is still empty adds
            // no separator, so ["", "x"] joins to "x" while count stays 2.
            String mem = "";
            for (String item : list) {
                if (mem.equals("")) {
                    mem = item;
                } else {
                    mem += "," + item;
                }
            }
            byte b[] = mem.getBytes();

            // The count is cast to a byte, so sizes above 127 appear negative and 256 wraps to 0.
            buffer.put((byte) count);
            short len = 1;

            buffer.putShort((short) b.length);
            len += 2;

            buffer.put(b);
            len += b.length;

            // For ["a", "bb"], the joined "a,bb" is 4 bytes, so len = 1 + 2 + 4 = 7.
            setLength(len, buffer);
        }
    }

}

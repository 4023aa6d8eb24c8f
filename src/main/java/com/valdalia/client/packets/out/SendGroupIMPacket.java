/*
 * Sends a group message that the setters build up before putBody runs: row id, group id,
 * length-prefixed message, a position section and an optional trailing image name. setMessage must
 * be called first, since a null message fails at getBytes. The group id and row id stay 0 when not
 * set.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

/**
 * 发送群消息
 */
public class SendGroupIMPacket extends OutPacket {

    private int gid;

    private String message;

    private String position;

    private String imgName;

    private String posType;
    private int rowid;

    public SendGroupIMPacket() {
        super((byte) 0x1c, true);
    }

    @Override
    public void putBody(ByteBuffer buffer) {

        buffer.putInt(rowid);
        short len = 4;

        buffer.putInt(gid);
        len += 4;

        byte[] msg = message.getBytes();
        buffer.putShort((short) msg.length);
        len += 2;

        buffer.put(msg);
        len += msg.length;
        // Only a position whose first comma-separated field is "1" writes flag 1 and two ints; any
        // other first field, or no position, writes flag 0. Non-numeric or missing longitude and
        // latitude fields throw from parseInt or from indexing.
        if (position != null) {
            String positions[] = position.split(",");
            if (positions[0].equals("1")) {
                buffer.put((byte) 1);
                len += 1;
                int lon = Integer.parseInt(positions[1]);
                buffer.putInt(lon);
                len += 4;
                int lat = Integer.parseInt(positions[2]);
                buffer.putInt(lat);
                len += 4;
                if (posType != null) {
                    // The type text is appended with no length prefix; "position:gps", for
                    // example, adds 12 bytes.
                    String tmp = "position:" + posType;
                    byte[] type = tmp.getBytes();
                    buffer.put(type);
                    len += type.length;
                }
            } else {
                buffer.put((byte) 0);
                len++;
            }
        } else {
            buffer.put((byte) 0);
            len++;
        }

        if (imgName != null) {
            byte b[] = imgName.getBytes();
            buffer.put(b);
            len += b.length;
        }

        // For message "hi" with no position or image, len = 4 + 4 + 2 + 2 + 1 = 13.
        setLength(len, buffer);
    }

    public void setReceiver(int receiver) {
        this.gid = receiver;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * A null name is ignored, so a name set earlier stays in place.
     */
    public void setImageName(String imgName) {
        if (imgName != null)
            this.imgName = imgName;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setPositionType(String type) {
        this.posType = type;
    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {
        // do nothing

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {
        // do nothing

    }

    public void setRowid(int rowid) {
        this.rowid = rowid;
    }

    public int getRowid() {
        return rowid;
    }
}

/*
 * Sends a direct message that the setters fill in before putBody: row id, receiver,
 * length-prefixed message, a position section and an optional trailing image name. Both
 * setReceiver and setMessage must be called first, because null values fail at getBytes.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

/**
 * 发送即时消息到收件人
 * <p>
 * 可附带位置和图片名
 */
public class SendIMPacket extends OutPacket {

    private int rowid;
    
    private String message;

    private String receiver;

    private String position;

    private String imgName;

    private String posType;

    public SendIMPacket() {
        super((byte) 0x0c, true);
    }
    
    public int getRowId() {
        return rowid;
    }

    public void setRowId(int rowid) {
        this.rowid = rowid;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setImageName(String imgName) {
        // A null name is ignored, so a name set earlier stays in place.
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

    @Override
    public void putBody(ByteBuffer buffer) {

        // A null receiver fails here, before anything is written to the buffer.
        byte[] rec = receiver.getBytes();
        
        buffer.putInt(rowid);
        short len = 4;

        buffer.put(rec);// receiver按16字节计入长度
        // len counts the receiver as 16 whatever number of bytes the put wrote.
        len += 16;

        byte[] msg = message.getBytes();
        
        buffer.putShort((short) msg.length);
        len += 2;

        buffer.put(msg);
        len += msg.length;

        // Only a first field of "1" writes flag 1 with longitude and latitude ints; anything else,
        // or a null position, writes a single 0 byte. Bad numbers throw from parseInt.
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
                    // Appended with no length prefix; "position:gps" adds 12 bytes.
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

        // For message "hi" with no position or image, len = 4 + 16 + 2 + 2 + 1 = 25.
        setLength(len, buffer);
    }
}

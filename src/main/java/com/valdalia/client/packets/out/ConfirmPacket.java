/*
 * Acknowledges one server message by writing its 16-bit sequence number as the entire two-byte
 * body; the value is fixed at construction and can be read back through getServerPacketSequence.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

/**
 * 用于确认收到了服务器端发送的消息
 * <p>
 * 这里的sequnce是指服务器端消息的序列
 */
public class ConfirmPacket extends OutPacket {

    private short serverPacketSequence;

    public ConfirmPacket(short sequencd) {
        super((byte) 0x64, false);
        this.serverPacketSequence = sequencd;
    }

    public short getServerPacketSequence() {
        return serverPacketSequence;
    }

    @Override
    public void putBody(ByteBuffer buffer) {
        // putShort uses the buffer's byte order, which is big-endian unless the caller changed it,
        // and these two bytes match the length 2 declared next.
        buffer.putShort(serverPacketSequence);
        setLength((short) 2, buffer);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {

    }

}

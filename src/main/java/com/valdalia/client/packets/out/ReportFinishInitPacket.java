/*
 * Tells the server that initialisation is done, using an empty body; putBody writes nothing and
 * does not call setLength, and the constructor passes false as its second argument.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

/**
 * 告诉服务端客户端已完成初始化
 * <p>
 * 这是个没有Body的包
 */
public class ReportFinishInitPacket extends OutPacket {

    public ReportFinishInitPacket() {
        super((byte) 0x34, false);

    }

    @Override
    public void putBody(ByteBuffer buffer) {

    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws PacketParseException {

    }

    @Override
    protected void parseHeader(ByteBuffer buffer) throws PacketParseException {

    }

}

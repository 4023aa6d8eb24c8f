/*
 * Base for packets decoded from server bytes. Packet's buffer constructor runs parseHeader, then
 * this constructor runs the subclass's parseBody. It then compares the bytes consumed with the
 * declared body length, so the buffer is left at the next packet.
 */
package com.valdalia.client.packets;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.util.ZuLog;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * 接收数据包，只用于接收服务器发来的数据包
 */
public abstract class InPacket extends Packet {

    public static final int MODE_PASS = 1;

    public static final int MODE_HANDLED = 1;

    //该数据包是否已经经过处理了
    private int pass; 

    public int getPass() {
        return pass;
    }

    public void setPass(int pass) {
        this.pass = pass;
    }

    private short serverHeader;

    public InPacket(byte header){
        super(header,(byte)0x00);
    }	

    /**
     * 接收和解析包数据
     * 解析完数据区后，多余的字节被跳过，读过头时清空缓冲区
     */
    public InPacket(ByteBuffer buf, byte header) throws PacketParseException {
        super(buf);
        this.header = header;		
        try {
            // The remaining byte count before and after parseBody gives how much the body
            // consumed; e.g. with length 10 and parseBody reading 6, the other 4 bytes are
            // skipped.
            int rpos = buf.remaining();							
            parseBody(buf);
            int len = rpos - buf.remaining();
            if (len > length) {
                ZuLog.fileLog("InPacket", "parseBody short c,len,length:" + header +"," + len + "," + length);
                ((Buffer)buf).clear();
            } else if (len < length) {
                byte[] content = new byte[length - len];
                buf.get(content);
                ZuLog.fileLog("InPacket", "parseBody long c,len,length:" + header +"," + len + "," + length);
            }
        }catch (BufferUnderflowException e) {
            e.printStackTrace();
            throw new PacketParseException(e.getMessage());
        } 
    }

    @Override
    protected void parseHeader(ByteBuffer buf) throws PacketParseException {		
        sequence = buf.get();			
        serverHeader = buf.getShort();
        int l = buf.get();
        // The low length byte is made unsigned: 0xC8 reads as -56 and becomes 200; a high byte of
        // 0x01 adds 256, giving 456.
        l = l < 0 ? (l + 256) : l;
        int h = (buf.get() << 8);
        length = h + l;
        ZuLog.v("InPacket", "h,l,c,len:"+h+","+l +"," + header +"," + length);
    }

    public short getServerHeader(){
        return serverHeader;
    }

	/**
	 * 是否需要ack。serverHeader表示
	 */
	public boolean needAck(){
        // True when the top bit of serverHeader is set, e.g. 0x8003.
        return (short)(serverHeader&0x8000) != 0;
	}

}

/*
 * Holds the command, sequence and length common to both directions. Outgoing packets are built
 * from a command and sequence, and incoming ones from a buffer whose header the subclass parses.
 * Two packets count as equal when their command and sequence match.
 */
package com.valdalia.client.packets;

import com.valdalia.client.exception.PacketParseException;

import java.nio.ByteBuffer;

/**
 * 数据包
 */
abstract class Packet {
	
	protected byte header;		
	
	// 为了产生不同的sequence
	protected byte sequence;
	protected int length;

	protected boolean duplicated;

	/**
	 * 生成命令
	 * @param header
	 * @param sequence
	 */
	public Packet(byte header, byte sequence) {
		this.header = header;
		this.sequence = sequence;
	}	

	/**
	 * 从缓冲区解析包头
	 * 
	 * @param buf
	 * @throws PacketParseException
	 */
    protected Packet(ByteBuffer buf) throws PacketParseException {
        // The subclass's parseHeader runs here, before the subclass constructor body and its field
        // initializers.
        parseHeader(buf);
    }	

	/**
	 * 解析包头协议
	 * @param buf
	 * @throws PacketParseException
	 */
	abstract protected void parseHeader(ByteBuffer buf) throws PacketParseException; 

	/**
	 * 解析包数据协议
	 * @param buf
	 * @throws PacketParseException
	 */
	abstract protected void parseBody(ByteBuffer buf) throws PacketParseException;

	public byte getCommand(){
		return header;
	}

    public void setCommand(byte c){
        header = c;
    }

	public byte getSequence(){
		return sequence;
	}
	
    public void setSequence(byte sequence) {
        this.sequence = sequence;
    }

	public int getLength() {
		return length;
	}	

    protected void setLength(short l, ByteBuffer buf){
		if (l >= 0) {
			length = l;
		} else {
			// A negative short is read as unsigned, e.g. -1 becomes 65535. The raw short is
			// written at absolute index 2, which is the length slot putHead writes when the packet
			// starts at position 0.
			length = 0xffff & l;
		}
		buf.putShort(2, l);
    }

	/**
	 * 发送后，接收方可能会重复收到包。此属性方便不同包处理重复包处理逻辑
	 */
	public boolean isDuplicated(){
		return duplicated;
	}

	public void setDuplicated(boolean isDuplicated){
		this.duplicated = isDuplicated;
	}
	
	/**
	 * 两个数据包相等，只要命令和序列号都相同
	 */
	@Override
	public boolean equals(Object other) {
		boolean flag = false;
		if (other instanceof Packet) {
			Packet p = (Packet) other;
			flag = header == p.header
				&& sequence == p.sequence;
		} else {
			// Objects that are not a Packet fall back to Object identity comparison.
			flag = super.equals(other);
		}
		return flag;
	}	
}

/*
 * Base for packets sent to the server. The constructor takes a sequence from a counter shared by
 * all instances. fill writes a 4-byte little-endian head (command, sequence, length) and then the
 * subclass body, and resend bookkeeping lives in the countdown and timeout fields.
 */
package com.valdalia.client.packets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 发送数据包
 */

public abstract class OutPacket extends Packet {

	// 为了产生不同的sequence
	protected static byte seq = 0x00;

	/** 发送后是否需要ACK */
	private boolean needAck;
	
	private int sendCount;
	/** 剩余重发次数 */
	protected int resendCountDown;
	/** 超时时间 */
	private long timeout;


    public OutPacket(byte header, boolean needAck) {
        super(header, getNextSeq());
        this.needAck = needAck;
        sendCount = 1;
        resendCountDown = 1;
    }
	
	/**
	 * 填充包头和数据区
	 */
	public void fill(ByteBuffer buf) {
        // Command 50 is written as just the two bytes 50 and 0x5b, with no head or body.
        if (header != 50) {
            putHead(buf);
            putBody(buf);
        }else {
            buf.put((byte) 50);
            buf.put((byte)0x5b);
        }
	}

	/**
	 * 填充数据区
	 */
	public abstract void putBody(ByteBuffer buf);

	public void setSendCount(int count){
		sendCount = count;
	}

	public int getSendCount(){
		return sendCount;
	}

	/**
	 * 设置该包发送后是否需要等待返回
	 */
	public void setNeedAck(boolean need){
        needAck = need;
	}

	public boolean needAck(){
		return needAck;
	}

	/**
	 * 设置时间参数
	 */
	public final void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	public final long getTimeout(){
		return timeout;
	}

	public final boolean needResend(){
		// Post-decrement returns true once after construction or reset (1 becomes 0) and false
		// after that.
		return resendCountDown-- > 0 ;
	}

	public void reset(){
		resendCountDown = 1;
	}

	/**
	 * 填充包头
	 */
	public void putHead(ByteBuffer buf) {
        buf.order(ByteOrder.LITTLE_ENDIAN);

		buf.put(header);
		buf.put(sequence);
		buf.putShort((short) length);
	}

	protected static byte getNextSeq() {
		// The sequence runs 1 to 127; incrementing past 127 overflows to -128, which is reset to
		// 0.
		if (++seq < 0) {
			seq = 0;
		}
		return seq;
	}	
		
}

/*
 * Represents a local error (broken connection, timeout or network failure) as an incoming packet,
 * so it can travel the same path as packets parsed from the server. It reads no bytes, and
 * toString turns the code into a short Chinese label. An optional OutPacket records which send
 * triggered the error.
 */
package com.valdalia.client.packets;

import com.valdalia.client.exception.PacketParseException;

import java.nio.ByteBuffer;

/**
 * 错误包,虚拟包
 */
public class ErrorPacket extends InPacket {
	
    private static final String TAG = "ErrorPacket";

	/** 连接断了错误 */
	public static final int ERROR_CONNECTION_BROKEN = 0;
	/** 超时错误 */
	public static final int ERROR_TIMEOUT = 1;
	/** 网络错误 */
	public static final int ERROR_NETWORK = 2;	

	/** 与此错误关联的数据包 */
	public OutPacket timeoutPacket;
	/** 错误码 */
	public int errorCode;
	private String errorMessage;

    public ErrorPacket(int errorCode){
        // Uses the one-argument InPacket constructor, so no header is parsed and the sequence is
        // 0.
        super((byte) 120);
		this.errorCode = errorCode;			
		errorMessage = "";
    }
    
    @Override
    protected void parseBody(ByteBuffer buf) throws PacketParseException {
    }

    /**
     * 设置触发超时事件的数据包
     */
    public void setTimeoutPacket(OutPacket packet) {
        timeoutPacket = packet;
    }

    public OutPacket getTimeoutPacket() {
        return timeoutPacket;
    }

	public void setErrorMessage(String error){
		errorMessage = error;
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
		String s = "";
		switch(errorCode){
		case ERROR_CONNECTION_BROKEN:
			s = "连接断了";
			break;
		case ERROR_TIMEOUT:
			s = "连接超时";
			break;
		case ERROR_NETWORK:
			s = "网络错误";
			break;
		// Any code other than 0, 1 or 2 reads as unknown error.
		default:
			s = "未知错误";
			break;
		}
        return s;
    }
}

/*
 * Parses a GPS upload reply whose first byte decides whether an address string follows; getAddress
 * returns that string, or null when none was sent.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

/**
 * GPS上传回应包
 * 
 *
 */
public class UploadGPSReplyPacket extends InPacket {
	private byte requestType;
	private byte addLen;
	private String address;

	/**
	 * 构造函数
	 * 
	 * @param buff
	 *            包的内容
	 * @param version
	 *            包的版本号
	 * @throws PacketParseException
	 */
	public UploadGPSReplyPacket(ByteBuffer buff, byte version)
			throws PacketParseException {
		super(buff, version);
	}

	@Override
	protected void parseBody(ByteBuffer buff) throws PacketParseException {
		// 0x00 不需要返回地址,0x01 返回地址
		requestType = buff.get();
		// Only 0x01 reads an address; any other value leaves address null and ignores the rest of
		// the body.
		switch (requestType) {
		case 0x01:
			// 地址长度
			addLen =buff.get();
			// 地址信息
			int len = Math.min(addLen & 0xFF, buff.remaining());
			byte[] add = new byte[len];
			buff.get(add);
			address = new String(add);
			break;
		}

	}

	public String getAddress(){
		return address;
	}
}

/*
 * Decodes a reminder notice into fields exposed by getters: a type byte, a four-byte message id, a
 * 16-byte source id, a four-byte time, and two texts each preceded by a signed two-byte length.
 * error is never set while parsing, so it stays 0 unless a caller sets it.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

public class RemindMessagePacket extends InPacket {
	private byte noticeType;
	private int error;
	// 内容
	private String text;
	private long time;
	// 消息ID
	private int uuid;
	// 谁发的
	private String source;
	private String pic;

	public RemindMessagePacket(ByteBuffer buf, byte command)
			throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		int len = 0;

		noticeType = buf.get();
		len += 1;
		setUuid(buf.getInt());
		len += 4;
		byte[] owner = new byte[16];
		buf.get(owner);
		// The 16-byte source is not trimmed, so any padding stays in the string.
		setSource(new String(owner));
		len += 16;
		// The time is kept as read, without the seconds-to-milliseconds scaling that the message
		// packets apply.
		setTime(buf.getInt());
		len += 4;
		short textLen = buf.getShort();
		len += 2;
		// Only positive lengths are read. A zero or negative length (top bit set) leaves text null
		// and reads no bytes, and the picture length is then read from the next two bytes.
		if (textLen > 0) {
			byte[] temp = new byte[textLen];
			buf.get(temp);
			len = textLen + 27;
			setText(new String(temp));
		}
		short picLen = buf.getShort();
		len += 2;
		// The same rule applies here: pic stays null when its length is not positive.
		if (picLen > 0) {
			byte[] temp = new byte[picLen];
			buf.get(temp);
			len += picLen;
			setPic(new String(temp));
		}
	}

	public void setNoticeType(byte noticeType) {
		this.noticeType = noticeType;
	}

	public byte getNoticeType() {
		return noticeType;
	}

	public void setError(int error) {
		this.error = error;
	}

	public int getError() {
		return error;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public void setUuid(int uuid) {
		this.uuid = uuid;
	}

	public int getUuid() {
		return uuid;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getPic() {
		return pic;
	}
}

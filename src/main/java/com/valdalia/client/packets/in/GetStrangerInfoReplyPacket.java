/*
 * Decodes a stranger's profile. parseBody reads a status byte and, only for status 1, a 16-byte
 * phone, a share byte, and three length-prefixed strings. The phone is trimmed and stripped of
 * line breaks, and the same string is stored as MD5Phone, so getMd5Phone and getOriginPhone return
 * equal values. Other statuses leave every other field unset.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

public class GetStrangerInfoReplyPacket extends InPacket {
	private byte status;
	private String originPhone;
	private String MD5Phone;
	private String icon;
	private String mood;
	private String nick;
	private byte share;
	
	public GetStrangerInfoReplyPacket(ByteBuffer buf, byte command) throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		status=buf.get();
		if(status==1){
			byte[] bOrig=new byte[16];
			buf.get(bOrig);
			originPhone=new String(bOrig);
			originPhone = originPhone.trim();
			originPhone = originPhone.replaceAll("\\n", "");
			originPhone = originPhone.replaceAll("\\r", "");
			MD5Phone=originPhone;
			share = buf.get();
			// Only the low three bits of share are kept; for example, 0x0E gives 6.
			share=(byte) (share & 7);
			int len=buf.get() & 0xFF;
			// Length bytes are read as unsigned values from 0 to 255; a zero length leaves the field
			// null; icon, mood and nick follow in that order.
			if(len>0){
				byte[] bIcon=new byte[len];
				buf.get(bIcon);
				icon=new String(bIcon);
			}
			int moodLen=buf.get() & 0xFF;
			if(moodLen>0){
				byte[] bMood=new byte[moodLen];
				buf.get(bMood);
				mood=new String(bMood);
			}
			int nickLen=buf.get() & 0xFF;
			if(nickLen>0){
				byte[] bNick=new byte[nickLen];
				buf.get(bNick);
				nick=new String(bNick);
			}
		}
	}

	public byte getStatus() {
		return status;
	}

	public String getIcon() {
		return icon;
	}

	public String getMd5Phone() {
		return MD5Phone;
	}

	public String getOriginPhone() {
		return originPhone;
	}

	public String getMood() {
		return mood;
	}

	public byte getShare() {
		return share;
	}

	public String getNick() {
		return nick;
	}

}

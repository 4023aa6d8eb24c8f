/*
 * Decodes the profile returned for an add-friend request. parseBody reads a status byte, and only
 * for statuses 10, 11, 20, 21 and 23 does it read a record: a 16-byte uid, a share byte, and four
 * length-prefixed strings for icon, mood, nick and phone. Any other status leaves the other fields
 * null or zero. A string whose length byte is zero also stays null.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

public class GetAddFriendReplyPacket extends InPacket {
	private byte status;
	private String uid;
	private String phone;
	private byte share;
	private String icon;
	private String mood;
	private String nick;
	
	public GetAddFriendReplyPacket(ByteBuffer buf, byte command) throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		int len=0;
		status=buf.get();
		len+=1;
		if(status==10||status==11||status==20||status==21||status==23){
			byte[] bOrig=new byte[16];
			buf.get(bOrig);
			len+=16;
			uid=new String(bOrig);
			// Trimming and removing newline and carriage-return characters drops padding bytes
			// below space at either end of the 16-byte field.
			uid = uid.trim();
			uid = uid.replaceAll("\\n", "");
			uid = uid.replaceAll("\\r", "");
			share = buf.get();
			len++;
			// Only the low three bits are kept; for example, 0x2D becomes 5.
			share=(byte) (share & 7);
			int iconlen=buf.get()&0xFF;
			len++;
			// Length bytes are read as unsigned, giving 0 to 255.
			if(iconlen>0){
				byte[] bIcon=new byte[iconlen];
				buf.get(bIcon);
				// 19 is the count read so far (1 status, 16 uid, 1 share, 1 length byte), so this
				// gives the same result as adding iconlen.
				len=19+iconlen;
				icon=new String(bIcon);
			}
			int moodLen=buf.get()&0xFF;
			len++;
			if(moodLen>0){
				byte[] bMood=new byte[moodLen];
				buf.get(bMood);
				len+=moodLen;
				mood=new String(bMood);
			}
			int nickLen=buf.get()&0xFF;
			len++;
			if(nickLen>0){
				byte[] bNick=new byte[nickLen];
				buf.get(bNick);
				len+=nickLen;
				nick=new String(bNick);
			}
			// The phone length is not masked. A byte of 0x80 or higher is negative and skips the
			// phone entirely. A phone longer than 16 bytes is consumed from the buffer but not
			// stored.
			byte phoneLen=buf.get(); 
			len++;
			if(phoneLen>0){
				byte[] bPhone=new byte[phoneLen];
				buf.get(bPhone);
				int phoneEnd=len+phoneLen;
				if(bPhone!=null && bPhone.length<=16){
					phone=new String(bPhone);
				}
			}
			
		}
	}

	public byte getStatus() {
		return status;
	}

	public String getIcon() {
		return icon;
	}

	public String getUid() {
		return uid;
	}

	public String getPhone() {
		return phone;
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

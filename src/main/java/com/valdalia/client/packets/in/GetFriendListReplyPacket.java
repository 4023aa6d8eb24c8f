/*
 * Decodes the friend list. parseBody reads a status byte and, when it is 1, back-to-back friend
 * records until the byte counter reaches the inherited length. Each record is a 16-byte uid, a
 * flags byte, and three strings (nick, icon, feeling), each prefixed by one length byte. Records
 * go into a map keyed by uid, so a repeated uid replaces the earlier entry. For any other status
 * the map is empty, not null.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class GetFriendListReplyPacket extends InPacket {

	private byte status;
	private HashMap<String, FriendDataItem> friends;

	public GetFriendListReplyPacket(ByteBuffer buf, byte command)
			throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		status = buf.get();
		friends = new HashMap<String, FriendDataItem>();
		int len=1;
		if (status == 1) {
			while (length > len) {
				FriendDataItem friend = new FriendDataItem();
				byte[] phone = new byte[16];
				buf.get(phone);
				// The uid is not trimmed, so any padding bytes in the 16-byte field remain as
				// characters in the map key.
				String Uid = new String(phone);
				len += 16;
				friend.setUid(Uid);
				byte share = buf.get();
				len++;
				// Bits 5 to 7 give share and bit 2 gives the online flag. For flags 0xA4, share is
				// 5 and the friend is online.
				friend.setShare((short) ((share >> 5) & 7));
				byte online = (byte) ((share >> 2) & 1);
				friend.setLogged(online==1);
				// Nick, icon and feeling lengths are masked to 0-255.
				short nickLen = (short) (buf.get() & 0xff);
				len++;
				if (nickLen > 0) {
					byte[] nick = new byte[nickLen];
					buf.get(nick);
					len += nickLen;
					String _nick = new String(nick);
					friend.setNickName(_nick);
				}
				short iconLen = buf.get();
				len++;
				// A negative length byte is masked back into 0 to 255, so -56 becomes 200, the
				// same result the nick mask gives.
				if (iconLen < 0) {
					iconLen = (short) (iconLen & 0xff);
				}
				if (iconLen > 0) {
					byte[] icon = new byte[iconLen];
					buf.get(icon);
					len += iconLen;
					String _icon = new String(icon);
					friend.setIcon(_icon);
				}
				short feelLen = buf.get();
				len++;
				if (feelLen < 0) {
					feelLen = (short) (feelLen & 0xff);
				}
				if (feelLen > 0) {
					byte[] feeling = new byte[feelLen];
					buf.get(feeling);
					len += feelLen;
					String _feeling = new String(feeling);
					friend.setFeeling(_feeling);
				}
				friends.put(friend.getUid(), friend);
			}
		}
	}

	public HashMap<String, FriendDataItem> getFriends() {
		return friends;
	}

	public byte getStatus() {
		return status;
	}

}

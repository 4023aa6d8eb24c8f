/*
 * Decodes the login reply. On status 1 it builds a FriendDataItem for the logged-in user from
 * fixed-width phone and uid fields, followed by a length-prefixed nickname, icon, feeling text and
 * auth string. Any status other than 1 clears the client's logging-in flag through ValdaliaClient,
 * and getMe then returns null.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.ValdaliaClient;
import com.valdalia.client.cache.DataItem;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

public class LoginReplyPacket extends InPacket {
	private FriendDataItem me;
	private short status;

	public LoginReplyPacket(ByteBuffer buf, byte command)
			throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		int len = 0;
		status = buf.get();
		len += 1;
		// This runs before the rest is parsed, so the flag is cleared for every non-success
		// status, including 11.
		if (status != 1) {
			ValdaliaClient.setIsLogining(false);
		}
		if (status == 1) {
			me = new FriendDataItem();
			me.setState(DataItem.State_FOREVER);
			me.setCategory(2);

			int verifyStatus = buf.getInt();
			if (verifyStatus == 1) {
				me.setVerifyStatus(true);
			} else {
				me.setVerifyStatus(false);
			}
			len += 4;
			byte[] phone = new byte[12];
			buf.get(phone);
			String num = new String(phone);
			// trim drops padding and blanks at both ends, and the replaceAll calls remove any line
			// breaks left inside the field.
			num = num.trim().replaceAll("\\n", "").replaceAll("\\r", "");
			me.setPhone(num);
			me.setLocalName("我");
			len += 12;
			byte[] uid = new byte[16];
			buf.get(uid);
			String uidNum = new String(uid);
			uidNum = uidNum.trim().replaceAll("\\n", "").replaceAll("\\r", "");
			me.setUid(uidNum);
			len += 16;
			// Nickname and icon lengths are masked to 0–255. The feeling length reaches the same
			// range by masking only when the byte is negative.
			short nickLength = (short) (buf.get() & 0xFF);
			len += 1;
			if (nickLength > 0) {
				byte[] nick = new byte[nickLength];
				buf.get(nick);
				me.setNickName(new String(nick));
				// 34 is the number of bytes consumed before the nickname (1 status + 4 verify + 12
				// phone + 16 uid + 1 length), so len again equals the total read.
				len = nickLength + 34;
			}
			short iconUrlLen = (short) (buf.get() & 0xFF);
			len += 1;
			if (iconUrlLen > 0) {
				byte[] icon = new byte[iconUrlLen];
				buf.get(icon);
				me.setIcon(new String(icon));
				len += iconUrlLen;
			}
			short feelingLen = buf.get();
			len += 1;
			if (feelingLen < 0) {
				feelingLen &= 0xFF;
			}
			if (feelingLen > 0) {
				byte[] feeling = new byte[feelingLen];
				buf.get(feeling);
				me.setFeeling(new String(feeling));
				len += feelingLen;
			}
			short authLen = buf.get();
			len += 1;
			if (authLen > 0) {
				byte[] auth = new byte[authLen];
				buf.get(auth);
				String authStr = new String(auth);
				len += authLen;
				me.setAuthStr(authStr);
			}
			// 记录登录成功
			me.setLogged(true);
		} else if (status == 11) {
			// Status 11 carries two strings, each preceded by an unsigned one-byte length.
			byte[] tmpBytes = new byte[buf.get() & 0xFF];
			buf.get(tmpBytes);
			String refreshUrl = new String(tmpBytes);
			tmpBytes = new byte[buf.get() & 0xFF];
			buf.get(tmpBytes);
			String extraUrl = new String(tmpBytes);
		}
	}

	public short getStatus() {
		return this.status;
	}

	public FriendDataItem getMe() {
		return me;
	}
}

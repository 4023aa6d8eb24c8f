/*
 * Decodes the reply to a group invitation: a status byte and, only on success (0x01), the group id
 * and a per-uid result list. The list arrives as one comma-separated text of alternating uid and
 * numeric code.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class InviteGroupMemberReplyPacket extends InPacket {
	public static final byte REPLY_GROUP_INVITE_SUCCESS = 0x01;
	private byte status;
	private HashMap<String, Integer> results;
	private int groupId;
	private int invitorSuccessCount;

	public static final int GROUP_ADD_SUCCESS = 0x01;
	public static final int GROUP_INVITE_NO_ACTIVE = 0x02;
	public static final int GROUP_INVITE_NO_EXIST = 0x03;
	public static final int GROUP_INVITE_HAD_EXISTED = 0x04;
	public static final int GROUP_INVITE_VERSION_LOW = 0x05;

	public InviteGroupMemberReplyPacket(ByteBuffer buf, byte command)
			throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		status = buf.get();
		// On any other status nothing more is read, so groupId stays 0 and results stays null.
		if (status == REPLY_GROUP_INVITE_SUCCESS) {
			groupId = buf.getInt();
			// The length is read as an unsigned short, so 0x8000 means 32768 bytes.
			int uidLen = buf.getShort() & 0xFFFF;
			byte[] bUids = new byte[uidLen];
			buf.get(bUids);
			String uids = new String(bUids);
			// Items pair up as uid then code, so "a,1,b,4" gives {a=1, b=4}. A trailing unpaired
			// item is ignored, a non-numeric code throws NumberFormatException, and a repeated uid
			// keeps its last code.
			String[] res = uids.split(",");
			results = new HashMap<String, Integer>();
			for (int i = 0; i < res.length - 1; i = i + 2) {
				int st = Integer.valueOf(res[i + 1]);
				results.put(res[i], st);
			}
			// The success count is reset to zero here rather than derived from the results.
			setInvitorSuccessCount(0);
		}
	}

	public byte getStatus() {
		return this.status;
	}

	public HashMap<String, Integer> getResults() {
		return this.results;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getInvitorSuccessCount() {
		return invitorSuccessCount;
	}

	public void setInvitorSuccessCount(int invitorSuccessCount) {
		this.invitorSuccessCount = invitorSuccessCount;
	}
}

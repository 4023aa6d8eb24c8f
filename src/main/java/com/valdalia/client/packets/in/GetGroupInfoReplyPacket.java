/*
 * Decodes group details. parseBody reads a status byte and, on SUCCESS, the group id, a 16-byte
 * creator id, the creation time, a member count byte and a two-byte total, followed by member
 * records laid out like friend-list records. It first resets memberList to null and inGroup to
 * true, so any other status leaves members null with inGroup still true. After the loop, inGroup
 * becomes false when the member bytes read differ from the announced total.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class GetGroupInfoReplyPacket extends InPacket {
	public static final int SUCCESS = 1;
	private byte status;
	private HashMap<String, FriendDataItem> memberList;
	private String createID;
	private int ctime;
	private int groupId;
	
	
	private boolean inGroup;

	public GetGroupInfoReplyPacket(ByteBuffer buf, byte command) throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		memberList = null;
		setInGroup(true);
		status = buf.get();
		int len = 1;
		if (status == SUCCESS) {
			memberList = new HashMap<String, FriendDataItem>();
			groupId = buf.getInt();
			len += 4;
			byte[] creator = new byte[16];
			buf.get(creator);
			len += 16;
			createID = new String(creator);
			ctime = buf.getInt();
			len += 4;
			// The count byte minus one gives the number of records that follow. A byte of 3 yields
			// 2 members, and 0 or 1 yields none.
			int memberCount = buf.get() - 1;
			len += 1;
			int total=buf.getShort();
			len += 2;
			for (int i = 0; i < memberCount; i++) {
				FriendDataItem member = new FriendDataItem();
				byte[] bUid = new byte[16];
				buf.get(bUid);
				len += 16;
				member.setUid(new String(bUid));
				
				byte share = buf.get();
				len++;
				// Share comes from bits 5-7 of the flags byte and the online flag from bit 2, the
				// same layout the friend list uses.
				member.setShare((short) ((share >> 5) & 7));
				
				byte online = (byte) ((share >> 2) & 1);
				member.setLogged(online==1);
				
				// Nick, icon and feeling lengths are masked to 0-255.
				short nickLen = (short) (buf.get() & 0xff);
				len++;
				if (nickLen > 0) {
					byte[] nick = new byte[nickLen];
					buf.get(nick);
					len += nickLen;
					String _nick = new String(nick);
					member.setNickName(_nick);
				}
				short iconLen = buf.get();
				len++;
				if (iconLen < 0) {
					iconLen = (short) (iconLen & 0xff);
				}
				if (iconLen > 0) {
					byte[] icon = new byte[iconLen];
					buf.get(icon);
					len += iconLen;
					String _icon = new String(icon);
					member.setIcon(_icon);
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
					member.setFeeling(_feeling);
				}
				memberList.put(member.getUid(), member);
			}
			
			// parsed member bytes must match the announced total
			int count=len-28;
			if(count!=total){
				setInGroup(false);
			}
		}
	}
	
	public String getCreateID() {
		return createID;
	}

	public void setCreateID(String createID) {
		this.createID = createID;
	}

	public HashMap<String, FriendDataItem> getMembers() {
		return memberList;
	}

	public byte getStatus() {
		return status;
	}
	
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setInGroup(boolean inGroup) {
		this.inGroup = inGroup;
	}

	public boolean isInGroup() {
		return inGroup;
	}

}

/*
 * Decodes a group notification body into a group id, inviter, creator and member list, or, for
 * commands 0x4A and 0x4B, into a list of changed group ids or a map of removed members. parseBody
 * picks the layout first by command and then by the one-byte notice type it reads. It fills the
 * fields that the getters return, and fields a layout does not carry stay null or zero.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class GroupNoticePacket extends InPacket {
	private byte noticeType;
	private int gid;
	private String invitorID;
	private String creatorID;
	private HashMap<String, FriendDataItem> members;
	private HashMap<Integer, String> exits;
	// 需要修改的群ID
	private int[] changedGroupId;
	// 0成功，1非法数据，
	private int error;

	public int[] getChangedGroupId() {
		return changedGroupId;
	}

	public void setChangedGroupId(int[] changedGroupId) {
		this.changedGroupId = changedGroupId;
	}

	public GroupNoticePacket(ByteBuffer buf, byte command)
			throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		int len = 0;
		// Commands other than 0x4A and 0x4B start with a notice type byte and a four-byte group
		// id. Those two commands carry no type byte, so noticeType is assigned 8 or 9 below
		// instead.
		if (getCommand() != 0x4A && getCommand() != 0x4B) {

			setNoticeType(buf.get());
			len++;
			gid = buf.getInt();
			len += 4;
			// Type 4 carries only a 16-byte inviter id after the group id and no member list.
			if (noticeType == 4) {
				byte[] invitor = new byte[16];
				buf.get(invitor);
				len += 16;
				invitorID = new String(invitor);
			}

			// Types 2 and 3 carry a 16-byte inviter and types 1 and 2 a 16-byte creator, in that
			// order, so type 2 reads the inviter before the creator. These fixed fields are not
			// trimmed, so any padding bytes stay in the strings.
			if (noticeType == 1
					|| noticeType == 2
					|| noticeType == 3) {
				if (noticeType == 3
						|| noticeType == 2) {
					byte[] invitor = new byte[16];
					buf.get(invitor);
					len += 16;
					invitorID = new String(invitor);
				}
				if (noticeType == 1
						|| noticeType == 2) {
					byte[] bCreatorUid = new byte[16];
					buf.get(bCreatorUid);
					len += 16;
					creatorID = new String(bCreatorUid);
				}

				// The count byte is signed, so values above 127 come out negative and end in error
				// 1. For types 1 and 2 one is subtracted, so a count of 3 yields 2 member records,
				// while type 3 uses the count as sent.
				int memberCount = buf.get();
				len += 1;
				if (noticeType != 3) {
					memberCount--;
				}
				// When no records remain, error becomes 1, no member bytes are read and members
				// stays null for callers.
				if (memberCount <= 0) {
					setError(1);
				} else {
					if (members == null) {
						members = new HashMap<String, FriendDataItem>();
					}
					// 去除整个包体长度
					buf.getShort();
					len += 2;
					for (int i = 0; i < memberCount; i++) {
						FriendDataItem member = new FriendDataItem();
						byte[] bUid = new byte[16];
						buf.get(bUid);
						len += 16;
						member.setUid(new String(bUid));
						// Bits 5–7 of the flag byte give the share value and bit 2 the online
						// flag, so 0x64 gives share 3 and logged true. Masking with 0x07 also
						// cancels the sign extension of a negative byte.
						byte share = buf.get();
						len += 1;
						member.setShare((short) ((share >> 5) & 0x07));
						byte online = (byte) ((share >> 2) & 0x01);
						member.setLogged(online == 1);
						// Length bytes are treated as unsigned, so 0xC8 means 200 bytes, and a
						// zero length leaves that field unset.
						short nickLen = (short) (buf.get() & 0xFF);
						len += 1;
						if (nickLen > 0) {
							byte[] nick = new byte[nickLen];
							buf.get(nick);
							len += nickLen;
							member.setNickName(new String(nick));
						}
						short iconLen = buf.get();
						len += 1;
						// A negative byte is turned back into the 0–255 range here, the same
						// result as the masked nickname length.
						if (iconLen < 0) {
							iconLen &= 0xFF;
						}
						if (iconLen > 0) {
							byte[] icon = new byte[iconLen];
							buf.get(icon);
							len += iconLen;
							String _icon = new String(icon);
							member.setIcon(_icon);
						}
						short feelLen = buf.get();
						len += 1;
						if (feelLen < 0) {
							feelLen &= 0xFF;
						}
						if (feelLen > 0) {
							byte[] feeling = new byte[feelLen];
							buf.get(feeling);
							len += feelLen;
							member.setFeeling(new String(feeling));
						}
						// Members are keyed by uid, so a repeated uid replaces the earlier record.
						members.put(member.getUid(), member);
					}
				}
			}
		} else {
			// This count is the byte length of the id text for 0x4A but the number of entries for
			// 0x4B.
			short count = buf.getShort();
			len += 2;
			if (getCommand() == 0x4A) { // 需要重新获取群信息
				setNoticeType((byte) 8);
				// The id text is comma separated, and an empty item leaves 0 in its slot, so
				// "12,,34" gives [12, 0, 34]. split drops trailing empty items, and a non-numeric
				// item throws NumberFormatException.
				byte[] gid_str = new byte[count & 0xFFFF];
				buf.get(gid_str);
				String temp = new String(gid_str);
				String[] arrays = temp.split(",");
				changedGroupId = new int[arrays.length];
				for (int i = 0; i < arrays.length; i++) {
					if (arrays[i] != null && !arrays[i].equals("")) {
						changedGroupId[i] = Integer.valueOf(arrays[i]);
					}
				}
			} else { // 把群成员踢出
				setNoticeType((byte) 9);
				// Each entry is a four-byte id, an unsigned two-byte name length and the name
				// bytes. A zero or negative count reads nothing and leaves exits null.
				for (int i = 0; i < count; i++) {
					if (exits == null) {
						exits = new HashMap<Integer, String>();
					}
					int _id = buf.getInt();
					len += 4;
					short _len = buf.getShort();
					len += 2;
					byte[] _name = new byte[_len & 0xFFFF];
					len += _name.length;
					buf.get(_name);
					exits.put(_id, new String(_name));
				}
			}
		}
	}

	public HashMap<String, FriendDataItem> getMembers() {
		return this.members;
	}

	public String getCreator() {
		return this.creatorID;
	}

	public int getGid() {
		return this.gid;
	}

	public void setNoticeType(byte noticeType) {
		this.noticeType = noticeType;
	}

	public byte getNoticeType() {
		return noticeType;
	}

	public String getInvitorID() {
		return invitorID;
	}

	public void setInvitorID(String invitorID) {
		this.invitorID = invitorID;
	}

	public void setError(int error) {
		this.error = error;
	}

	public int getError() {
		return error;
	}
}

/*
 * Decodes a group create or add-member result. parseBody reads a status byte, a four-byte group
 * id, and a two-byte length, followed by that many bytes of comma-separated text. It turns that
 * text into a map from uid to numeric result. If the length is zero or negative, the map stays
 * null. The constructor keeps its own copy of the sub-command for getSubCommand.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class GetCreateGroupPacket extends InPacket {
	public static final int ADD_MEMBER_VERSION_LOW=5;
	public static final int ADD_MEMBER_OK = 1;
	private short status;
	int groupId;
	private HashMap<String, Integer> results;
	private byte subCommand;
	public GetCreateGroupPacket(ByteBuffer buf, byte subCommand) throws PacketParseException {
		super(buf, subCommand);
		this.subCommand=subCommand;
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		int len=0;
		status=buf.get();
		len+=1;
		groupId=buf.getInt();
		len+=4;
		short statlen=buf.getShort();
		len+=2;
		if(statlen>0){
			byte[] stat=new byte[statlen];
			buf.get(stat);
			int statEnd=5+2+statlen;
			String statStr=new String(stat);
			// pairs of "uid,result" separated by commas
			String[] values=statStr.split(",");
			results=new HashMap<String, Integer>();
			for (int idx = 0; idx < values.length; idx+=2) {
				String uid = values[idx];
				String tmp = values[idx+1];
				if(uid!=null){
					results.put(uid, Integer.valueOf(tmp));
				}else{
					continue;
				}
			}
			
		}
		
	}
	public int getGroupId() {
		return groupId;
	}
	public int getStatus() {
		return status;
	}
	public byte getSubCommand(){
		return this.subCommand;
	}
	public HashMap<String, Integer> getResults(){
		return results;
	}
}

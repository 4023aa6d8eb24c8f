/*
 * Reads the body as four-byte ints, as many as length/4, and joins them into a comma-separated
 * string. A length of 12 holding 7, 8 and 9 gives "7,8,9". Leftover bytes beyond a multiple of
 * four are not read, and a length under 4 leaves uids null.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

public class GetMessageStatusChangedPacket extends InPacket  {
	private String uids;
	private byte subCommand;
	
	public GetMessageStatusChangedPacket(ByteBuffer buf, byte subCommand) throws PacketParseException {
		super(buf, subCommand);
		this.subCommand=subCommand;
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		int len=this.length/4;

		if(len>0){
			this.uids="";
			for(int i=0;i<len;i++){
				int uid=buf.getInt();
				this.uids+=String.valueOf(uid);
				if(i!=(len-1)){
					this.uids+=",";
				}
			}
		}
	}
	
	public String getUids(){
		return uids;
	}
	
	public byte getSubCommand(){
		return this.subCommand;
	}

}

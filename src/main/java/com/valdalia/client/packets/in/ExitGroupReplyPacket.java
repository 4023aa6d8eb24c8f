/*
 * Reply to leaving a group. parseBody reads one status byte, then a four-byte group id in the
 * buffer's byte order. The setters let callers replace either value afterwards.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;

import java.nio.ByteBuffer;

public class ExitGroupReplyPacket extends InPacket {
	/**
	 * These name the status values 2 and 1. parseBody stores whatever status byte arrives, without
	 * checking it against them.
	 */
	public static final byte HAVE_EXIT=2;
	public static final byte EXIT_SUCCESS=1;
	private byte status;
	private int groupId;
	public void setStatus(byte status) {
		this.status = status;
	}
	public ExitGroupReplyPacket(ByteBuffer buf, byte command)
			throws PacketParseException {
		super(buf, command);
	}
	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		status=buf.get();
		groupId=buf.getInt();
		
	}
	
	public byte getStatus(){
		return this.status;
	}
	public int getGroupId() {
		return groupId;
	}
	
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

}

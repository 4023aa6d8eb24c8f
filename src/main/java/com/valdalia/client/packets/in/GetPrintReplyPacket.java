/*
 * Decodes a friend's position track. parseBody reads a status byte and, when it is 1, a 16-byte
 * phone and an error byte. With error 0, 12-byte points follow until the byte counter reaches the
 * inherited length. The PrintResponsion is created before the status check, so it is not null when
 * the status is not 1.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.beans.Position;
import com.valdalia.client.beans.PrintResponsion;
import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.util.FuncUtils;

import java.nio.ByteBuffer;

public class GetPrintReplyPacket extends InPacket {
	private byte status;
	private PrintResponsion prints;
	
	public GetPrintReplyPacket(ByteBuffer buf, byte command) throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		int len=0;
		status=buf.get();
		len++;
		prints=new PrintResponsion();
		if(status==1){
			byte[] phone=new byte[16];
			buf.get(phone);
			len+=16;
			prints.setPhone(new String(phone));
			byte err=buf.get();
			len++;
			prints.setError(err);
			if(err==0){
				// Each point is longitude and latitude in millionths of a degree, then a four-byte
				// time converted by FuncUtils.byteToInt2 and scaled by 1000 to milliseconds.
				while (length > len) {
					Position pos = new Position();
					int lng = buf.getInt();
					pos.setLon(((float) (lng / 1000000.0)));
					len += 4;
					int lat = buf.getInt();
					pos.setLat(((float) (lat / 1000000.0)));
					len += 4;
					byte[] bTime = new byte[4];
					buf.get(bTime);
					len += 4;
					long time = FuncUtils.byteToInt2(bTime) * 1000L;
					pos.setTime(time);
					prints.add(pos);
				}
			}
		}		
	}

	public PrintResponsion getPrintResponse() {
		return prints;
	}

	public byte getStatus() {
		return status;
	}

}

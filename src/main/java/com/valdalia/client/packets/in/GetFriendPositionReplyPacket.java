/*
 * Decodes friend positions. parseBody reads a status byte and, when it is 1, records until the
 * byte counter reaches the inherited length. Each record is a 16-byte phone and an error byte.
 * Only error 0 is followed by a position block, so other records carry no position. The list is
 * created before the status check, so it is empty rather than null for other statuses.
 */
package com.valdalia.client.packets.in;

import com.valdalia.client.beans.Position;
import com.valdalia.client.beans.PositionResponsion;
import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.util.FuncUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class GetFriendPositionReplyPacket extends InPacket {
	private byte status;
	private ArrayList<PositionResponsion> positionsResponse;
	public GetFriendPositionReplyPacket(ByteBuffer buf, byte command)
			throws PacketParseException {
		super(buf, command);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
		int len = 0;
		status = buf.get();
		len++;
		positionsResponse=new ArrayList<PositionResponsion>();
		if (status == 1) {
			while (length > len) {
				PositionResponsion pr = new PositionResponsion();
				byte[] phone = new byte[16];
				buf.get(phone);
				len += 16;
				pr.setPhone(new String(phone));
				byte err = buf.get();
				len++;
				pr.setError(err);
				if (err == 0) {
					Position pos = new Position();
					int lng = buf.getInt();
					// Coordinates arrive as millionths of a degree; for example, 116397000 gives
					// 116.397.
					pos.setLon(((float) (lng / 1000000.0)));
					len += 4;
					int lat = buf.getInt();
					pos.setLat(((float) (lat / 1000000.0)));
					len += 4;
					short accuracy = buf.getShort();
					pos.setAccuracy(accuracy);
					len += 2;
					// The address length is masked to 0-255. A position block after the error byte
					// takes 15 bytes plus this length.
					short addLen = buf.get();
					len++;
					if (addLen < 0) {
						addLen = (short) (addLen & 0xff);
					}
					if (addLen > 0) {
						byte[] address = new byte[addLen];
						buf.get(address);
						len += addLen;
						String add = new String(address);
						if (add != null) {
							// Every occurrence of "Array" is removed from the address text before
							// it is stored.
							add = add.replaceAll("Array", "");
						}
						pos.setAddress(add);
					}

					byte[] bTime = new byte[4];/* timestamp in seconds */
					buf.get(bTime);
					len += 4;
					// The four bytes are converted by FuncUtils.byteToInt2, and multiplying by
					// 1000 turns the result into milliseconds.
					long time = FuncUtils.byteToInt2(bTime) * 1000L;
					pos.setTime(time);

					pr.setPosition(pos);
				}
				positionsResponse.add(pr);
			}
		}
	}

	public ArrayList<PositionResponsion> getFriendPositionResponse() {
		return positionsResponse;
	}

	public byte getStatus() {
		return status;
	}

}

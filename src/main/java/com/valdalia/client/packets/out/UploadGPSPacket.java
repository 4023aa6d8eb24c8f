/*
 * Builds an outgoing location packet with a fixed 11-byte body: request type, longitude, latitude
 * and accuracy, set through the setters before putBody runs.
 */
package com.valdalia.client.packets.out;

import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.OutPacket;

import java.nio.ByteBuffer;

public class UploadGPSPacket extends OutPacket {

	/**
	 * These are the byte values that setReuqestType accepts for requestType, which is written as
	 * the first body byte.
	 */
	public static final byte UPLOAD_ONLY = 0;
	public static final byte GEOCODING_AND_RETURN = 1;
	public static final byte CORRECT_ONLY = 2;
	public static final byte CORRECT_AND_RETURN = 3;

	private byte requestType;
	private int longitudeE6;
	private int latitudeE6;
	private short accuracy;

	public UploadGPSPacket() {
		super((byte) 119, true);
	}
	
	public void setReuqestType(byte type) {
		requestType = type;
	}

	public void setLongitude(int longitudeE6) {
		this.longitudeE6 = longitudeE6;
	}

	public void setLatitude(int latitudeE6) {
		this.latitudeE6 = latitudeE6;
	}

	public void setAccuracy(short accuracy) {
		this.accuracy = accuracy;
	}

	@Override
	public void putBody(ByteBuffer buf) {
		// The order and widths here define the wire layout: 1 byte of type, two 4-byte ints, then
		// a 2-byte short. That sums to 11.
		buf.put(requestType);
		short len = 1;
		buf.putInt(longitudeE6);
		len += 4;
		buf.putInt(latitudeE6);
		len += 4;
		buf.putShort(accuracy);
		len += 2;
		// The length is always 11, because every field is written even if its setter was never
		// called; unset fields are sent as zero.
		setLength(len, buf);
	}

	@Override
	protected void parseBody(ByteBuffer buf) throws PacketParseException {
	}

	@Override
	protected void parseHeader(ByteBuffer buf) throws PacketParseException {
	}

}

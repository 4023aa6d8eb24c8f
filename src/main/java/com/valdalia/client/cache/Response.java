/*
 * Stores the status code and the whole body bytes, so the body can be read as a UTF-8 string or a
 * stream as often as needed. It can also cross a Parcel, writing the status and then the body.
 */
package com.valdalia.client.cache;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * An HTTP reply read whole in the worker thread, so the main looper callback can use it.
 */
public class Response implements Parcelable {
	private int statusCode;
	private byte[] body;

	public Response(int statusCode, byte[] body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public String getString() throws ResponseException {
		// A null body throws ResponseException with the status code instead of returning null.
		if (body == null)
			throw new ResponseException("empty response, status " + statusCode);
		try {
			// UTF-8 is a charset every Java platform must support, so the catch below only
			// satisfies the checked signature.
			return new String(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ResponseException(e.getMessage());
		}
	}

	public InputStream toStream() throws ResponseException {
		if (body == null)
			throw new ResponseException("empty response, status " + statusCode);
		// Each call returns a new stream over the same bytes, so the body can be read more than
		// once.
		return new ByteArrayInputStream(body);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(statusCode);
		out.writeByteArray(body);
	}

	public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
		public Response createFromParcel(Parcel in) {
			// The fields are read in the order writeToParcel wrote them, status first; a null body
			// round-trips as null.
			return new Response(in.readInt(), in.createByteArray());
		}

		public Response[] newArray(int size) {
			return new Response[size];
		}
	};
}

/*
 * Parses an XML body of recommended friends into a list of RecommendFriend objects. parseBody
 * copies the body bytes and hands them to RecemmendPull, which walks the document with a pull
 * parser. Each memb tag carrying a type attribute starts a new entry, and the tags after it fill
 * in that entry's fields. The accessors read the resulting list, which stays null when no entry
 * was parsed.
 */
package com.valdalia.client.packets.in;

import android.util.Xml;

import com.valdalia.client.beans.RecommendFriend;
import com.valdalia.client.exception.PacketParseException;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.util.ZuLog;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RemmendFriendSend extends InPacket {
	private ArrayList<RecommendFriend> recommends;
	private Object memd;
	
	/**
	 * Returns 0 instead of failing when no entry has been parsed and the list is still null.
	 */
	public int getRecommendSize()
	{
		return recommends == null?0:recommends.size();
	}
	
	public RemmendFriendSend(ByteBuffer buff, byte version)
			throws PacketParseException {
		super(buff, version);
	}

	@Override
	protected void parseBody(ByteBuffer buff) throws PacketParseException {
		// Reads only when length is positive, and the copy is capped at the bytes left in buff, so
		// a length of 50 with 30 remaining reads 30 bytes.
		if (length > 0) {
			byte buf[] = new byte[Math.min(length, buff.remaining())];
			buff.get(buf);
			RecemmendPull(buf);
		}
	}

	public void RecemmendPull(byte[] buf) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			// Decodes the bytes with the platform default charset.
			String xmlString = new String(buf);
			parser.setInput(new StringReader(xmlString));
			int eventType = parser.getEventType();
			boolean parsered = false;
			RecommendFriend curFriend = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// An entry is created only when memb has a type attribute; without one, the
					// following tags write into the previous entry, or into nothing if none exists
					// yet.
					if ("memb".equals(parser.getName())) {
						int count = parser.getAttributeCount();
						for (int i = 0; i < count; i++) {
							String name = parser.getAttributeName(i);
							if ("type".equals(name)) {
								String value = parser.getAttributeValue(i);
								int int_type = 0;
								if (value != null) {
									// A non-numeric type value throws NumberFormatException, which
									// the catch blocks below do not handle.
									int_type = Integer.valueOf(value);
								}
								parsered = true;
								curFriend = new RecommendFriend();
								curFriend.setType(int_type);
							}
						}
					}
					else if("friend".equals(parser.getName())){
						parsered = false;
						int count = parser.getAttributeCount();
						for (int i = 0; i < count; i++) {
							String name = parser.getAttributeName(i);
							if ("str".equals(name)) {
								String value = parser.getAttributeValue(i);
								if(curFriend != null){
									curFriend.setExtraData(value);
								}
							}
						}
					}
					else if("mood".equals(parser.getName())){
						parsered = false;
						int count = parser.getAttributeCount();
						for (int i = 0; i < count; i++) {
							String name = parser.getAttributeName(i);
							if ("value".equals(name)) {
								String value = parser.getAttributeValue(i);
								if(curFriend != null)
									curFriend.setMood(value);
							}
						}
					}
					else if("nickname".equals(parser.getName())){
						parsered = false;
						int count = parser.getAttributeCount();
						for (int i = 0; i < count; i++) {
							String name = parser.getAttributeName(i);
							if ("value".equals(name)) {
								String value = parser.getAttributeValue(i);
								if(curFriend != null){
									curFriend.setNickname(value);
								}
							}
						}
					}
					else if("position".equals(parser.getName())){
						parsered = false;
						int count = parser.getAttributeCount();
						// A coordinate that is absent stays empty, so lat="30.5" alone yields the
						// position "30.5,".
						String lat = "";
						String lng = "";
						for (int i = 0; i < count; i++) {
							String name = parser.getAttributeName(i);
							if ("lat".equals(name)) {
								String value = parser.getAttributeValue(i);
								lat = value;
							}
							else if ("lng".equals(name)) {
								String value = parser.getAttributeValue(i);
								lng = value;
							}
						}
						if(curFriend != null){
							curFriend.setPos(lat+","+lng);
						}
					}				
					else if("icon".equals(parser.getName())){
						parsered = false;
						int count = parser.getAttributeCount();
						for (int i = 0; i < count; i++) {
							String name = parser.getAttributeName(i);
							if ("url".equals(name)) {
								String value = parser.getAttributeValue(i);
								if(value != null&&curFriend != null){
									curFriend.setIcon(value);
								}
							}
						}
					}	
					else if("uid".equals(parser.getName())){
						parsered = false;
						int count = parser.getAttributeCount();
						for (int i = 0; i < count; i++) {
							String name = parser.getAttributeName(i);
							if ("value".equals(name)) {
								String value = parser.getAttributeValue(i);
								if(value != null&&curFriend != null)
									curFriend.setUid(value);
							}
						}
					}								
					break;
				case XmlPullParser.END_TAG:
					;
					break;
				case XmlPullParser.TEXT:
					break;
				}
				// The entry is added as soon as its memb tag is seen, and child tags seen
				// afterward update the same object already in the list; clearing parsered keeps it
				// from being added again on later events.
				if (curFriend != null) {
					if (recommends == null) {
						recommends = new ArrayList<RecommendFriend>();

					}
					if(parsered){
						recommends.add(curFriend);
						parsered = false;
						ZuLog.d("RFS", "add recommend");
					}
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}
	public RecommendFriend getFriend()
	{
		// Returns the first entry, or null when the list is missing or empty.
		return (recommends == null || recommends.isEmpty()) ? null : recommends.get(0);
	}
	public ArrayList<RecommendFriend> getRemmendFriendList()
	{
		return recommends;
	}
	
}

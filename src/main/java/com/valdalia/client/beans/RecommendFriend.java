/*
 * A mutable holder filled through setters for one pushed recommendation. Every field is stored as
 * given, with no parsing or validation.
 */
package com.valdalia.client.beans;

/**
 * A friend recommendation pushed by the server; pos is "lat,lng".
 */
public class RecommendFriend {
	private int type;
	private String extraData;
	private String mood;
	private String nickname;
	/**
	 * The position stays one string; splitting it into latitude and longitude is left to the
	 * reader.
	 */
	private String pos;
	private String icon;
	private String uid;

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public String getExtraData() {
		return extraData;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public String getMood() {
		return mood;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getNickname() {
		return nickname;
	}

	public void setPos(String pos) {
		this.pos = pos;
	}

	public String getPos() {
		return pos;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return icon;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}
}

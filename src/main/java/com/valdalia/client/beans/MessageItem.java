/*
 * A mutable holder for one mail row, filled field by field through setters. Read status, receive
 * status and category are kept as ints exactly as given, with no checks or defaults beyond Java's
 * zero and null. Only some fields have getters; the rest are set and carried.
 */
package com.valdalia.client.beans;

/**
 * One t_mail row.
 */
public class MessageItem {
	private int category;
	private int readStatus;
	private String message;
	private int receiveStatus;
	/**
	 * The time is stored and returned as the same long, with no unit conversion here.
	 */
	private long time;
	private int rowId;
	private int uuid;
	private String receiver;
	private String sender;
	private String memo;
	private String position;
	private String icon;

	public void setCategory(int category) {
		this.category = category;
	}

	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setReceiveStatus(int receiveStatus) {
		this.receiveStatus = receiveStatus;
	}

	public int getReceiveStatus() {
		return receiveStatus;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public void setUUid(int uuid) {
		this.uuid = uuid;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSender() {
		return sender;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getMemo() {
		return memo;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getPosition() {
		return position;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return icon;
	}
}

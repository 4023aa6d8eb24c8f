/*
 * Data record for a group message: sender uid, the group id Gid, time, send and read status,
 * category, body, and optional position and image fields. Its only behavior is the defaults and a
 * getter that turns a null body into "".
 */
package com.valdalia.client.beans;

public class DBGroupMessage {
	/**
	 * Category codes 1 to 4 for the category field.
	 */
	public static final int category_friendMsg = 1;
	public static final int category_SysMsg = 2;
	public static final int category_requestOpen = 3;
	public static final int category_requestOpen_feedback = 4;

	/**
	 * Send status codes; a new message starts at status_waitforsending (-1).
	 */
	public static final int status_sended = 0;
	public static final int status_received = 2;
	public static final int status_waitforsending = -1;

	/**
	 * Read status codes for readStatus. status_unreaded shares the value 0 with status_sended,
	 * which belongs to a different field.
	 */
	public static final int status_unreaded = 0;
	public static final int status_readed = 1;
	public static final int status_read = 3;

	/**
	 * Message type codes 1 to 5, numbered separately from the category codes.
	 */
	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_SYSTEM_NOTICE = 2;
	public static final int TYPE_ASK_FOR_NUMBER = 3;
	public static final int TYPE_AGREE_ASK_FOR_NUMBER = 4;
	public static final int TYPE_DISAGREE_ASK_FOR_NUMBER = 5;

	private int id;
	private String senderUid;
	/**
	 * The group id, read through getReceiverUid and written through setReceiver.
	 */
	private String Gid;
	private long createTime;
	private int sendStatus = status_waitforsending;
	/**
	 * 0 is status_unreaded, so a new message counts as unread.
	 */
	private int readStatus = 0;
	private int category;
	private String msgbody;
	private long uuid;

	private String posType;
	private String xy;
	private String imageUrl;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSenderUid() {
		return senderUid;
	}

	public void setSenderUid(String senderUid) {
		this.senderUid = senderUid;
	}

	public String getReceiverUid() {
		return Gid;
	}

	public void setReceiver(String Gid) {
		this.Gid = Gid;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getPosType() {
		return this.posType;
	}

	public void setPosType(String posType) {
		this.posType = posType;
	}

	public String getXy() {
		return xy;
	}

	public void setXy(String xy) {
		this.xy = xy;
	}

	/**
	 * Returns "" instead of null when no body has been set.
	 */
	public String getMsgbody() {
		return msgbody == null ? "" : msgbody;
	}

	public void setMsgbody(String msgbody) {
		this.msgbody = msgbody;
	}

	public int getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(int sendStatus) {
		this.sendStatus = sendStatus;
	}

	public long getUuid() {
		return uuid;
	}

	public void setUuid(long uuid) {
		this.uuid = uuid;
	}

}

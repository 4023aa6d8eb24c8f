/*
 * Data record for a one-to-one message: sender and receiver uids, time, send and read status,
 * category, body, optional position and image fields, a notify flag and a memo. createMessage
 * builds a record stamped with the current time and a zero uuid.
 */
package com.valdalia.client.beans;

public class DBMessage {

	/**
	 * category_requestOpen and category_GroupMsg are both 3, so a stored 3 cannot tell them apart.
	 * category_requestOpen_feedback is 5 here but 4 in DBGroupMessage.
	 */
	public static final int category_Recommend = 8;
	public static final int category_friendMsg = 1;
	public static final int category_SysMsg = 2;
	public static final int category_requestOpen = 3;
	public static final int category_requestOpen_feedback = 5;
	public static final int category_GroupMsg = 3;

	public static final int status_sended = 0;
	public static final int status_received = 2;
	public static final int status_waitforsending = -1;

	public static final int status_unreaded = 0;
	public static final int status_readed = 1;
	public static final int status_read = 3;

	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_SYSTEM_NOTICE = 2;
	public static final int TYPE_ASK_FOR_NUMBER = 3;
	public static final int TYPE_AGREE_ASK_FOR_NUMBER = 4;
	public static final int TYPE_DISAGREE_ASK_FOR_NUMBER = 5;

	private int id;
	private String senderUid;
	private String receiverUid;
	private long createTime;
	/**
	 * A new message starts at status_waitforsending (-1) with read status 0, status_unreaded.
	 */
	private int sendStatus = status_waitforsending;
	private int readStatus = 0;
	private int category;
	private String msgbody;
	private long uuid;

	private String posType;
	private String xy;
	private String imageUrl;
	/**
	 * Defaults to true; only an explicit setNotify(false) turns it off.
	 */
	private boolean notify = true;
	private String memo;
	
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
		return receiverUid;
	}
	public void setReceiverUid(String receiverUid) {
		this.receiverUid = receiverUid;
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
	public boolean getNotify() {
		return notify;
	}
	public void setNotify(boolean notify) {
		this.notify = notify;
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

	public void setMemo(String str){
		memo = str;
	}
	
	public String getMemo(){
		return memo;
	}

	/**
	 * Sets the current time in milliseconds and uuid 0. receiverUid, category and both statuses
	 * keep their defaults, so the caller must set them. For example, createMessage("u1", "hi",
	 * null) gives sender "u1", body "hi" and sendStatus -1.
	 */
	public static DBMessage createMessage(String responseID,String msg,String xy){
		DBMessage dbm = new DBMessage();
		dbm.setUuid(0l);
		dbm.setCreateTime(System.currentTimeMillis());
		dbm.setSenderUid(responseID);
		dbm.setMsgbody(msg);
		dbm.setXy(xy);
		
		return dbm;
	}
	
}

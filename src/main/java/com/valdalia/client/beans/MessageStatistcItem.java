/*
 * Plain holder of message statistics: an unread count, a friend phone, the body and time of the
 * newest message, read and receive statuses, a category and a row id, each with its own getter and
 * setter and no further logic.
 */
package com.valdalia.client.beans;

public class MessageStatistcItem {
	
	/**
	 * uuid is a long while rowid is an int, and the accessors keep those widths.
	 */
	private long uuid;
	
	private int unreadCount;
	
	private String friendPhone;
	
	private String newlyMsgBody;
  
	private long newlyTime;
	
	/**
	 * readStatus and receiveStatus are raw ints; this class neither defines nor checks their
	 * values.
	 */
	private int readStatus;
	
	private int receiveStatus;
	
	private int category;
	
	private int rowid;
	
	public int getRowId(){
		return rowid;
	}
	
	public void setRowId(int rid){
		this.rowid = rid;
	}
	
	public long getUUid() {
		return uuid;
	}
	
	public void setUUid(long uid) {
		this.uuid = uid;
	}
	
	public int getUnreadCount() {
		return unreadCount;
	}
	
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	
	public String getFriendPhone() {
		return friendPhone;
	}
	
	public void setFriendPhone(String friendPhone) {
		this.friendPhone = friendPhone;
	}
	
	public String getNewlyMsgBody() {
		return newlyMsgBody;
	}
	
	public void setNewlyMsgBody(String newlyMsgBody) {
		this.newlyMsgBody = newlyMsgBody;
	}
	
	public long getNewlyTime() {
		return newlyTime;
	}
	
	public void setNewlyTime(long newlyTime) {
		this.newlyTime = newlyTime;
	}
	
	public void setReadStatus(int status){
		this.readStatus = status;
	}
	
	public int getReadStatus(){
		return readStatus;
	}

	public void setReceiveStatus(int status){
		this.receiveStatus = status;
	}
	
	public int getReceiveStatus(){
		return receiveStatus;
	}
	
	public void setCategory(int category){
		this.category = category;
	}
	
	public int getCategory(){
		return category;
	}
}

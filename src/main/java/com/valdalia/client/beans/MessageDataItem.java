/*
 * Cache data item that pairs a uid and a category with an unread count and the MessageItem to show
 * for it; it has only getters and setters.
 */
package com.valdalia.client.beans;

import com.valdalia.client.cache.DataItem;

public class MessageDataItem extends DataItem {
	
	private int unreadCount;
	private int category;
	private String uid;
	private MessageItem showItem;
	
	public void setCategory(int category){
		this.category = category;
	}
	
	public int getCategory(){
		return this.category;
	}
	
	public void setShowItem(MessageItem item){
		this.showItem = item;
	}
	
	public MessageItem getShowItem(){
		return this.showItem;
	}
	
	
	public int getUnreadCount() {
		return unreadCount;
	}
	
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	
	
	public String getUid() {
		return uid;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}
	
}

/*
 * Holds one notification about a friend: the friend's phone and one of three type codes (new
 * message, open request, open refused). equal treats two notifications as the same when both the
 * phone and the type match.
 */
package com.valdalia.client.beans;

public class ValdaliaNotification {
	public static final int NOTIFICATION_NEW_MESSAGE=1;
	public static final int NOTIFICATION_REQUEST_OPEN=2;
	public static final int NOTIFICATION_REFUSE_OPEN=3;
	private String friendPhone;
	private int type;
	public ValdaliaNotification(int status, String friendPhone, int type){
		this.friendPhone=friendPhone;
		this.type=type;
	}
	public String getFriendPhone() {
		return friendPhone;
	}
	public int getType() {
		return type;
	}
	public boolean equal(ValdaliaNotification t){
		if(t==null) return false;
		return t.friendPhone.equals(this.friendPhone) && t.type==this.type;
	}

}

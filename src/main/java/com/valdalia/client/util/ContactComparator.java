/*
 * Orders contact keys by the FriendDataItem that the app finds for each key.
 */
package com.valdalia.client.util;

import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.cache.FriendDataItem;

import java.util.Comparator;

public class ContactComparator implements Comparator<String>{
	
	private ValdaliaApp app;
	
	public ContactComparator(ValdaliaApp app) {
		this.app=app;
	}

	public int compare(String object1, String object2) {
		FriendDataItem o1 = app.getFriendDataItem(object1);
		FriendDataItem o2 = app.getFriendDataItem(object2);
		// If both items are found, their own order applies. Otherwise unfound keys sort last: only
		// o1 missing gives 1-0=1, and both missing gives 0.
		return (o1!=null && o2!=null) ? o1.compareTo(o2) : (o1==null ? 1 : 0) - (o2==null ? 1 : 0);
	}
	
}

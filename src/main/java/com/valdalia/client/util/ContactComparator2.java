/*
 * Orders FriendDataItem objects by their own compareTo, passing its result through unchanged.
 */
package com.valdalia.client.util;

import com.valdalia.client.cache.FriendDataItem;

import java.util.Comparator;

public class ContactComparator2 implements Comparator<FriendDataItem> {

	@Override
	public int compare(FriendDataItem object1, FriendDataItem object2) {
        return object1.compareTo(object2);
	}
	
}

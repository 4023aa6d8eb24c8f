/*
 * Keeps a static, shared list of per-person rows for the map, each row a HashMap under the key
 * constants below: uid, phone, name, sharing flags, feeling, an on-map flag, an icon Bitmap, a
 * SHOW category and, for ordinary friends, a search KEY. init must run before any builder, because
 * every row reads the app context for its icon and the friendsNotOnMap string. createFriendsOnMap
 * rebuilds the list from friend data items, adds the user's own row and keeps the secretary row in
 * slot 0. updateFriendOnMap swaps a single friend's row. getFriendsOnMap serves the list,
 * rebuilding it when it is short, and createContactMaps filters it by a search string.
 */
package com.valdalia.client.beans;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.valdalia.client.Valdalia;
import com.valdalia.client.activity.R;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.cache.DataItem;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.util.ZuLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Maps {
	
	/**
	 * Row keys used by every builder and reader here; some stored strings differ from the constant
	 * names (ONMAP is stored as "check", OPENTOIT as "opentoshe"), so rows must be read through
	 * these constants.
	 */
	public static String UID = "uid";
	public static String PHONE = "phone";
	public static String ICON = "icon";
	public static String NAME = "name";
	public static String OPENTOME = "opentome";
	public static String NOTOPENTOME = "notopentome";
	public static String OPENTOIT = "opentoshe";
	public static String FEELING = "feeling";
	public static String ONMAP = "check";
	public static String SHOW = "show";
	public static String KEY = "key";
	
	//标识
	public final static byte category_CONTACT = 1;
	/**
	 * category_CONTACT and category_MYSELF are matched against a friend item's getCategory in
	 * createFriendsOnMap; category_MYSELF, category_SECRERATY and category_NORMAL are written
	 * under SHOW to mark a row as self, secretary or ordinary friend.
	 */
	public final static byte category_MYSELF = 2;
	public final static byte category_SECRERATY = 1;
	public final static byte category_MAP = 2;
	public final static byte category_NORMAL = 3;
	
	/**
	 * Hidden uids held as one string and tested with String.contains, so a row's ONMAP is false
	 * when its uid occurs anywhere in this text; set by init and reset by clear.
	 */
	private static String friendsNotOnMap;
	/**
	 * The own and secretary rows are kept in their own fields, reused and overwritten in place, so
	 * createContactMaps can put them first.
	 */
	private static HashMap<String, Object> infoOnMapOfMe = null;
	private static HashMap<String, Object> infoOfSecretary = null;//秘书
	private static ArrayList<HashMap<String, Object>> friendsOnMap = null;//好友
	
	
	/**
	 * Set by init; used to load icons and to fetch the user, the secretary and the friend list.
	 */
	private static ValdaliaApp app;
	
	/**
	 * 设置自己在地图上的信息
	 * @param user
	 */
	public static void updateInfoOfMe(FriendDataItem user){
		if (infoOnMapOfMe == null)
			infoOnMapOfMe = new HashMap<String, Object>();

			if (user != null){
				// Forces the passed item's share level to 3 before the flags are read, so the own
				// row always has OPENTOME and OPENTOIT true and NOTOPENTOME false.
				user.setShare(3);
				infoOnMapOfMe.put(UID, user.getUid());
				infoOnMapOfMe.put(PHONE, user.getPhone());
				infoOnMapOfMe.put(NAME, user.getDisplayName("未知好友"));
				// Share 2 or 3 means open to me, 1 or 3 open to the other side; e.g. share 1 gives
				// OPENTOME false, NOTOPENTOME true, OPENTOIT true.
				infoOnMapOfMe.put(OPENTOME, (user.getShare() == 2 || user.getShare() == 3) ? true : false);
				infoOnMapOfMe.put(NOTOPENTOME, (user.getShare() == 2 || user.getShare() == 3) ? false : true);
				infoOnMapOfMe.put(OPENTOIT, (user.getShare() == 1 || user.getShare() == 3) ? true : false);
				infoOnMapOfMe.put(FEELING, user.getFeeling());
				infoOnMapOfMe.put(ONMAP, true);
				// The icon is looked up by the item's icon name, with a drawable resource as
				// fallback, and cast to BitmapDrawable to store its Bitmap.
				Bitmap icon = ((BitmapDrawable)FileUtil.getIcon(app.getApplicationContext(), user.getIcon(), R.drawable.vakeer)).
						getBitmap();
				infoOnMapOfMe.put(ICON, icon);
				infoOnMapOfMe.put(SHOW, category_MYSELF);
			}
	}
	
	/**
	 * 设置秘书在地图上的信息, 并放在好友列表的首位
	 * @param fi
	 */
	public static void updateInfoOfSecretary(FriendDataItem fi){
		// Requires a non-null fi and an existing friendsOnMap, because the row is written straight
		// into the list; unlike the own row, ONMAP here follows friendsNotOnMap.
		if (infoOfSecretary == null)
			infoOfSecretary = new HashMap<String, Object>();
				infoOfSecretary.put(UID, fi.getUid());
				infoOfSecretary.put(PHONE, fi.getPhone());
				infoOfSecretary.put(NAME, fi.getDisplayName("未知好友"));
				infoOfSecretary.put(OPENTOME, (fi.getShare() == 2 || fi.getShare() == 3) ? true : false);
				infoOfSecretary.put(NOTOPENTOME, (fi.getShare() == 2 || fi.getShare() == 3) ? false : true);
				infoOfSecretary.put(OPENTOIT, (fi.getShare() == 1 || fi.getShare() == 3) ? true : false);
				infoOfSecretary.put(FEELING, fi.getFeeling());
				infoOfSecretary.put(ONMAP, !friendsNotOnMap.contains(fi.getUid()));
				Bitmap icon = ((BitmapDrawable)FileUtil.getIcon(app.getApplicationContext(), fi.getIcon(), R.drawable.xiaomishu)).
						getBitmap();
				infoOfSecretary.put(ICON, icon);
				infoOfSecretary.put(SHOW, category_SECRERATY);
				// Puts the secretary in slot 0, replacing whatever row is there, so repeated
				// updates keep a single secretary row at the head.
				if (friendsOnMap.size() == 0)
					friendsOnMap.add(infoOfSecretary);
				else
					friendsOnMap.set(0, infoOfSecretary);//好友数组总是对秘书单个更新
	}
	
	public static void update(ArrayList<DataItem> friendItems){
		createFriendsOnMap(friendItems);
	}
	
	/**
	 * Rebuilds rows in the order of friendItems. Null or empty input returns before clear, so the
	 * previous rows stay.
	 */
	private synchronized static void createFriendsOnMap(ArrayList<DataItem> friendItems){
		if (friendsOnMap == null)
			friendsOnMap = new ArrayList<HashMap<String, Object>>();
		
		if (friendItems == null || friendItems.size() == 0)
			return;
		
		friendsOnMap.clear();
		
		int intTotalFriends = friendItems.size();
		ZuLog.d("createFriendsOnMap", "Total" + intTotalFriends);
		
		for (int i = 0; i < intTotalFriends; i++){
			DataItem fi = friendItems.get(i);
			if (fi == null)
				continue;
			
			// Every non-null item is cast to FriendDataItem, so the input list must hold only that
			// type.
			FriendDataItem dataItem = (FriendDataItem) fi;
			if (dataItem.getCategory() == Maps.category_CONTACT)
				continue;
			
			if (dataItem.getCategory() == category_MYSELF){
				updateInfoOfMe(app.getUser_2());
				friendsOnMap.add(infoOnMapOfMe);
			}else if (dataItem.getCategory() == 3){
				// 好友类别3为秘书
				updateInfoOfSecretary(app.getSecretary(Valdalia.Mishu_Number));
				// Category 3 is handled as the secretary. Its row overwrites slot 0 rather than
				// being appended, so if other rows came first, the one at index 0 is replaced.
				if (friendsOnMap.size() > 0){
					friendsOnMap.set(0, infoOfSecretary);
				} else {
					friendsOnMap.add(infoOfSecretary);
				}
			}else{
				HashMap<String, Object> map = Maps.createSingleMap(dataItem);
				if (map != null){
					friendsOnMap.add(map);
				}
			}
			
		}
	}
	
	/**
	 * Drops every row whose non-empty uid equals the friend's uid, then appends a fresh row, so
	 * the friend moves to the end of the list. Removal goes through the iterator so the list can
	 * change during the walk.
	 */
	public synchronized static void updateFriendOnMap(FriendDataItem friend) {
		
		if (friend == null)
			return;

		if (friendsOnMap == null)
			friendsOnMap = new ArrayList<HashMap<String, Object>>();

		for (Iterator<HashMap<String, Object>> it = friendsOnMap.iterator(); it.hasNext();) {
			HashMap<String, Object> fs = it.next();
			if (fs.containsKey(UID)) {
				String uid = (String) fs.get(UID);
				if (uid != null && !uid.equals("")
						&& uid.equals(friend.getUid())) {
					it.remove();
				}
			}
		}
		friendsOnMap.add(createSingleMap(friend));
	}
	
	
	
	/**
	 * 获取地图上的好友列表, 列表不足时从好友数据重新创建
	 * @param category
	 * @return 地图
	 */
	public static ArrayList<HashMap<String, Object>> getFriendsOnMap(int category){
		
		// Rebuilds from the app's friend list when there are two rows or fewer, e.g. only
		// secretary and self.
		if (friendsOnMap == null || friendsOnMap.size() <=2 ){
			//读取友列表数据
			createFriendsOnMap(app.getFriendDataItemList());
		}
		return friendsOnMap;
	}
	
	public static void init(ValdaliaApp app, String friendsNotOnMap){
		Maps.app = app;
		Maps.friendsNotOnMap = friendsNotOnMap;
	}
	
	public static void clear(){
		friendsOnMap.clear();
		friendsNotOnMap = "";
	}
	
	/**
	 * 生成一个标准的Map
	 * @param friend
	 * @return
	 */
	public static HashMap<String, Object> createSingleMap(FriendDataItem friend){
		HashMap<String, Object> map = null;
		
		// A null friend yields a null row, which createFriendsOnMap skips.
		if (friend == null)
			map = null;
		else{
			map = new HashMap<String, Object>();
			
			map.put(UID, friend.getUid());
			map.put(PHONE, friend.getPhone());
			String nick = friend.getDisplayName("未知好友");
			map.put(NAME, nick);
			map.put(OPENTOME, (friend.getShare() == 2 || friend.getShare() == 3) ? true : false);
			map.put(NOTOPENTOME, (friend.getShare() == 2 || friend.getShare() == 3) ? false : true);
			map.put(OPENTOIT, (friend.getShare() == 1 || friend.getShare() == 3) ? true : false);
			map.put(FEELING, friend.getFeeling());
			map.put(ONMAP, !friendsNotOnMap.contains(friend.getUid()));
			Bitmap icon = ((BitmapDrawable)FileUtil.getIcon(app.getApplicationContext(), friend.getIcon(), R.drawable.vakeer)).getBitmap();
			map.put(ICON,icon);
			map.put(SHOW, category_NORMAL);
			
			// KEY joins getShouPin, getQuanPin and the display name, e.g. "ab" + "abc" + "Name"
			// gives "ababcName"; createContactMaps matches its input as a substring of this.
			String t = friend.getShouPin();
			String q = friend.getQuanPin();
			String key = t+q+nick;
			map.put(KEY, key);
		}
		return map;
		
	}
	
	public static ArrayList<HashMap<String, Object>> createContactMaps(String input){
		ArrayList<HashMap<String, Object>> contactMaps = null;
		// Null or empty input returns the shared list itself, not a filtered copy.
		if (input == null || input.equals("")){
			contactMaps = getFriendsOnMap(1);
		}else{
			contactMaps = new ArrayList<HashMap<String, Object>>();
			
			//先把秘书和自己加进去
			contactMaps.add(infoOfSecretary);
			contactMaps.add(infoOnMapOfMe);
			try{
				if (getFriendsOnMap(1) != null){
					for (HashMap<String, Object> m : getFriendsOnMap(1)) {
						if (m != null){
							String k = null;
							if (m.get(KEY) != null){
								k = (String) m.get(KEY);
							}
							// Case-sensitive substring match; e.g. input "abc" matches KEY
							// "ababcName".
							if (k != null && k.indexOf(input) > -1){
								contactMaps.add(m);
							}
						}
					}
				}
			} catch (Exception e) {
				// An exception while filtering is printed, and the rows gathered so far are
				// returned.
				e.printStackTrace();
			}
		}
		return contactMaps;
	}
	
}

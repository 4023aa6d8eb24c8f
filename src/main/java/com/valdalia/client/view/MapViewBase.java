/*
 * Shared map-screen logic that keeps a list of friends to show on a map, fetches their positions
 * over HTTP, and turns them into overlay items that a subclass draws through the abstract hooks
 * (zoom, center, tip, add/remove overlay, redraw). The friend list is static: it is built from the
 * app's friend cache minus the uids saved as hidden in preferences. A selection dialog records
 * checks and unchecks in two static logs, which are applied to preferences and to the list only
 * when the user confirms. Position results come back through getPositionsHttpAsync.localHandle
 * into updateMap, which validates coordinates, stores them on the friend, builds or updates the
 * overlay items cached in itemMaps, and centers on the tipped friend.
 */
package com.valdalia.client.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.activity.ChatActivity;
import com.valdalia.client.activity.R;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.Maps;
import com.valdalia.client.beans.Position;
import com.valdalia.client.beans.PositionResponsion;
import com.valdalia.client.beans.Remindlog;
import com.valdalia.client.cache.DataItem;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.net.getPositionsAsync;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.widget.FriendOverlayBase;
import com.valdalia.client.widget.FriendOverlayBase.FriendOverlayItem;
import com.valdalia.client.widget.GoogleMapSimpleAdapter;
import com.valdalia.client.widget.HorizontialListView;
import com.valdalia.client.widget.MapFriendsAdapter;
import com.valdalia.client.widget.ZuDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public abstract class MapViewBase {
	
	/**
	 * Host screen used for view lookups, dialogs, string resources and starting the chat screen.
	 */
	private Activity activity;
	
	private static final String TAG = "MapViewBase";
	
	private ValdaliaApp app;
	
	/**
	 * Overlay items keyed by friend uid. createOverlayItem fills it, hasPostion scans it, and
	 * gallery clicks look items up in it.
	 */
	private HashMap<String, FriendOverlayBase.FriendOverlayItem> itemMaps = new HashMap<String, FriendOverlayBase.FriendOverlayItem>();
	
	/**
	 * Uids currently shown on the map. Being static, it is shared by every instance and outlives
	 * the activity; initMapFriendList only adds to it, so entries stay until dealMapFriends
	 * removes them.
	 */
	private static ArrayList<String> tmpFriends= new ArrayList<String>();
	
	private AlertDialog dialog;
	
	private MapFriendsAdapter mapFriendsAdapter;
	
	/**
	 * Uids checked in the selection dialog since it was last confirmed or cancelled. addLog and
	 * removeLog keep a uid in at most one of this list and dialogRemoveLog.
	 */
	private static ArrayList<String> dialogAddLog = new ArrayList<String>();
	
	private static ArrayList<String> dialogRemoveLog = new ArrayList<String>();
	
	/**
	 * Last friend tapped in the gallery, read later by the lock dialog's buttons. It is null when
	 * the tapped uid is not in the friend cache.
	 */
	private static FriendDataItem friendClicked;
	
	/**
	 * Comma-joined uids hidden from the map, loaded once when the class loads. Membership is
	 * tested with String.contains on the whole string.
	 */
	private static String friendsNotOnMap = Preferences.getFriendsNotOnMap();
	
	/**
	 * The cast requires the application object to be a ValdaliaApp; any other type throws
	 * ClassCastException.
	 */
	public MapViewBase(Activity activity){
		this.activity = activity;
		this.app = (ValdaliaApp)activity.getApplicationContext();
	}
	
	/**
	 * Builds the gallery first and then the selection dialog; both read Maps.getFriendsOnMap(2).
	 */
	public void initFriend(){
		initMapFriendsView();
		initFriendDialog();
	}
	
	/**
	 * 获取当前位置设置
	 * 传入参数显示与否
	 */
	public boolean getLocationSetting(boolean showDialog) {
		if(!app.isNetWorkAvailable()){
			if(showDialog){
				new ZuDialog(activity).showNoNetworkToLocationDialog();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * 获取地图列表中好友的位置
	 */
	public void getAllPosition() {
		// Joins the uids of on-map friends with share level 2 or more into one request. For
		// example, [a,b,c] with b at share 1 gives ",a,c" and then "a,c".
		String phones = "";
		for (String phone : tmpFriends) {
			if(app.getFriendDataItem(phone)!=null && app.getFriendDataItem(phone).getShare() >= 2){
				phones += ","+phone;
			}
		}
		// When no friend qualifies the string is empty, so no request is sent.
		if(phones.length() > 1){
			phones = phones.substring(1);
			getPositonsByHttp(phones);
		}
	}
	
	/**
	 * 初始化地图好友栏
	 */
	public void initMapFriendsView() {
		postInvalidate();
		initMapFriendList();
		HorizontialListView gallery = (HorizontialListView) activity.findViewById(R.id.map_friends_gallery);
		ArrayList<HashMap<String, Object>> list = Maps.getFriendsOnMap(2);
		mapFriendsAdapter = new MapFriendsAdapter(activity, list, R.layout.mapfrienditem, new String[] {Maps.UID, Maps.NAME, Maps.ICON, Maps.NOTOPENTOME }, new int[] { R.id.mapitem_phone , R.id.mapitem_name, R.id.mapitem_icon, R.id.mapitem_notopentome });
		gallery.setAdapter(mapFriendsAdapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TextView tvPhone = (TextView) v.findViewById(R.id.mapitem_phone);
				String phone = tvPhone.getText().toString();
				FriendDataItem friend = app.getFriendDataItem(phone);
				friendClicked = friend;
				// Tapping one's own entry asks for a fresh fix and, if the network is up, centers
				// on the user and sets the user's share level to 3.
				if (phone.equals(app.getMasterUid())) {
					app.getLocationManager().request();
					if(getLocationSetting(true)){
						setTip(phone);
						locateMe(true);
						app.getUser_2().setShare(3);
						postInvalidate();
					}
				}else{
					// A share level of 1 or less means the friend has not opened location, so only
					// the chat/invite dialog is offered.
					if (friend != null && friend.getShare() <= 1) {
						showLockDialog();
					} else if (friend != null && friend.getShare() >= 2) {
						setTip(phone);
						// Status 2 (fresh) and 1 (stale) both move the existing overlay into the
						// tip. Status 0 and 1 both trigger a fetch, so a stale position is shown
						// first and then refreshed.
						short status = hasPostion(phone);
						if (status == 2 || status == 1) {
							try {
								removeOverlayItem(itemMaps.get(phone));
								addTipItem(itemMaps.get(phone));
								if(itemMaps.get(phone)!=null && itemMaps.get(phone).getPosition()!=null){
									Position pos = itemMaps.get(phone).getPosition();
									// Zooms to the current level or 11, whichever is larger, then
									// scrolls 70 pixels so the tip sits lower on screen.
									setZoomAndCenter(pos.getLat(), pos.getLon(), (getZoomLevel()>11?getZoomLevel():11));
									scrollBy(0, -70);
								}
								postInvalidate();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} 
						if (status == 0 || status == 1) {
							getPositonsByHttp(phone);
						}
					}
				}
			}
		});
	}
	
	
	/**
	 * Adds each cached friend that is not category 3, not already listed and not in the hidden
	 * string.
	 */
	private void initMapFriendList() {
		ArrayList<DataItem> dataList = app.getFriendDataItemList();
		if (dataList != null) {
			for (DataItem tempDataItem : dataList) {
				if (tempDataItem != null) {
					FriendDataItem item = (FriendDataItem) tempDataItem;
					String phone = item.getUid();
					if (item.getCategory()!=3 && !tmpFriends.contains(phone) 
							&& !friendsNotOnMap.contains(phone)) {
						tmpFriends.add(phone);
					}
				}
			}
		}
	}
	
	/**
	 * 检查位置 传入参数需要检查的手机号
	 * 返回 0 无位置, 1 位置已过期或无效, 2 有最新位置
	 */
	public short hasPostion(String phone){
		short i=0;
		for(Entry<String, FriendOverlayItem> map : itemMaps.entrySet()){
			FriendDataItem tmp = null;
			FriendOverlayItem item = map.getValue();
			if(item!=null){
				tmp = item.getFriend();
			}
			if(tmp!=null && tmp.getUid().equals(phone)){
				Position pos = tmp.getPosition();
				if(pos==null){
					i = 0;
				}else{
					long old = FuncUtils.getCurMillis() - 20*1000L;
					if(pos!=null && pos.getLat()!=0 && pos.getLon()!=0 && pos.getTime()>old){
						i = 2;
					}else{
						i = 1;
					}
				}
				return i;
			}
		}
		return i;
	}
	
	/**
	 * Reached only with a non-null friendClicked, so the name lookup and both button handlers can
	 * dereference it.
	 */
	private void showLockDialog(){
		String name = friendClicked.getDisplayName("未知好友");
		if(name==null)name="";
		AlertDialog tmpDialog = new AlertDialog.Builder(activity)
		  .setTitle(R.string.tip)
		  .setMessage(name+activity.getString(R.string.notopen))
		  .setNegativeButton(activity.getString(R.string.sendmsg), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					//发送消息
					gotoChat(friendClicked.getUid());
				} 
			})
		  .setPositiveButton(activity.getString(R.string.shortinviteopen), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					//邀请好友开启
					inviteOpen(friendClicked.getUid());
				} 
			})
		  .create();
		tmpDialog.show();
	}
	
	/**
	 * Always marks the chat as a stranger chat; the friend's phone is attached only when the uid
	 * is non-empty.
	 */
	public void gotoChat(String uid){
		Intent dlgIntent = new Intent(activity, ChatActivity.class);
		dlgIntent.putExtra("isStranger", true);
		if(uid!=null && !"".equals(uid)){
			dlgIntent.putExtra("friendPhone", uid);
		}
		activity.startActivity(dlgIntent);
	}
	
	/**
	 * Shows the subclass's progress indicator, then hands an open request of type 6 to the app.
	 * This method does not handle completion.
	 */
	public void inviteOpen(String uid){
		startProgressBar("正在发送邀请，请稍候...");
		app.requestOpen((byte) 6, uid);
		return;
	}
	
	
	//用来显示选择好友的对话框
	private void initFriendDialog(){
		ListView listView = new ListView(activity);
		listView.setScrollingCacheEnabled(false);
		// A white cache hint with scrolling cache disabled keeps the list from flashing a dark
		// background while it scrolls.
		listView.setCacheColorHint(Color.WHITE);
		listView.setBackgroundColor(Color.WHITE);
		Drawable d = activity.getResources().getDrawable(R.drawable.divider);
		listView.setDivider(d);
		listView.setDividerHeight(2);
		ArrayList<HashMap<String, Object>> list = Maps.getFriendsOnMap(2);
		// The adapter receives tmpFriends so each row's checkbox can reflect whether that friend
		// is on the map.
		GoogleMapSimpleAdapter mAdapter = new GoogleMapSimpleAdapter(activity, 
				list, R.layout.selectfrienditem, 
				new String[] {Maps.UID, Maps.NAME, Maps.ONMAP, Maps.ICON},
				new int[] { R.id.selectfriend_phone , R.id.selectfriend_name, R.id.selectfriend_checkbox, R.id.selectfriend_icon}, tmpFriends);
		listView.setAdapter(mAdapter);
		dialog = new AlertDialog.Builder(activity)
		     .setTitle(activity.getString(R.string.selectmapfriend))
		     .setView(listView)
		     .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MobclickAgent.onEvent(activity, "41");
					dealFriendsNotOnMap(dialogAddLog, dialogRemoveLog);
					dealMapFriends(dialogAddLog, dialogRemoveLog);
					dialogAddLog.clear();
					dialogRemoveLog.clear();
					initMapFriendsView();
					initFriend();
				}
			})
		     .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MobclickAgent.onEvent(activity, "42");
					dialogAddLog.clear();
					dialogRemoveLog.clear();
				}
			}).create();
	}
	
	/**
	 * Builds the dialog on demand if initFriend has not run yet.
	 */
	public void showFriendListDialog(){
		if(dialog==null)initFriendDialog();
		dialog.show();
	}
	
	/**
	 * For each uid in the result, unknown friends are skipped. Invalid positions are removed from
	 * the caller's map, and a toast is shown while the app is in front.
	 */
	public void updateMap(HashMap<String, Position> resultMap){
		if(resultMap!=null){
			FriendOverlayItem friendTip = null;
			Iterator<String> it = resultMap.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				Position pos = resultMap.get(key);
				FriendDataItem friend = app.getFriendDataItem(key);
				if (friend != null) {
					float lat = pos.getLat();
					float lon = pos.getLon();
					// Latitude must lie strictly inside -90..90 and longitude inside -180..180,
					// and they must not both be zero. So (0,0) is rejected while (0,10) is kept.
					if (!(lat > -90 && lat < 90 && lon > -180 && lon < 180 && (lon != 0 || lat != 0))) {
						if(app.frontRunning){
							Toast.makeText(activity, String.format("%s的位置无效", friend.getDisplayName("未知好友")), Toast.LENGTH_SHORT).show();
						}
						it.remove();
						continue;
					} 
					friend.setPosition(pos);
					long posTime = pos.getTime();
					// Logs a reminder when the position is at least three days old according to
					// FuncUtils.fewDays.
					if(FuncUtils.fewDays(posTime)>=3){
						Remindlog.addRemindLog(app, key, friend.getDisplayName("好友") + "好久没上传位置了", 5);
					}
					FriendOverlayItem item = createOverlayItem(friend);
					// The tipped friend is held back and drawn as the tip after the loop; everyone
					// else becomes a normal overlay.
					if (isTip(key)) {
						friendTip = item;
					} else {
						addOverlayItem(item);
					}
				}
			}
			// The user's own marker is handled after all friends and can also be the tip.
			FriendOverlayItem itemUser = createOverlayItem(app.getUser_2());
			if (isTip(app.getMasterUid())) {
				friendTip = itemUser;
			} else {
				addOverlayItem(itemUser);
			}
			if (friendTip != null) {
				Position pos = friendTip.getPosition();
				// Keeps the current zoom unless it is below 11.
				setZoomAndCenter(pos.getLat(), pos.getLon(), (getZoomLevel()<11?11:getZoomLevel()));
				scrollBy(0, -70);
				addTipItem(friendTip);
			}
			invalidate();
		}
	}
	
	/**
	 * Builds a bounding box and asks the subclass to fit it. The first entry seeds min/max without
	 * checks. Later entries count only with error 0, longitude inside -180..180 and latitude
	 * strictly between 0 and 90.
	 */
	public void mapAdapter(ArrayList<PositionResponsion> positionList){
		if (positionList != null && positionList.size() != 0) {
			Position pos = positionList.get(0).getPosition();
			float friendMinLat;
			float friendMaxLat;
			float friendMinLon;
			float friendMaxLon;
			friendMinLat = friendMaxLat = pos.getLat();
			friendMinLon = friendMaxLon = pos.getLon();
			for (int i = 1; i < positionList.size(); i++) {
				pos = positionList.get(i).getPosition();
				float currentLat = pos.getLat();
				float currentLon = pos.getLon();
				if (positionList.get(i).getError() == 0 && (currentLon > -180 && currentLon < 180
						&& currentLat > 0 && currentLat < 90)){
						if (currentLon > friendMaxLon) {
							friendMaxLon = currentLon;
						}
						if (currentLon < friendMinLon) {
							friendMinLon = currentLon;
						}
						if (currentLat > friendMaxLat) {
							friendMaxLat = currentLat;
						}
						if (currentLat < friendMinLat) {
							friendMinLat = currentLat;
						}
				}
			}
			// Centers on the box midpoint with spans enlarged by 20%. For example, lats 30..32 and
			// lons 120..121 give center (31, 120.5) and spans 2.4 and 1.2.
			adapter((friendMaxLat + friendMinLat) / 2, (friendMaxLon + friendMinLon) / 2,
					(float) ((friendMaxLat - friendMinLat) * 1.2),
					(float) ((friendMaxLon - friendMinLon) * 1.2));
		}
	}
	
	/**
	 * Returns newList itself when oldList is null. Otherwise it edits oldList in place, and
	 * newList loses its matched entries.
	 */
	public ArrayList<PositionResponsion> mergePositions(ArrayList<PositionResponsion> oldList,
			ArrayList<PositionResponsion> newList){
		if(oldList==null){
			oldList = newList;
		}else{
			// Iterates over copies so entries can be removed from the real lists during the loop.
			for(PositionResponsion re : new ArrayList<PositionResponsion>(oldList)){
				if(!tmpFriends.contains(re.getPhone())){
					oldList.remove(re);
				}
			}
			if(newList!=null){
				for(PositionResponsion oldre : new ArrayList<PositionResponsion>(oldList)){
					String phone = oldre.getPhone();
					for(PositionResponsion newre : new ArrayList<PositionResponsion>(newList)){
						if(phone.equals(newre.getPhone())){
							// Keeps the newer entry for each phone found in both lists; a replaced
							// entry moves to the end. For example, old [a@10,b@20] and new
							// [b@25,c@5] merge to [a@10,b@25,c@5].
							if(oldre.getPosition().getTime()<newre.getPosition().getTime()){
								oldList.remove(oldre);
								oldList.add(newre);
							}
							newList.remove(newre);
						}
					}
				}
				for(PositionResponsion newre : newList){
					oldList.add(newre);
				}
			}
		}
		return oldList;
	}
	
	/**
	 * Returns null when the friend has no position or both coordinates are zero. It reuses the
	 * subclass's existing item when one exists.
	 */
	private FriendOverlayItem createOverlayItem(FriendDataItem friend) {
		FriendOverlayItem item = null;
		Position pos = friend.getPosition();
		if(pos!=null && (pos.getLat() != 0 || pos.getLon() != 0)){
			item = hasItem(friend.getUid());
			boolean isMaster = friend.getUid().equals(app.getMasterUid());
			if (item == null) {
				String distance = getDistance(pos);
				item = createItem(friend, isMaster, distance);
				if (pos.getAddress() != null) {
					item.setAddress(pos.getAddress());
				}
				// Only newly created items enter itemMaps.
				itemMaps.put(friend.getUid(), item);
			} else {
				item.updatePosition(pos);
				// The user's own item keeps its distance text; only friends get a recomputed
				// distance.
				if (!isMaster) {
					item.setDistance(getDistance(pos));
				}
				item.setAddress(pos.getAddress());
			}
		}
		return item;
	}
	
	/**
	 * Distance from the user's position, prefixed with "距离". The -1 sentinel stays when the user
	 * has no position, and the result is then an empty string.
	 */
	private String getDistance(Position pos) {
		String distance = "距离";
		float[] result = new float[] { -1, -1 };
		Position posUser = app.getUser_2().getPosition();
		if(posUser!=null){
			Location.distanceBetween(pos.getLat(), pos.getLon(), posUser.getLat(), posUser.getLon(), result);
		}
		// 1000 meters or more is shown in kilometers with at most one decimal, e.g. 1530 gives
		// "距离1.5千米"; shorter distances give whole meters, e.g. 850.4 gives "距离850米".
		if (result[0] >= 1000){
			DecimalFormat myFormatter = new DecimalFormat("0.#");
			distance += myFormatter.format(result[0] / 1000) + "千米";
		}else if (result[0] >= 0) {
			DecimalFormat myFormatter = new DecimalFormat("0");
			distance += myFormatter.format(result[0])+ "米";
		}else{
			distance = "";
		}
		return distance;
	}
	
	/**
	 * Hooks a subclass implements for its concrete map widget.
	 */
	public abstract void postInvalidate();
	public abstract void removeOverlayItem(FriendOverlayBase.FriendOverlayItem item);
	public abstract void addTipItem(FriendOverlayBase.FriendOverlayItem item);
	public abstract void setZoomAndCenter(float lat, float lon, int zoomLevel);
	public abstract void setTip(String tip);
	public abstract void invalidate();
	public abstract FriendOverlayBase.FriendOverlayItem createItem(FriendDataItem friend, Boolean isMaster, String distance);
	public abstract FriendOverlayBase.FriendOverlayItem hasItem(String key);
	public abstract void addOverlayItem(FriendOverlayBase.FriendOverlayItem item);
	public abstract boolean isTip(String tip);
	public abstract int getZoomLevel();
	public abstract void startProgressBar(String info);
	/**
	 * Center and spans are in degrees, as computed by mapAdapter.
	 */
	public abstract void adapter(float centerLat, float centerLon, float latSpan, float LonSpan);
	public abstract void scrollBy(int x, int y);
	
	/**
	 * Removed uids are appended with a leading comma, and re-added ones are deleted by replacing
	 * ","+uid. The result is saved to preferences.
	 */
	public void dealFriendsNotOnMap(ArrayList<String> dialogAddLog2, ArrayList<String> dialogRemoveLog2) {
		if(dialogRemoveLog2!=null && dialogRemoveLog2.size()>0){
			for(String phone : dialogRemoveLog2){
				if(!friendsNotOnMap.contains(phone))friendsNotOnMap +=","+phone;
			}
		}
		if(dialogAddLog2!=null && dialogAddLog2.size()>0){
			for(String phone : dialogAddLog2){
				if(friendsNotOnMap.contains(phone))friendsNotOnMap = friendsNotOnMap.replace(","+phone,"");
			}
		}
		Preferences.storeFriendsNotOnMap(friendsNotOnMap);
	}
	
	/**
	 * Applies the same logs to the live on-map list; duplicates are not re-added.
	 */
	public void dealMapFriends(ArrayList<String> dialogAddLog3, ArrayList<String> dialogRemoveLog3) {
		if(dialogRemoveLog3!=null && dialogRemoveLog3.size()>0){
			for(String phone : dialogRemoveLog3){
				if(tmpFriends.contains(phone))tmpFriends.remove(phone);
			}
		}
		if(dialogAddLog3!=null && dialogAddLog3.size()>0){
			for(String phone : dialogAddLog3){
				if(!tmpFriends.contains(phone))tmpFriends.add(phone);
			}
		}
	}
	
	/**
	 * Row click: reads the checkbox before toggling it, so a checked box is logged as a removal
	 * and then unchecked.
	 */
	public void selectFriend(View v){
		CheckBox cb = (CheckBox) v.findViewById(R.id.selectfriend_checkbox);
		TextView tv = (TextView) v.findViewById(R.id.selectfriend_phone);
		String tmp = tv.getText().toString();
		if (cb.isChecked()) {
			removeLog(tmp);
		} else {
			addLog(tmp);
		}
		cb.setChecked(!cb.isChecked());
	}
	
	/**
	 * Checkbox click: Android toggles a CompoundButton before onClick runs, so isChecked is
	 * already the new state. The phone view is found through the checkbox's grandparent, so this
	 * depends on the row layout nesting.
	 */
	public void checkFriend(View v){
		TextView tv = (TextView) ((View) v.getParent().getParent()).findViewById(R.id.selectfriend_phone);
		CheckBox cb = (CheckBox) v;
		if (tv != null) {
			String tmp = tv.getText().toString();
			if (cb.isChecked()) {
				addLog(tmp);
			} else {
				removeLog(tmp);
			}
		}
	}
	
	/**
	 * Moves the uid to the add log. Checking and then unchecking leaves it only in the remove log.
	 */
	private void addLog(String phone) {
		if (!dialogAddLog.contains(phone)) {
			dialogAddLog.add(phone);
		}
		if (dialogRemoveLog.contains(phone)) {
			dialogRemoveLog.remove(phone);
		}
	}

	/**
	 * Mirror of addLog: the uid ends up in the remove log only.
	 */
	private void removeLog(String phone) {
		if (dialogAddLog.contains(phone)) {
			dialogAddLog.remove(phone);
		}
		if (!dialogRemoveLog.contains(phone)) {
			dialogRemoveLog.add(phone);
		}
	}
	
	/**
	 * 定位显示自己 传入参数弹出是否需要提示
	 */
	public void locateMe(boolean showTip) {
		Position pos = app.getUser_2().getPosition();
		if(pos!=null){
			addTipItem(createOverlayItem(app.getUser_2()));
			if(isTip(app.getMasterUid())){
				setZoomAndCenter(pos.getLat(), pos.getLon(), (getZoomLevel()>=11?getZoomLevel():11));
				scrollBy(0, -70);
			}
			invalidate();
		}
	}
	
	/**
	 * 从服务器取位置信息 传入参数为手机号
	 */
	public void getPositonsByHttp(String phone) {
		getPositionsHttpAsync myAsync = new getPositionsHttpAsync(activity, phone);
		ProgressBar mProgressBar = (ProgressBar) activity.findViewById(R.id.map_progress);
		myAsync.setProgressBar(mProgressBar);
		myAsync.execute();
	}
	
	/**
	 * Non-static so it can reach app and updateMap; results arrive as a map from uid to Position.
	 */
	public class getPositionsHttpAsync extends getPositionsAsync {

		public getPositionsHttpAsync(Context context, String phone) {
			super(context, phone, app.getUser_2());
		}

		@Override
		protected void localHandle(HashMap<String, Position> result) {
			updateMap(result);
		}

	}
	
}

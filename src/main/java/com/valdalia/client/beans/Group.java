/*
 * Keeps a group's members as a uid-keyed map of FriendDataItem, with ids, owner, type, status and
 * an icon file name, and derives a title and a composite icon from the members.
 * refreshGroupMemberIcon downloads member icons that are missing locally and, as downloads finish,
 * calls createGroupIcon with ICON_FLAGS_CHECK_CHANGE. That method sums the key hashes of up to
 * four qualifying members, names the file after the sum, and redraws only when the name differs
 * from the current icon.
 */
package com.valdalia.client.beans;

import android.graphics.Bitmap;

import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.events.IOnTaskFinish;
import com.valdalia.client.net.GetIconTask;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.util.ValdaliaBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Group implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int OFFLINE = 0;
	public static final int ONLINE = 1;
	
	public static final int ICON_ZOOM = 100;

	public static final int NORMAL_GROUP = 0;
	public static final int WAIT_FOR_LOAD = 2;
	public static final int EXIT_GROUP = 1;
	public static final int GENERATE_GROUP_ICON = 4;
	
	/**
	 * The only flags createGroupIcon acts on; any other value returns -1.
	 */
	public static final int ICON_FLAGS_CREATE = 0x01;
	public static final int ICON_FLAGS_CHECK_CHANGE = 0x02;
	
	static final int lower = -1, equal = 0, higher = 1;
	
	public static final int SHARE_NOT_REGIEST = -1;//未注册
	//成员关系标志
	public static final int SHARE_NO = SHARE_NOT_REGIEST + 1;//仅是一般关系
	public static final int SHARE_ME_TA = SHARE_NO + 1;//添加
	public static final int SHARE_TA_ME = SHARE_ME_TA + 1;//被添加
	public static final int SHARE_MUTUAL = SHARE_TA_ME + 1;//互相添加

	private int groupId;
	private String owner;
	private int localId;
	/**
	 * Keyed by uid; stays null until a map is supplied or addMember first runs.
	 */
	private HashMap<String, FriendDataItem> memberList;
	private String title;
	private int status;
	private String icon;
	private int type;
	private long createtime;
	private int rstCode;
	private int iconCount = 0;
	private int iconCode;

	public Group() {
	}

	public Group(String owner, int number, long createtime) {
		setCreatetime(createtime);
		setOwner(owner);
	}

	public Group(HashMap<String, FriendDataItem> memlist, String title, int number,
			int groupid, String icon, int type, long createtime, int rstCode) {
		memberList = memlist;
		setCreatetime(createtime);
		setTitle(title);
		groupId = groupid;
		setType(type);
		setRstCode(rstCode);
		this.icon = icon;
	}

	public void setRstCode(int rstCode) {
		this.rstCode = rstCode;
	}

	public int getRstCode() {
		return rstCode;
	}

	public void setGroupMember(HashMap<String, FriendDataItem> map) {
		memberList = map;
	}

	public HashMap<String, FriendDataItem> getGroupMember() {
		return memberList;
	}
	
	public FriendDataItem getMember(String uid){
		return memberList == null ? null : memberList.get(uid);
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getOwner() {
		return owner;
	}
	
	/**
	 * Creates the map on first use. A null userid is ignored, and an existing entry for the same
	 * uid is replaced.
	 */
	public void addMember(String userid, FriendDataItem friend){
		if(memberList == null){
			memberList = new HashMap<String, FriendDataItem>();
		}
		if(userid != null){
			if(memberList.containsKey(userid)){
				memberList.remove(userid);
			}
			memberList.put(userid, friend);
		}
	}

	/**
	 * Larger ids come first: 5 against 3 gives lower (-1), so an ascending sort lists 5 before 3.
	 */
	public int compareTo(Group g) {
		return groupId > g.groupId ? lower : groupId < g.groupId ? higher
				: equal;
	}
	
	public void setType(int type){
		this.type = type;
	}
	
	public int getType(){
		return type;
	}
	
	/**
	 * Requires a non-null member map. Each member with a non-empty icon url that is missing
	 * locally increments iconCount and starts a download. When every download starts before any
	 * finishes, three downloads trigger rebuilds after the second and third finish. If no icon is
	 * missing, nothing triggers a rebuild. An exception ends the loop and is only printed.
	 */
	public void refreshGroupMemberIcon(final Bitmap defaultBitmap){
		final HashMap<String, FriendDataItem> map = getGroupMember();
		Collection<FriendDataItem> collection = map.values();
		iconCount = 0;
		synchronized(collection){
			try{
				Iterator<FriendDataItem> iterator = collection.iterator();
				while(iterator.hasNext()){
					FriendDataItem friend = iterator.next();
					String url = friend.getIcon();
					if(url !=null && !("").equals(url)){
						if(!FileUtil.isImageExit(url, 2)){
							iconCount ++;
							new GetIconTask(new IOnTaskFinish() {
								@Override
								public void taskFinished(Object obj) {
									iconCount--;
									if(iconCount <= 1){
										createGroupIcon(defaultBitmap, null, ICON_FLAGS_CHECK_CHANGE);
									}
								}
							}).execute(new String[] { url});
						}
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sums the key hashes of the first four members, in map iteration order, that have share >= 0
	 * and a non-null icon; int overflow wraps. Returns 0 when no member qualifies. The selection
	 * matches the loop in createGroupIcon, so both compute the same code.
	 */
	public int getGroupIconCode(){
		int temp = 0;
		Iterator<Map.Entry<String, FriendDataItem>> iter = memberList.entrySet().iterator();
		int number = 0;
		while(iter.hasNext()) {
			Map.Entry<String, FriendDataItem> element = iter.next();
			FriendDataItem member = element.getValue();
			if (member.getShare() < 0 || member.getIcon() == null) {
				continue;
			}
			temp = temp + element.getKey().hashCode();
			number++;
			if (number >= 4)
				break;
		}
		return temp;
	}
	/**
	 * create group icon for current group or change the group icon
	 * @param defaultGroupIcon 
	 * @param defaultMemberIcon
	 * @param flags	ICON_FLAGS_CREATE or ICON_FLAGS_CHECK_CHANGE
	 * @return	if the icon does not need to change, return -1, other wise return iconCode(not zero),
	 * 			if the flags is ICON_FLAGS_CREATE, return 0
	 */
	public int createGroupIcon(Bitmap defaultGroupIcon, Bitmap defaultMemberIcon, int flags){
		int iIconCode = -1;
		String icon_url = null;
		// Creation only resets the stored icon code and returns 0; nothing is drawn.
		if(flags == ICON_FLAGS_CREATE){
			icon_url = null;
			setIconCode(0);
			iIconCode = 0;
		}else if(flags == ICON_FLAGS_CHECK_CHANGE){
			if(defaultGroupIcon == null)
				return -1;
			// The code is the file name: keys hashing to 10 and 20 give "30.jpg". A code of 0, or
			// a name equal to the current icon, returns -1 without redrawing.
			iIconCode = getGroupIconCode();
			final HashMap<String, FriendDataItem> map = getGroupMember();
			icon_url = String.valueOf(iIconCode)  + ".jpg";
			if(iIconCode != 0) {
				if(getIcon() == null || !icon_url.equals(getIcon())){
					// The default group bitmap is the canvas; each member's local icon is pasted
					// into slot 1 to 4.
					Bitmap newGroupIcon = defaultGroupIcon;
					iIconCode = 0;
					int number = 0;
					Iterator<Map.Entry<String, FriendDataItem>> iter = map.entrySet().iterator();
					while(iter.hasNext()) {
						Map.Entry<String, FriendDataItem> element = iter.next();
						FriendDataItem member = element.getValue();
						if (member.getShare() < 0 || member.getIcon() == null) {
							continue;
						}
						Bitmap temp = FileUtil.getImageFromLocal(
								member.getIcon(), 2, true);
						number++;
						newGroupIcon = ValdaliaBitmapFactory.PasteGroupBitmap(newGroupIcon, temp, number);
						iIconCode += element.getKey().hashCode();
						if (number >= 4)
							break;						
					}
					if(number == 0)
						return -1;
					icon_url = String.valueOf(iIconCode) + ".jpg";
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Saves a full-quality JPEG under the code-based name and records that
						// name as icon; iconCode is left unchanged on this path.
						newGroupIcon.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						byte[] smallPhotoBytes = baos.toByteArray();

						baos.close();

						FileUtil.saveImage(smallPhotoBytes, icon_url, 2);
						icon = icon_url;
					} catch(IOException e){
						e.printStackTrace();
						// A failed write returns -1, and icon keeps its old value because it is
						// assigned only after the save.
						iIconCode = -1;
					}
				}else{
					iIconCode = -1;
				}
			}else{
				iIconCode = -1;
			}
		}
		return iIconCode;
	}

	public void setIcon (String icon){
		this.icon = icon;
	}

	/**
	 * An empty string reads as null, so callers need to check only for null.
	 */
	public String getIcon(){
		if(icon != null && !icon.equals(""))
			return icon;

		return null;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The condition is always true, so each call clears the stored title and rebuilds it,
	 * replacing any value from setTitle. An empty or missing member map gives "我(1人)". Otherwise
	 * up to two members with share >= 0 are named through getDisplayName with "陌生人" as the
	 * fallback; a comma follows only the first name, so "Li" and "Wang" give "Li,Wang".
	 */
	public String getTitle() {

		if(title != null

				|| memberList != null || title == null){
			
			this.title  = "";
			
			if(!title.equals("") || memberList == null || memberList.size() <= 0){
				this.title = "我(1人)";
			}else{
				HashMap<String, FriendDataItem> map = getGroupMember();

				Iterator<Map.Entry<String, FriendDataItem>> iter = map.entrySet().iterator();
				int count = 0;
				while(iter.hasNext() && count < 2) {
					Map.Entry<String, FriendDataItem> element = iter.next();
					FriendDataItem friend = element.getValue();
					if(friend.getShare() < 0)
						continue;

					String tname = friend.getDisplayName("陌生人");
					count++;

					if (title.equals(""))
						title += tname + ",";
					else
						title += tname;
				}

				// A single name such as "Li," becomes "Li,我". A result over 8 characters is cut to
				// 8 plus "...", so "Alexander," becomes "Alexande...".
				if(count == 1 && title.length() < 8){
					title += "我";
				}

				if(title.length() > 8){
					title = title.substring(0, 8)+"...";
				}

				// Adds the count of all members plus one, so three members give "(4人)".
				title +="("+(getNumber()+1) + "人)";
			}
		}
		return title;

	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public long getCreatetime() {
		return createtime;
	}

	/**
	 * Counts every member, including those with a negative share that getTitle skips.
	 */
	public int getNumber() {
		return memberList == null ? 0 : memberList.size();
	}

	public void setLocalId(int localId) {
		this.localId = localId;
	}

	public int getLocalId() {
		return localId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void removeMember(String invitorID) {
		if(memberList != null)
			memberList.remove(invitorID);
	}

	public void setIconCode(int iconCode) {
		this.iconCode = iconCode;
	}

	public int getIconCode() {
		return iconCode;
	}  
}

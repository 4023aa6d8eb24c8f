/*
 * Holds one reminder's cached data: its logs kept newest first, its member ids, a log chosen for
 * display, and a location read lazily from a JSON setting string. addLog moves the item's time
 * forward to the newest log and can pick the display log. setSetting clears the four location
 * values, and the getters fill them again through dispatch on first read. The zero value of each
 * location field means "not parsed yet".
 */
package com.valdalia.client.cache;

import android.graphics.Bitmap;

import com.valdalia.client.beans.Remindlog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class RemindDataItem extends DataItem {
	private int totalCount = 0;
	public ArrayList<Remindlog> logList;
	public ArrayList<String> memberList;
	
	public ArrayList<Remindlog> getLogList() {
		return logList;
	}
	
	public void clearLogList() {
		if (logList != null && logList.size() != 0) {
			logList.clear();
		}
	}

	/**
	 * A null log adds nothing and returns false, though the list is still created. With showLog
	 * true the log may become the display log before it is stored.
	 */
	public boolean addLog(Remindlog log, boolean showLog) {
		if (logList == null) logList = new ArrayList<Remindlog>();
		boolean result = false;
		if (log == null) {
			result = false;
		} else {
			if (showLog) setShowLog(log);
			
			long ntime = getTime();
			long rtime = log.getTime();
			// Moves the item's time forward only, so adding an older log never moves it back.
			if (ntime < rtime) {
				setTime(rtime);
			}
			result = logList.add(log);
			// newest log first
			Collections.sort(logList, new Comparator<Remindlog>() {
				@Override
				public int compare(Remindlog object1, Remindlog object2) {
					int result = 0;
					if (object1.getTime() < object2.getTime()) {
						result = 1;
					} else if (object1.getTime() > object2.getTime()) {
						result = -1;
					} 
					return result;
				}
			});
		}
		return result;
	}
	
	public int getLogCount() {
		return logList == null ? 0 : logList.size();
	}
	
	public ArrayList<String> getMemberList() {
		return memberList;
	}
	
	public void clearMemberList() {
		if (memberList != null && memberList.size() != 0) {
			memberList.clear();
		}
	}
	
	/**
	 * Null or empty ids are skipped and return false. Duplicates are stored again.
	 */
	public boolean addMember(String uid) {
		boolean result = false;
		
		if (memberList == null) {
			memberList = new ArrayList<String>();
		}
		
		if (uid != null && !uid.equals("")) {
			result = memberList.add(uid);
		}
		
		return result;
	}
	
	public int getMemberCount() {
		return memberList == null ? 0 : memberList.size();
	}
	
	private long RemindCreateTime;
	private String RemindTitle;
	public String getTitle() {
		return RemindTitle;
	}
	public void setTitle(String remindTitle) {
		RemindTitle = remindTitle;
	}
	
	private Bitmap remindBitmap;
	public void setRemindBitmap(Bitmap bm) {
		this.remindBitmap = bm;
	}
	public Bitmap  getRemindBitmap() {
		return remindBitmap;
	}
	
	
	private String RemindIcon;
	public String getIcon() {
		return RemindIcon;
	}
	public void setIcon(String remindIcon) {
		RemindIcon = remindIcon;
	}

	public long getRemindCreateTime() {
		return RemindCreateTime;
	}
	public void setRemindCreateTime(long rtime) {
		this.RemindCreateTime = rtime;
	}
	
	private Remindlog showLog;
	/**
	 * With no display log chosen, the newest log is used, since addLog keeps the list sorted
	 * newest first.
	 */
	public Remindlog getShowLog() {
		if (showLog == null && logList != null && logList.size() > 0) {
			return logList.get(0);
		}
		return showLog;
	}
	public void setShowLog(Remindlog log) {
		// A log with time 0 is never chosen. Since && binds tighter than ||, a log replaces the
		// current one when none is set, when it is newer, or when its category differs and is not
		// 2.
		if (log.getTime() != 0 && 
		   (showLog == null || log.getTime() > showLog.getTime() || log.getCategory() != showLog.getCategory() && log.getCategory() != 2)) {
				showLog = log;
		}
	}
	
	
	

	private int newlog; 
	public int getNewLogCount() {
		return newlog;
	}
	public void setNewLogCount(int newlog) {
		this.newlog = newlog;
	}
	
	private String setting;
	public String getSetting() {
		return setting;
	}
	
	/**
	 * The location values are zeroed even when the setting is unchanged, so the next getter parses
	 * it again.
	 */
	public void setSetting(String set) {
		if (setting == null || !setting.equals(set)) {
			setting = set;
		}
		longitude = 0;
		latitude = 0;
		radius = 0;
		trigger = 0;
	}
	
	private int longitude;
	public void setLongitude(int longitude) {
		this.longitude = longitude;
	}
	
	public int getLongitude() {
		// Zero means unparsed: with no setting the result is 0, otherwise the setting is parsed
		// first.
		if (longitude == 0) {
			if (setting == null) {
				return 0;
			} else {
				dispatch();
			}
		} 
		return longitude;
	}
	
	private int latitude;
	public void setLatitude(int latitude) {
		this.latitude = latitude;
	}
	public int getLatitude() {
		if (latitude == 0) {
			if (setting == null) {
				return 0;
			} else {
				dispatch();
			}
		} 
		return latitude;
	}

	private int radius;
	public void setRadius(int radius) {
		this.radius = radius;
	}
	public int getRadius() {
		if (radius == 0 && setting != null) {
			dispatch();
		}
		return radius;
	}
	
	private int trigger;
	public void setTrggier(int tri) {
		this.trigger = tri;
	}
	public int getTrigger() {
		if (trigger == 0) {
			if (setting == null) {
				return 0;
			} else {
				dispatch();
			}
		} 
		return trigger;
	}
	
	private String address;
	public void setAddress(String address) {
		this.address = address;
	}
	public String getAddress() {
		return address;
	}
	
	/**
	 * The longitude comes before the latitude, e.g. lng 116400000 and lat 39900000 give
	 * "remind_icon_116400000_39900000".
	 */
	public String getIconRecommendName() {
		StringBuilder sb = new StringBuilder("remind_icon_");
		int lat = getLatitude();
		int lng = getLongitude();
			
		sb.append(lng).append("_").append(lat);
			
		return sb.toString();
	}
	
	
	// parses the JSON setting into location, radius and trigger
	private void dispatch() {
		JSONObject o;
		try {
			// If a key is missing, the fields read before it keep their new values and the rest
			// stay 0. A later getter for a 0 field then parses again.
			o = new JSONObject(setting);
			this.longitude = o.getInt("lng");
			this.latitude  = o.getInt("lat");
			this.radius    = o.getInt("radius");
			this.trigger   = o.getInt("trigger");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}

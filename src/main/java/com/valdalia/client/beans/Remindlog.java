/*
 * Models one log entry for a remind: who triggered it, when, its category and status, and location
 * details that can be filled from a JSON data string. genMsg, getTrigger and getWho turn an entry
 * into display text using the app's friend data. addRemindLog is the write path. For each remind
 * tied to a uid, it decides by category whether a new entry is due, stores it in the t_remindlog
 * table, attaches it to the cached remind item and raises the unread total.
 */
package com.valdalia.client.beans;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdalia.client.ValdaliaProtocol;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.cache.DataItem;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.cache.RemindDataItem;
import com.valdalia.client.db.DBModel;
import com.valdalia.client.db.RemindlogTable;
import com.valdalia.client.util.FuncUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Remindlog implements Parcelable{
	/**
	 * category values tell what an entry records; status_READ belongs to the status field and
	 * shares the value 1 with category_REMIND.
	 */
	public static final int category_REMIND = 1;
	public static final int status_READ = 1;
	public static final int category_NEW = 2;
	public static final int category_STOP_OPEN = 3;
	public static final int category_NO_MSG = 4;
	public static final int categorg_NO_UPLOAD_POSITION = 5;
	public static final int category_OPEN = 6;
	
	private String owner;
	private int category;
	private String address;
	private String msg;
	private int remindId;
	private long time;
	private int status;
	private String data;
	/**
	 * longitude, latitude, accuracy, remindId and trigger can be overwritten by setData through
	 * dispatch.
	 */
	private int longitude;
	private int latitude;
	private int accuracy;
	private int trigger;
	private int uuid;
	
	public Remindlog(String owner, int remindId){
		// Calls the void instance method named Remindlog below, not another constructor; it sets
		// owner and remindId and zeroes the coordinates, accuracy and trigger.
		Remindlog(owner, remindId, 0, 0, 0, 0);
	}
	
	public Remindlog(String msg, long time, int status){
		this.msg = msg;
		this.time = time;
		this.status = status;
	}
	
	public void Remindlog(String owner, int remindId, int longitude, int latitude, int accuracy, int trigger){
		setOwner(owner);
		this.remindId = remindId;
		this.longitude = longitude;
		this.latitude = latitude;
		this.accuracy = accuracy;
		this.trigger = trigger;
	}
	
	public Remindlog(){
		
	}
	
	public void setAddress(String address){
		this.address = address;
	}
	
	public String getAddress(){
		return address;
	}
	
	public void setTime(long time){
		this.time = time;
	}
	
	public long getTime(){
		return time;
	}
	
	public void setStatus(int status){
		this.status = status;
	}
	
	public int getStatus(){
		return  status;
	}
	
	public void setData(String data){
		// Only a changed value is stored and parsed, so setting the same string twice runs
		// dispatch once.
		if (this.data == null || !(this.data.equals(data))){
			this.data = data;
			
			dispatch();
		}
		
	}
	
	public String getData(){
		return data;
	}
	
	private void dispatch(){
		if(null != data){
			try{
				// Fields are set in the order lng, lat, accuracy, rid, trigger. A missing or
				// non-int key throws at that point, so fields before it take the new values and
				// the rest keep their old ones.
				JSONObject jData = new JSONObject(data);
				this.longitude = jData.getInt("lng");
				this.latitude = jData.getInt("lat");
				this.accuracy = jData.getInt("accuracy");
				this.remindId = jData.getInt("rid");
				this.trigger = jData.getInt("trigger");
			}catch(JSONException jsone){
				jsone.printStackTrace();
			}
		}
	}
	
	public void setMsg(String msg){
		this.msg = msg;
	}
	
	public String getMsg(){
		return this.msg;
	}
	
	public void setOwner(String owner){
		this.owner = owner;
	}
	
	public String getOwner(){
		return owner;
	}
	
	public void setRemindId(int remindId){
		this.remindId = remindId;
	}
	public int getRemindId(){
		return remindId;
	}
	
	public void setLongitude(int longitude){
		this.longitude = longitude;
	}
	
	public int getLongitude(){
		return longitude;
	}
	
	public void setLatitude(int latitude){
		this.latitude = latitude;
	}
	
	public int getLatitude(){
		return latitude;
	}
	
	public void setAccuracy(int accuracy){
		this.accuracy = accuracy;
	}
	
	public int getAccuracy(){
		return accuracy;
	}
	
	public void setTrigger(int trigger){
		this.trigger = trigger;
	}
	
	public int getTrigger(){
		return trigger;
	}
	
	public void setCategory(int category){
		this.category = category;
	}
	
	public int getCategory(){
		return category;
	}
	
	public void setUuid(int uuid){
		this.uuid = uuid;
	}
	
	public int getUuid(){
		return uuid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel arg0, int arg1) {
		
	}
	
	public String genMsg(ValdaliaApp app){
		String str = "";
		
		String myNick = "陌生人";
		
		// An owner equal to the master uid reads as "我"; otherwise the friend's display name is
		// used, or "陌生人" when the owner is not a known friend.
		if (app.getMasterUid().equals(owner))
			myNick = "我";
		else{
			FriendDataItem fInfo = app.getFriendDataItem(owner);
			if (fInfo != null)
				myNick = fInfo.getDisplayName("陌生人");
		}
		str += myNick + "于";
		
		// time is held in seconds, as addRemindLog stores it, so it is scaled to milliseconds for
		// descriptTime.
		str += FuncUtils.descriptTime(time * 1000);
		
		// trigger 1 reads as entering the area; any other value reads as leaving.
		if (trigger == 1)
			str += "进入";
		else
			str += "离开";
		
		str += "该区域";
		
		// The built text also replaces msg, so genMsg changes this entry.
		setMsg(str);
		return str;
	}
	
	public String getTrigger(ValdaliaApp app){
		String str = "于";
		str += FuncUtils.descriptTime(time * 1000);
		
		if (trigger == 1)
			str += "进入";
		else
			str += "离开";
		
		str += "该区域";
		return str;
	}
	
	public String getWho(ValdaliaApp app){
		String myNick = "陌生人";
		
		if (app.getMasterUid().equals(owner))
			myNick = "我";
		else{
			FriendDataItem fInfo = app.getFriendDataItem(owner);
			if (fInfo != null)
				myNick = fInfo.getDisplayName("陌生人");
		}
		return myNick;
	}
	
	
	
	/**
	 * Returns 0 on every path; its work is done through side effects on the database and the
	 * cache.
	 */
	public static int addRemindLog(ValdaliaApp app, String uid, String str, int category){
		  int remindId = 0;
        Bundle b = new Bundle();
        
        b.putString("uid", uid);
        // Loads the cached remind items tied to uid; a null list ends the call.
        ArrayList<DataItem> list = app.getCacheManager().request("valdalia://remind.local.db.get_items_with_uid", b);
        if(null != list) {
        	for(int i=0; i<list.size(); i++) {
        		DataItem dataitem = list.get(i);
        		if(null != dataitem) {
        			RemindDataItem rdi = (RemindDataItem)dataitem;
        			// remindId follows the current remind item and becomes the new entry's
        			// remindId.
        			remindId = rdi.getId();
        			//add log
					if (Remindlog.categorg_NO_UPLOAD_POSITION == category
							|| Remindlog.category_STOP_OPEN == category) {
						// For NO_UPLOAD_POSITION and STOP_OPEN, an item with no log list is
						// skipped. So is an item where uid's first entry already has this
						// category, so a repeated state is logged once; e.g. a STOP_OPEN after a
						// STOP_OPEN adds nothing.
						if  (rdi.getLogList() == null)
							continue;
						
						Remindlog log = null;
						// If no entry's owner matches uid, log stays null.
						for (int j = 0; j < rdi.getLogList().size(); j++){
							Remindlog item = rdi.getLogList().get(j);
							if (item != null && item.getOwner() != null && item.getOwner().equals(uid)){
								log = item;
								break;
							}
						}
						if (log != null && log.getCategory() == category)
							continue;
					} else if(Remindlog.category_OPEN == category) {
						// OPEN is logged only when uid's first entry in the list is STOP_OPEN;
						// with no entry for uid, or an earlier OPEN, nothing is added.
						if  (rdi.getLogList() == null)
							continue;
						
						Remindlog log = null;
						for (int j = 0; j < rdi.getLogList().size(); j++){
							Remindlog item = rdi.getLogList().get(j);
							if (item != null && item.getOwner() != null && item.getOwner().equals(uid)){
								log = item;
								break;
							}
						}
						if (log == null || log.getCategory() != Remindlog.category_STOP_OPEN)
							continue;
					}
					// Other categories reach this point for every remind item. The entry gets the
					// current time in seconds, the given text and this remind's id.
					Remindlog log = new Remindlog();
					
					log.setData("");
					log.setOwner(uid);
					log.setTime(System.currentTimeMillis() / 1000);
					log.setCategory(category);
					log.setMsg(str);
					log.setRemindId(remindId);
					
					// The row is stored in t_remindlog; then the same object is attached to the
					// cached remind item, and that item's new-log count rises by one.
					DBModel dbModel = new DBModel(app.getDBAdapter());
					ContentValues values = RemindlogTable.parseData(log);
					dbModel.into("t_remindlog").values(values).insert();
					
					rdi.addLog(log, true);
					rdi.setNewLogCount(rdi.getNewLogCount() + 1);
					
					// Asks the cache manager to add 1 to the unread total for this remind id.
					Bundle rbundle = new Bundle();
					rbundle.putInt("id", remindId);
					rbundle.putString("action", "add");
					rbundle.putInt("number", 1);
					app.getCacheManager().requestInt(ValdaliaProtocol.LOCAL_DB_REMIND_SET_TOTAL_UNREAD, rbundle);
					
        		}
        	}
        } else {
        	return 0;
        }
        return 0;

	}
}

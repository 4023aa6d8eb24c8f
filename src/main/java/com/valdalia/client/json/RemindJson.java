/*
 * Turns server JSON replies about reminds into rows in the t_remind, t_remindee and t_remindlog
 * tables and into RemindDataItem entries in the app's cache manager, and returns an int result
 * code to the caller. Each parser reads "status" first and returns it unchanged unless it is 1,
 * then applies the "data" payload. The create and edit parsers take title, setting and address
 * from the caller's Bundle rather than from the reply. The list parser compares server ids with
 * the cached list, adds new reminds, may queue a profile request, and removes missing ones through
 * deleteRemind, which shares deleteRemindData with parseRemindDelete. Timestamps written here are
 * seconds since the epoch.
 */
package com.valdalia.client.json;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.valdalia.client.ValdaliaProtocol;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.Remindlog;
import com.valdalia.client.cache.CacheCallback;
import com.valdalia.client.cache.DataItem;
import com.valdalia.client.cache.RemindDataItem;
import com.valdalia.client.db.DBModel;
import com.valdalia.client.db.RemindlogTable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; each method builds its own DBModel on the app's DB adapter, so no state is
 * kept between calls.
 */
public class RemindJson {

	/**
	 * 解析提醒列表
	 */
	public static int parseRemindList(ValdaliaApp app, String data, CacheCallback callback) {
		// Returns 0 for null data and the server status when it is not 1. Otherwise it returns 1
		// if any new id appeared or a stale one was removed, and 2 if nothing changed; a
		// JSONException also ends in 1 or 2, depending on what happened before it.
		int status = 0;
		if (data == null) {
			return status;
		}
		boolean ok = false;
		try {
			JSONObject json = new JSONObject(data);
			status = json.getInt("status");
			if (status != 1) {
				return status;
			}
			JSONObject objData = json.getJSONObject("data");
			// Ids of the reminds already cached; each id the server returns is struck from this
			// list, so what remains afterwards is a remind the server no longer has. Example: the
			// cache holds 5 and 7 and the server returns 7 and 9; 7 is struck and skipped, 9 is
			// inserted, and 5 is left over and deleted in the second pass.
			ArrayList<String> currentReminds = new ArrayList<String>();
			ArrayList<DataItem> simpleReminds =
			app.getCacheManager().request("valdalia://remind.local.db.get.list", null, null);
			for (int i = 0; simpleReminds != null && i < simpleReminds.size(); i++) {
				// The cast requires every item in the cached list to be a RemindDataItem.
				currentReminds.add(String.valueOf((((RemindDataItem) simpleReminds.get(i)).getId())));
			}
			DBModel model = new DBModel(app.getDBAdapter());
			long nowTime = System.currentTimeMillis() / 1000;
			Iterator<String> iterator = objData.keys();
			// 添加服务器返回的新提醒
			while (iterator.hasNext()) {
				String rid = iterator.next();
				if (rid == null) {
					continue;
				}
				boolean info = false;
				// The break right after remove keeps the index loop valid and strikes one entry
				// per server id.
				for (int i = 0; i < currentReminds.size(); i++) {
					if (currentReminds.get(i) != null
							&& currentReminds.get(i).equals(rid)) {
						// 旧数据
						currentReminds.remove(i);
						info = true;
						break;
					}
				}
				if (info) {
					// 旧数据
					continue;
				}
				// 从服务器获取的新数据
				ok = true;
				// Each remind object holds title, owner, data and ctime plus one member object per
				// key "0", "1", and so on; objects with fewer than two keys are skipped.
				JSONObject infos = objData.getJSONObject(rid);
				if (infos == null || infos.length() < 2) {
					continue;
				}
				String title = infos.getString("title");
				String owner = infos.getString("owner");
				String setting = infos.getString("data");
				int createtime = infos.getInt("ctime");
				if (title == null || owner == null) {
					continue;
				}
				ContentValues cv = new ContentValues();
				cv.put("title", title);
				cv.put("owner", owner);
				cv.put("remindid", rid);
				cv.put("data" , setting);
				// Subtracting the four named fields leaves the member count: with members "0" to
				// "2", length is 7 and rNumber is 3.
				int rNumber = infos.length() - 4;
				int realnumber = 0;
				cv.put("number", rNumber);
				cv.put("ctime", createtime);
				cv.put("mtime", createtime);
				cv.put("status", 1);
				cv.put("type", 1);
				// 保存模型数据
				long outsert = model.into("t_remind").values(cv).insert();
				// A failed insert skips members and cache entry for this id, so it is absent from
				// the cache and counts as new on the next sync.
				if (outsert < 0) {
					continue;
				}
				// 提醒成员
				model.from("t_remindee").where("remindid=?", rid).delete();
				// Member rows for this id are cleared first so a rerun does not duplicate them.
				// Keys "0" up to length minus 2 are probed; with length 7 it tries "0" to "5", and
				// the absent "3" to "5" are skipped by isNull.
				for (int j = 0; j < infos.length() - 1; j++) {
					String luid = String.valueOf(j);
					if (infos.isNull(luid)) {
						continue;
					}
					JSONObject luser = infos.getJSONObject(luid);
					if (luser == null) {
						continue;
					}
					String uid = luser.getString("uid");
					if (uid == null) {
						continue;
					}
					ContentValues values = new ContentValues();
					values.put("owner" , uid);
					values.put("remindid" , rid);
					values.put("ctime", nowTime);
					// 添加提醒成员
					long out = model.into("t_remindee").values(values).insert();
					if (out > 0) {
						// 添加提醒成员总数
						realnumber++;
					}
				}
				// Rewrites number when the inserted member rows differ from the field count.
				if (realnumber != rNumber) {
					// 更新真实的成员总数
					ContentValues values = new ContentValues();
					// realnumber counts only successful inserts, so the stored number matches the
					// rows actually in t_remindee.
					values.put("number", realnumber);
					model.setTable("t_remind")
						.where("remindid = ?", rid)
						.values(values).update();
				}
				RemindDataItem item = new RemindDataItem();
				// Remind keys must be decimal integers; Integer.valueOf otherwise throws
				// NumberFormatException, which the JSONException handler does not catch.
				item.setId(Integer.valueOf(rid));
				item.setIcon(null);
				item.setSetting(setting);
				// 获取提醒最新的记录
				Remindlog showlog ;
				boolean needProfile = false;
				// If a log row exists for this remind it becomes the shown log; otherwise a
				// category-2 placeholder is shown and needProfile is set.
				Cursor cursorLog = model.from("t_remindlog").where("remindid=?", rid)
									.limit(1).select();
				if(cursorLog != null && cursorLog.getCount() > 0) {
					cursorLog.moveToFirst(); 
					showlog = RemindlogTable.parseCursor(cursorLog);
				} else {
					showlog = new Remindlog("暂时还没有提醒消息", nowTime, 1);
					showlog.setCategory(2);
					showlog.setRemindId(Integer.valueOf(rid));
					needProfile = true;
				}
				item.setShowLog(showlog);
				item.setTitle(title);
				item.setRemindCreateTime(createtime);
				item.setState(DataItem.State_LOAD);
				// 添加到缓存
				app.getCacheManager().addDataItem(ValdaliaProtocol.LOCAL_DB_REMIND_ADD_ONE, "valdalia://remind.local.db.get.list", item);
				// Only reminds with no local log ask the server for their profile, passing the id,
				// "enter" false and the caller's callback to the cache manager.
				if (needProfile) {
					Bundle extra = new Bundle();
					extra.putInt("rid", Integer.valueOf(rid));
					extra.putBoolean("enter", false);
					extra.putString("url", "http://api.locator.example/R/?action=profile&rid=" + rid);
					app.getCacheManager().request(ValdaliaProtocol.HTTP_REMIND_GET_PROFILE, extra, callback);
				}
			}
			// 删除服务器未返回的提醒
			for (int i = 0; i < currentReminds.size(); i++) {
				String rId = currentReminds.get(i);
				if (rId == null) {
					continue;
				}
				deleteRemind(app, Integer.valueOf(rId));
				ok = true;
			}
		} catch (JSONException e) {
			// An exception skips the deletion pass, so stale reminds stay until a later sync
			// succeeds.
			e.printStackTrace();
		}
		return ok ? 1 : 2;
	}
	
	/**
	 * The reply supplies the new remind id and member uids; callerBundle supplies title, owner,
	 * setting and an optional addr.
	 */
	public static int parseRemindCreate(ValdaliaApp app, String data, Bundle callerBundle) {
		// Returns 0 on missing input, failed insert or a parse error, the server status if not 1,
		// -1 with no members, otherwise 1.
		int status = 0;
		if (data == null || callerBundle == null ) {
			return status;
		}
		try {
			JSONObject json = new JSONObject(data);
			status = json.getInt("status");
			if(status != 1){
				return status;
			}
			JSONObject objData = json.getJSONObject("data");
			if (objData == null) {
				return 0;
			} 
			// 新建的提醒ID
			int remindId = objData.getInt("id");
			JSONArray info = objData.getJSONArray("info");
			// -1 is returned before anything is written.
			if (info == null || info.length() <= 0) {
				return -1;
			} 
			// 缓存数据项
			RemindDataItem item = new RemindDataItem();
			item.setId(remindId);
			// 提醒实际人数
			int realnumber = 0;
			long nowTime = System.currentTimeMillis()/1000;
			DBModel model = new DBModel(app.getDBAdapter());
			item.setTime(nowTime);
			
			// Members are inserted before the t_remind row so that its number column can store how
			// many inserts succeeded.
			for(int i=0 ; i< info.length() ; i++) {
				JSONObject member = info.getJSONObject(i);
				if (member == null) {
					continue;
				}
				String uid = member.getString("uid");
				// A uid already in the item's memberList is skipped, so a repeated uid in the
				// reply is inserted once.
				if (item.memberList != null && item.memberList.contains(uid)) {
					continue;
				}
				ContentValues cvs = new ContentValues();
				cvs.put("remindid", remindId);
				cvs.put("owner", uid);
				cvs.put("ctime", nowTime);
				// 添加提醒成员
				long out = model.into("t_remindee").values(cvs).insert();
				if (out > 0) {
					// 添加提醒成员总数
					realnumber ++;
					item.addMember(uid);
				}
			}
			String title = callerBundle.getString("title");
			String owner = callerBundle.getString("owner");
			String setting = callerBundle.getString("setting");
			String address = callerBundle.getString("addr");
			if(address != null){
				item.setAddress(address);
			}
			item.setTitle(title);
			item.setSetting(setting);
			ContentValues cv = new ContentValues();
			cv.put("title", title);
			cv.put("owner", owner);
			cv.put("remindid", remindId);
			cv.put("number", realnumber);
			cv.put("ctime", nowTime);
			cv.put("mtime", nowTime);
			cv.put("status", 1);
			cv.put("data" , setting);
			cv.put("type", 1);
			cv.put("address", address);
			// 保存模型数据
			long out = model.into("t_remind").values(cv).insert();
			// Returns 0 before the cache is touched.
			if (out < 0) {
				return 0;
			}
			//构造显示日志
			Remindlog showlog = new Remindlog("暂时还没有提醒消息", nowTime, 1);
			showlog.setCategory(2);
			showlog.setRemindId(remindId);
			item.setShowLog(showlog);
			item.setState(DataItem.State_LOAD);
			// 添加到缓存
			app.getCacheManager().addDataItem(ValdaliaProtocol.LOCAL_DB_REMIND_ADD_ONE, "valdalia://remind.local.db.get.list", item);
			return 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
			
	/**
	 * 解析编辑提醒
	 */
	public static int parseRemindEdit(ValdaliaApp app, String data, Bundle callerBundle) {
		// Applies an edit the server accepted; callerBundle carries "id" plus any of title,
		// setting, addr and mtime, and only the fields present are changed.
		int status = 0;
		if (data == null || callerBundle == null ) {
			return status;
		}
		try {
			JSONObject json = new JSONObject(data);
			status = json.getInt("status");
			if(status != 1){
				return status;
			}
			int remindId = callerBundle.getInt("id");
			// The lookup uses callerBundle itself, so it must hold "id"; with no cached item the
			// method returns 0 and writes nothing.
			DataItem cacheDataItem = app.getCacheManager()
				.getDataItem(ValdaliaProtocol.LOCAL_DB_REMIND_GET_ONE, callerBundle);
			if(cacheDataItem == null){
				return 0;
			}
			RemindDataItem idataItem = (RemindDataItem) cacheDataItem;
			long nowTime = System.currentTimeMillis()/1000;
			DBModel model = new DBModel(app.getDBAdapter());
			int realnumber = 0;
			// Members are replaced only when the reply's "data" is non-null: stored rows and the
			// cached list are cleared, then each uid in info is reinserted. With null data, member
			// rows and number stay as they were.
			if(!json.isNull("data")){
				JSONObject objjosn = json.getJSONObject("data");
				// An empty data object returns 0 and an empty info array returns -1, both before
				// the old members are deleted.
				if(objjosn.length() <=0){
					return 0;
				}
				JSONArray info = objjosn.getJSONArray("info");
				if (info == null || info.length() <= 0) {
					return -1;
				} 
				model.from("t_remindee").where("remindid=?", String.valueOf(remindId)).delete();
				idataItem.clearMemberList();
				for(int i=0 ; i< info.length() ; i++) {
					JSONObject member = info.getJSONObject(i);
					if (member == null) {
						continue;
					}
					String uid = member.getString("uid");
					if (idataItem.memberList != null && idataItem.memberList.contains(uid)) {
						continue;
					}
					ContentValues cvs = new ContentValues();
					cvs.put("remindid", remindId);
					cvs.put("owner", uid);
					cvs.put("ctime", nowTime);
					// 添加提醒成员
					long out = model.into("t_remindee").values(cvs).insert();
					if (out > 0) {
						// 添加提醒成员总数
						idataItem.addMember(uid);
						realnumber ++;
					}
				}
			}
			ContentValues cv = new ContentValues();
			String title = callerBundle.getString("title");
			if(title != null){
				idataItem.setTitle(title);
				cv.put("title", title);
			}
			String setting = callerBundle.getString("setting");
			if(setting != null){
				idataItem.setSetting( setting);
				// A new setting recomputes the icon name and drops the item's bitmap, so the table
				// and the item both follow the new setting.
				String icon = idataItem.getIconRecommendName();
				idataItem.setIcon(icon);
				idataItem.setRemindBitmap(null);
				cv.put("icon", icon);
				cv.put("data" , setting);
			}
			String address = callerBundle.getString("addr");
			if(address != null){
				idataItem.setAddress(address);
				cv.put("address", address);
			}
			idataItem.setTime(nowTime);
			if(!json.isNull("data")){
				cv.put("number", realnumber);
			}
			// Bundle.getLong returns 0 when "mtime" is absent, so mtime is then written as 0.
			cv.put("mtime", callerBundle.getLong("mtime"));
			long out = model.setTable("t_remind").where("remindid = ?", String.valueOf(remindId)).values(cv).update();
			// Only a negative result fails here; an update touching zero rows still returns 1.
			if(out < 0){
				return 0;
			} 
			idataItem.setState(DataItem.State_PROFILE);
			// After the state change, the time-sort event is requested so the cached reminds can
			// be reordered.
			app.getCacheManager().requestEvent(ValdaliaProtocol.EVENT_REMIND_SORT_TIME);
			return 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Returns 0 for null data, missing required fields, no cached item or a parse error, and the
	 * server status when it is not 1. It returns -1 without setting or members, 2 if the t_remind
	 * update fails, 3 if a history row fails to insert, and otherwise 1.
	 */
	public static int parseRemindProfile(ValdaliaApp app, String data) {
		int status = 0;
		if (data == null) {
			return status;
		}
		try {
			JSONObject json = new JSONObject(data);
			status = json.getInt("status");
			if (status != 1) {
				return status;
			}
			JSONObject dataObj = json.getJSONObject("data");
			// isNull is true for absent keys as well as JSON null.
			if (dataObj.isNull("title") || dataObj.isNull("owner") || dataObj.isNull("setting") 
					|| dataObj.isNull("id")) {
				return 0;
			}
			String remindId = dataObj.getString("id");
			Bundle data2 = new Bundle();
			// The cached item is found through a Bundle keyed "id", as in parseRemindEdit.
			data2.putInt("id", Integer.valueOf(remindId));
			JSONObject setting = dataObj.getJSONObject("setting");
			if (setting == null) {
				return -1;
			}
			DataItem cacheitem = app.getCacheManager().getDataItem(
					ValdaliaProtocol.LOCAL_DB_REMIND_GET_ONE, data2);
			if (cacheitem == null) {
				return 0;
			}
			RemindDataItem ritem = (RemindDataItem) cacheitem;
			JSONArray member = dataObj.getJSONArray("member");
			if (member == null || member.length() <= 0) {
				return -1;
			}
			int realnumber = 0; // 成员总数
			long nowTime = System.currentTimeMillis() / 1000;
			DBModel model = new DBModel(app.getDBAdapter());
			// The reply's members replace the stored and cached ones.
			int oldCount = ritem.getMemberCount();
			// oldCount was read before clearing, so the comparison below sees the previous member
			// count.
			model.from("t_remindee").where("remindid=?", remindId).delete();
			ritem.clearMemberList();
			for (int i = 0; i < member.length(); i++) {
				JSONObject other = member.getJSONObject(i);
				if (other == null) {
					continue;
				}
				String uid = other.getString("uid");
				if (ritem.memberList != null
						&& ritem.memberList.contains(uid)) {
					continue;
				}
				ContentValues v = new ContentValues();
				v.put("remindid", remindId);
				v.put("owner", uid);
				v.put("ctime", nowTime);
				long out = model.into("t_remindee").values(v)
						.insert();
				if (out > 0) {
					// 添加到缓存
					ritem.addMember(uid);
					realnumber++;
				}
			}
			String desc = dataObj.getString("title");
			String username = dataObj.getString("owner");

			boolean refresh = false;
			// refresh is set when the member count, title or setting differ from the cached item,
			// and only then is t_remind rewritten, owner included. Example: 3 old members and 4
			// unique new ones set refresh even if title and setting match.
			if (oldCount != realnumber) {
				refresh = true;
			}
			if (!ritem.getTitle().equals(desc)) {
				ritem.setTitle(desc);
				refresh = true;
			}
			String settingJsonString = setting.toString();
			// The setting is compared by its serialized JSON text.
			if (!ritem.getSetting().equals(settingJsonString)) {
				ritem.setSetting(settingJsonString);
				refresh = true;
			}
			if (refresh) {
				ContentValues v = new ContentValues();
				v.put("title", desc);
				v.put("number", realnumber);
				v.put("data", settingJsonString);
				v.put("owner", username);
				long out = model.setTable("t_remind")
						.where("remindid=?", remindId).values(v)
						.update();
				// Unlike parseRemindEdit, an update that touches zero rows also counts as failure
				// here.
				if (out <= 0) {
					return 2;
				}
			}
			// Each history entry becomes a category-1 Remindlog whose message is generated from
			// app before it is stored and added to the cache item.
			if (!dataObj.isNull("history")) {
				JSONArray history = dataObj.getJSONArray("history");
				for (int i = 0; i < history.length(); i++) {
					JSONObject who = history.getJSONObject(i);
					if (who == null) {
						continue;
					}
					String uid = who.getString("uid");
					int lng = who.getInt("lng");
					int lat = who.getInt("lat");
					int acc = who.getInt("accuracy");
					int category = who.getInt("trigger");
					int time = who.getInt("time");
					Remindlog log = new Remindlog(uid, Integer.valueOf(remindId));
					log.setLatitude(lat);
					log.setLongitude(lng);
					log.setTime(time);
					log.setAccuracy(acc);
					log.setCategory(1);
					log.setTrigger(category);
					log.setOwner(uid);
					log.genMsg(app);
					log.setStatus(1);
					ContentValues values = RemindlogTable.parseData(log);
					long out = model.into("t_remindlog").values(values).insert();
					// A failed insert returns 3 at once: earlier entries stay stored and cached,
					// and the state is not set to State_PROFILE.
					if (out <= 0) {
						return 3;
					} else {
						// 添加到缓存
						ritem.addLog(log, true);
					}
				}
			}
			ritem.setState(DataItem.State_PROFILE);
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
		return 1;
	}
	
	/**
	 * Any status of 1 or lower, 0 included, removes the remind locally, while a higher status
	 * returns 0 and keeps it; extra must carry "id".
	 */
	public static int parseRemindDelete(ValdaliaApp app, String Data, Bundle extra) {
		try {
			JSONObject json = new JSONObject(Data);
			int status = json.getInt("status");
			int remindId = extra.getInt("id");
			if (status > 1) {
				return 0;
			}
			deleteRemindData(app, extra);
			return 1;
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 删除缓存与数据库中对应的提醒
	 * @param remindId 提醒ID
	 */ 
	public static int deleteRemind(ValdaliaApp app, int remindId) {
		// Returns 0 for a null app or an id of 0 or below; otherwise it deletes and returns 1.
		if(app == null || remindId <= 0){
			return 0;
		}
		Bundle extra = new Bundle();
		extra.putInt("id", remindId);
		return deleteRemindData(app, extra);
	}
	
	/**
	 * 删除数据
	 */
	private static int deleteRemindData(ValdaliaApp app, Bundle extra) {
		// Bundle.getInt gives 0 when "id" is missing, and the deletes then target remindid 0.
		int remindId = extra.getInt("id");
		DBModel model = new DBModel(app.getDBAdapter());
		// 从数据库中删除本地
		model.from("t_remind").where("remindid=?", String.valueOf(remindId)).delete();
		// 删除提醒所有成员
		model.from("t_remindee").where("remindid=?", String.valueOf(remindId)).delete();
		// 删除提醒所有提醒历史
		model.from("t_remindlog").where("remindid=?", String.valueOf(remindId)).delete();
		// 从本地缓存中删除
		app.getCacheManager().request("valdalia://remind.local.db.delete.list", extra);
		// The same Bundle goes to the cache manager's delete request, so it must hold the "id"
		// key; the result is always 1.
		return 1;
	}

}

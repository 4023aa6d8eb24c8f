package com.valdalia.client.cache;

import android.database.Cursor;
import android.os.Bundle;

import com.valdalia.client.ValdaliaProtocol;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.Remind;
import com.valdalia.client.beans.Remindee;
import com.valdalia.client.beans.Remindlog;
import com.valdalia.client.db.DBModel;
import com.valdalia.client.db.RemindTable;
import com.valdalia.client.db.RemindeeTable;
import com.valdalia.client.db.RemindlogTable;
import com.valdalia.client.model.IBaseActivity;
import com.valdalia.client.util.ZuLog;
import com.valdalia.client.util.ValdaliaDispatch;

import java.util.ArrayList;

/**
 * 提醒数据缓存
 * @see ValdaliaCacheManager
 */
public class RemindCache extends Cache {
    
    public static int MAX_PAGE_REMIND_COUNT = 30;

    @Override
    public ArrayList<DataItem> requestCache(CacheManager nCacheManager,
            String protocol, Bundle params, CacheCallback nCallback) {
        ArrayList<DataItem> ret = null;
        setStatus(0);
        ValdaliaCacheManager manager = (ValdaliaCacheManager) nCacheManager;
        if (protocol.startsWith(ValdaliaProtocol.AREA_HTTP_REMIND)) {// http交互协议
            params.putString("protocol", protocol);
            if (protocol.equals(ValdaliaProtocol.HTTP_REMIND_GET_REMIND_LIST)) {// 获取提醒列表
                manager.webGet(params, nCallback);
            } else if (protocol
                    .equals(ValdaliaProtocol.HTTP_REMIND_GET_PROFILE)) {// 获取提醒sub项数据
                manager.webGet(params, nCallback);
            } else {
                manager.webGet(params, nCallback);
            }

        } else if (protocol
                .equals(ValdaliaProtocol.LOCAL_DB_REMIND_GET_PROFILE)) {// 获取提醒记录sub项数据
            if (this.cacheData != null) {
                int remindId = params.getInt("id");
                ret = getRemindProfile(nCacheManager, remindId);
            }
        } else if (protocol.equals("valdalia://remind.local.db.delete.list")) {// 删除提醒
            int rid = params.getInt("id");
            int flag = deleteRemind(nCacheManager, rid);
            if (flag == 1) {
                setStatus(1);
                return getCacheData();
            }
            ret = acceptRemindLocalRequest(nCacheManager);
        } else if (protocol
                .equals("valdalia://remind.local.db.get_items_with_uid")) {
            String uid = params.getString("uid");
            if (uid != null) {
                setStatus(1);
                ret = getDataItemsWithUid(nCacheManager, uid);
            }
            return ret;
        } else {
        	 ret = acceptRemindLocalRequest(nCacheManager);
        }

        return ret;
    }
    
    /**
     * 获取包含uid的提醒
     * @param nCacheManager
     * @param uid
     * @return
     */
    public ArrayList<DataItem> getDataItemsWithUid(CacheManager nCacheManager,
            String uid) {
        ArrayList<DataItem> items = null;
        if (this.cacheData != null && this.cacheData.size() != 0) {
            items = new ArrayList<DataItem>();
            for (int i = 0; i < this.cacheData.size(); i++) {
                RemindDataItem item = (RemindDataItem) this.cacheData.get(i);
                if (item.getMemberList() != null
                        && item.getMemberList().contains(uid)) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    public int deleteRemind(CacheManager nCacheManager, int mid) {
        // 删除本地cache
       boolean needRefresh = false;
       int unread = 0;
    	for (int i=0;i<this.cacheData.size();i++) {
            DataItem item = this.cacheData.get(i);
            if(item.Id == mid){
            	unread = ((RemindDataItem) item).getNewLogCount();
            	this.cacheData.remove(i);
            	
            	needRefresh = true;
            	break;
            }
        }
        
        // 更新统计
        if(needRefresh){
	        Bundle bundle = new Bundle();
	        bundle.putString("action", "delete");
	        bundle.putInt("id", mid);
	        bundle.putInt("number", unread);
	        this.requestInt(nCacheManager,
	                ValdaliaProtocol.LOCAL_DB_REMIND_SET_TOTAL_UNREAD, bundle, null);
        }

        return 1;
    }

    public ArrayList<DataItem> getRemindProfile(CacheManager nCacheManager,
            int remindId) {
        ArrayList<DataItem> ret = null;
        DataItem temp = getDataWithId(remindId);
        if (temp == null) {
            return null;
        } else {
            RemindDataItem item = (RemindDataItem) temp;
            if (item.state > DataItem.State_LOAD) {
                setStatus(1);
                return getCacheData();
            } else {
                DBModel model = new DBModel(nCacheManager.app.getDBAdapter());
                item.clearLogList();
                int count = 0;
                Cursor cursor = model
                        .from("t_remindlog", RemindlogTable.TABLE_COLUMNS)
                        .where("remindid=?", String.valueOf(remindId))
                        .orderBy("ctime desc").limit(MAX_PAGE_REMIND_COUNT)
                        .select();

                boolean isMySelfRemind = false;
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        if (item.getMemberList() != null) {
                            item.getMemberList();
                        }

                        do {
                            Remindlog log = RemindlogTable.parseCursor(cursor);
                            if(log.getCategory() != 2){
                            	count++;
                            	item.addLog(log, true);
                            }
                            if (log.getCategory() == 1) {
                                isMySelfRemind = true;
                            }
                        } while (cursor.moveToNext());
                    }
                }
                if(item.getMemberCount() > 0 && isMySelfRemind){
                    item.setState(DataItem.State_PROFILE);
                }

                setStatus(1);
                ret = getCacheData();
            }

        }

        return ret;
    }

    public synchronized ArrayList<DataItem> acceptRemindLocalRequest(CacheManager nCacheManager) {
        ArrayList<DataItem> ret = null;
        ValdaliaCacheManager oCacheManager = (ValdaliaCacheManager) nCacheManager;
        String mKey = oCacheManager.getIndexKey(this.protocol,
                this.key);
        if (oCacheManager.getCache(mKey) != null) {
            this.cacheData = oCacheManager.getCache(mKey);
            setStatus(1);
            ret = getCacheData();
        } else {
            int totalUnreadCount = 0;

            if (this.cacheData == null) {
                this.cacheData = new ArrayList<DataItem>();
            }

            ValdaliaApp app = nCacheManager.app;
            DBModel model = new DBModel(app.getDBAdapter());
            Cursor cursor = model.from("t_remind", RemindTable.TABLE_COLUMNS)
                    .select();

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Remind remind = RemindTable.parseCursor(cursor);
                        if (remind != null) {
                            RemindDataItem item = new RemindDataItem();
                            item.setIcon(remind.getIcon());
                            item.setId(remind.getRid());
                            item.setTitle(remind.getTitle());
                            item.setSetting(remind.getSetting());
                            item.setAddress(remind.getAddress());
                            item.setTime(remind.getTime());
                            item.setRemindCreateTime(remind.getTime());

                            Cursor member_cursor = model
                                    .from("t_remindee",
                                            RemindeeTable.TABLE_COLUMNS)
                                    .where("remindid=?",
                                            String.valueOf(remind.getRid()))
                                    .select();
                            if (member_cursor != null
                                    && member_cursor.getCount() > 0) {
                                if (member_cursor.moveToFirst()) {

                                    if (item.getMemberList() != null) {
                                        item.getMemberList();
                                    }

                                    do {
                                        Remindee remindee = RemindeeTable
                                                .parseCursor(member_cursor);
                                        item.addMember(remindee.getOwner());
                                    } while (member_cursor.moveToNext());
                                }
                            }
                            // 显示的log，只显示第一条
                            Cursor log_cursor = model
                                    .from("t_remindlog",
                                            RemindlogTable.TABLE_COLUMNS)
                                    .where("remindid = ?",
                                            String.valueOf(remind.getRid()))
                                    .limit(1).orderBy("ctime desc").select();
                            if (log_cursor != null && log_cursor.moveToFirst()) {
                                Remindlog log = RemindlogTable
                                        .parseCursor(log_cursor);
                                if (log != null) {
                                    item.setShowLog(log);
                                }
                                item.setTime(log.getTime());
                            } else {
                                Remindlog log = new Remindlog();
                                log.setRemindId(remind.getRid());
                                log.setMsg("暂时没有提醒消息");
                                log.setCategory(4);
                                log.setTime(remind.getTime());
                                item.setTime(remind.getTime());
                                item.setShowLog(log);
                            }
                            log_cursor.close();

                            // 获取未读统计
                            Cursor count_cursor = model
                                    .from("t_remindlog",
                                            RemindlogTable.TABLE_COUNT)
                                    .where("status = 0  AND remindid = ?",
                                            String.valueOf(remind.getRid()))
                                    .select();
                            if (count_cursor != null
                                    && count_cursor.moveToFirst()) {
                                int count = count_cursor.getInt(0);
                                totalUnreadCount += count;
                                item.setNewLogCount(count);
                            }

                            item.setState(DataItem.State_LOAD);
                            addDataItem(nCacheManager, item);
                        }

                    } while (cursor.moveToNext());
                    this.sortItemsByTime();
                }
                cursor.close();
            }

            if (totalUnreadCount > 0) {
                oCacheManager.cache(
                        ValdaliaProtocol.LOCAL_DB_REMIND_TOTAL_UNREAD,
                        totalUnreadCount);
            }
            if (oCacheManager.getCache(mKey) == null) {
            		if(this.cacheData.size() <= 0
            				&& oCacheManager.cache(ValdaliaProtocol.HTTP_REMIND_GET_REMIND_LIST) == null){// 本地没有数据，需要主动去拉取一次
	            		ValdaliaDispatch.schedule(new Runnable() {
		    				
		                    @Override
		                    public void run() {
		                        ZuLog.d("RemindList", "get remind list");
		                        Bundle args= new Bundle();
		                        args.putString("url", "http://api.locator.example/R/?action=list");
		                        oCacheManager.request(
		                                ValdaliaProtocol.HTTP_REMIND_GET_REMIND_LIST, args,
		                                ((IBaseActivity) app.getMainActivity())
		                                                            .getAdapter());
		                        
		                    }
		                }, 3L, (byte) 4);  
            		}
            	
            	
                oCacheManager.cache(mKey, this.cacheData);
            }
            setStatus(1);
            ret = getCacheData();
        }
        return ret;
    }

    @Override
    public int addDataItem(CacheManager nCacheManager, String protocol,
            String key, DataItem item) {
        int ret = 0;
        if (ValdaliaProtocol.LOCAL_DB_REMIND_ADD_ONE.equals(protocol)) {
            addDataItem(nCacheManager, item);
            this.sortItemsByTime();
            ret = 1;
        }

        return ret;
    }

    @Override
    public DataItem getDataItem(CacheManager nCacheManager, String protocol,
            Bundle params) {
        DataItem ret = null;
        if (this.cacheData != null) {
            if (params != null) {
                int id = params.getInt("id");
                ret = getDataWithId(id);
            }
        }
        return ret;
    }

    private DataItem getDataWithId(int id) {
        for (int i = 0; i < this.cacheData.size(); i++) {
            DataItem item = this.cacheData.get(i);
            if (item.Id == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public boolean isProtocolArea(String protocol) {
        return protocol.startsWith(ValdaliaProtocol.AREA_REMIND);
    }

    @Override
    public int requestInt(CacheManager nCacheManager, String protocol,
            Bundle params, CacheCallback nCallback) {
        ValdaliaCacheManager manager = (ValdaliaCacheManager) nCacheManager;
        if (protocol.equals(ValdaliaProtocol.LOCAL_DB_REMIND_GET_TOTAL_UNREAD)) {
            Object obj = manager
                    .cache(ValdaliaProtocol.LOCAL_DB_REMIND_TOTAL_UNREAD);
            if (obj != null) {
                this.setIntegerData((Integer) obj);
            } else {
                this.setIntegerData(0);
            }

        } else if (protocol
                .equals(ValdaliaProtocol.LOCAL_DB_REMIND_SET_TOTAL_UNREAD)) {
            String action = "";
            if (!params.containsKey("action")) {
                action = "set";
            } else {
                action = params.getString("action");
            }
            int number = params.getInt("number", -1);

            if (number >= 0 && action != null) {
                int total = 0;
                Object obj = manager
                        .cache(ValdaliaProtocol.LOCAL_DB_REMIND_TOTAL_UNREAD);
                if (action.equals("add")) {
                    if (obj != null) {
                        total = (Integer) obj;
                        total += number;
                    } else {
                        total = number;
                    }
                    manager.cache(
                            ValdaliaProtocol.LOCAL_DB_REMIND_TOTAL_UNREAD, total);
                    this.setIntegerData(total);
                } else if (action.equals("delete")) {
                    if (obj != null) {
                        total = (Integer) obj;
                        total -= number;
                        if (total < 0) {
                            total = 0;
                        }
                    } else {
                        total = 0;
                    }
                    manager.cache(
                            ValdaliaProtocol.LOCAL_DB_REMIND_TOTAL_UNREAD, total);
                } else if (action.equals("set")) {
                    manager.cache(
                            ValdaliaProtocol.LOCAL_DB_REMIND_TOTAL_UNREAD, number);
                }

                this.sortItemsByTime();

            }
        }


        return 1;
    }
    
    @Override
	public int requestEvent(CacheManager nCacheManager, String protocol,
			Bundle params, CacheCallback nCallback) {
      this.setStatus(1);
      ValdaliaCacheManager manager = (ValdaliaCacheManager) nCacheManager;
        if (protocol.equals(ValdaliaProtocol.EVENT_REMIND_NET_STATICMAP_GOOGLE)) {  // 获取googlemap的静态地图图片网络地址
			int lng = params.getInt("lng");
			int lat = params.getInt("lat");
			int zoom = params.getInt("zoom");
			float lOgnFloat = (float)(lng/1e6);
			float latFloat = (float)(lat/1e6);
			String url = "http://maps.google.com/maps/api/staticmap?center=";
			url += latFloat + "," + lOgnFloat;
			url+= "&zoom=" + zoom + "&size=200x200";
			url += "&markers=icon:http://img.locator.example/pin.png%7C";
			url += latFloat +","+ lOgnFloat;
			url += "&sensor=true&language=zh_cn";
			
			params.putString("url", url);
			params.putString("protocol", protocol);
            manager.webGet(params, nCallback);
		}else if(protocol.equals(ValdaliaProtocol.EVENT_REMIND_SORT_TIME)){
			this.sortItemsByTime();
			return 1;
		}
        
      return 0;
	}
}

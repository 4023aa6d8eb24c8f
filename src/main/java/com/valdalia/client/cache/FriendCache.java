/*
 * Keeps the friend list for the master uid in memory, backed by the t_friend table rows for that
 * master. The list loads lazily: initCache seeds it with the secretary entry and hands it to the
 * manager under the list protocol. loadFriendData then fills it from the table or, when the table
 * has no rows, from a contacts file whose entries are also written to the table. Protocols under
 * the friend area add, list, delete, expire, purge and sort entries, applying each change to both
 * the list and the table. Ids are the uid's hashCode, which addDataItem uses to skip duplicates,
 * and FriendDataItemComparator puts FOREVER entries first.
 */
package com.valdalia.client.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.valdalia.client.Valdalia;
import com.valdalia.client.ValdaliaProtocol;
import com.valdalia.client.beans.Contacter;
import com.valdalia.client.db.DBModel;
import com.valdalia.client.db.FriendTable;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.util.ZuLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FriendCache extends Cache {

	private FriendDataItemComparator sortWithShare=new FriendDataItemComparator();

	private void initCache(CacheManager cacheManager){
		if(cacheData == null){
			cacheData = new ArrayList<DataItem>();
			//秘书是首位。
			FriendDataItem secretary = cacheManager.app.getSecretary(Valdalia.Mishu_Number);
			if(secretary!=null) cacheData.add(secretary) ;
			((ValdaliaCacheManager)cacheManager).cache(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_LIST, cacheData);
		}
	}

	@Override
	public int addDataItem(CacheManager cacheManager, String protocol, String key, DataItem newItem) {
		// Loads first so that the new friend joins the existing list rather than an empty one.
		if (cacheData == null)
			loadFriendData(cacheManager);
		// Only the add-one protocol inserts; any other protocol returns 1 with no change.
		if (protocol == ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_ADD_ONE
				&& newItem != null) {	
			FriendDataItem obj = (FriendDataItem)newItem;
			// An id of 0 is replaced with the uid's hashCode, the same id loadFriendData assigns,
			// so an already cached friend is skipped in memory, though the table insert below
			// still runs.
			if (obj.getId() == 0) {
				obj.setId(obj.getUid().hashCode());
			}
			addDataItem(cacheManager, obj);
			Collections.sort(cacheData, sortWithShare);
			DBModel model = new DBModel(cacheManager.app.getDBAdapter());
			ContentValues cvs = FriendTable.parseData(obj);
			cvs.put("master", cacheManager.app.getMasterUid());
			long insertid = model.into("t_friend").values(cvs).insert(); 
			// insert returns the new row id; only a positive id is logged.
			if(insertid > 0) ZuLog.d("FriendCache","Insert one record,"+ obj.getUid() + ":"+insertid);
		}
		return 1;
	}

	@Override
	public DataItem getDataItem(CacheManager cacheManager, String protocol, Bundle bundle){
		DataItem item = null;
		// Returns null when the list is not loaded yet, when bundle is null or when no uid
		// matches; it never triggers a load.
		if (cacheData != null && bundle != null) {
			String uid = bundle.getString("uid");
			item = getDataWithUid(uid);
		}
		return item;
	}
	
	private DataItem getDataWithUid(String uid){
		DataItem item ;
		for(int i=0;i<cacheData.size();i++){
			item = (FriendDataItem) cacheData.get(i);
			// uid must be non-null, since equals is called on it.
			if(uid.equals(((FriendDataItem) item).getUid()))
				return item;
		}
		return null;
	}

	@Override
	public ArrayList<DataItem> requestCache(CacheManager cacheManager, String protocol, Bundle bundle, CacheCallback callback) {
		ArrayList<DataItem> list = null;
		//好友数据	
		setStatus(CACHE_HANDLED);
		if (protocol.equals(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_LIST)) {
			
			ValdaliaCacheManager oCacheManager=((ValdaliaCacheManager)cacheManager);
			String mKey = oCacheManager.getIndexKey(protocol,this.key);
			// A hit in the manager's cache returns the in-memory list; otherwise loadFriendData
			// loads it.
			if(oCacheManager.getCache(mKey)!= null)
				list = getCacheData();
			else
				list = loadFriendData(cacheManager);
		}else if(protocol.equals(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_DELETE_ONE)){
			String uid = bundle.getString("uid");
			deleteFriend(cacheManager,uid);
			list = getCacheData();
		}
		return list;
	}

	private int deleteFriend(CacheManager cacheManager,String uid){
		int count=0;
		boolean delete = false;
		if(cacheData!=null){
			for(int i=0;i<cacheData.size();i++){
				FriendDataItem item = (FriendDataItem) cacheData.get(i);
				if(uid.equals(item.getUid())){
					cacheData.remove(i);
					delete=true;
					count++;
				}
			}
		}
		ZuLog.fileLog("FriendCache", "count:"+count);
		// The table row is deleted only if a matching entry was removed from memory; the result is
		// 1 either way.
		if(delete==true){
			DBModel db = new DBModel(cacheManager.app.getDBAdapter());
			db.from("t_friend").where("uid=?", uid).where("master=?",cacheManager.app.getMasterUid()).delete();
		}
		return 1;
	}

	public synchronized ArrayList<DataItem> loadFriendData(CacheManager cacheManager){
		ValdaliaCacheManager oCacheManager = (ValdaliaCacheManager) cacheManager;
		// Once the list is loaded, the table is not read again.
		if(cacheData!=null) return getCacheData();
		initCache(cacheManager);
		DBModel model = new DBModel(cacheManager.app.getDBAdapter());
		Cursor cursor = model.from("t_friend", FriendTable.TABLE_COLUMNS)
				.where("master=?", cacheManager.app.getMasterUid()).select();
		// With no table rows, the contacts file for the master uid is used instead, and each
		// contact is cached and inserted so that the next load reads it from the table; this
		// branch does not sort.
		if (cursor == null || cursor.getCount() <= 0) {
			Contacter contacter = FileUtil.getContacters(oCacheManager.app.getMasterUid());
			if (contacter == null)
				return getCacheData();
			ArrayList<DataItem> friends = contacter.getContacts();
			if (friends == null)
				return getCacheData();
			ContentValues cv;
			int count = friends.size();
			// 保存数据
			FriendDataItem item;
			for (int index = 0; index < count; index++) {
				DataItem dataItem = friends.get(index);
				if (dataItem != null) {
					item = (FriendDataItem) dataItem;
					// The id is always rebuilt from the uid, so contacts sharing a uid collapse
					// into one cached entry.
					item.setId(item.getUid().hashCode());
					addDataItem(cacheManager, item);
					cv = FriendTable.parseData(item);
					cv.put("master", cacheManager.app.getMasterUid());
					model.into("t_friend").values(cv).insert();
				}
			}
		} else {
			FriendDataItem item=null;
			if (cursor.moveToFirst()) {
				do {
					 item = FriendTable.parseCursor(cursor);
					if (item != null && item.getUid() != null ) {
						// The master's own row is pinned as FOREVER, so ALLEXPIRE skips it and it
						// sorts first.
						if(item.getUid().equals(cacheManager.app.getMasterUid())){
							item.setState(DataItem.State_FOREVER);
						}
						item.setId(item.getUid().hashCode());
						addDataItem(cacheManager, item);
						Collections.sort(cacheData, sortWithShare);
					}
				} while (cursor.moveToNext());
			}
		}
		return getCacheData();
	}
	
	
	
	@Override
	public int requestEvent(CacheManager cacheManager, String protocol, Bundle bundle, CacheCallback callback){
		// Loads before any event so that counts and removals cover the full list.
		if (cacheData == null)
			loadFriendData(cacheManager);
		// Marks every friend EXPIRED except FOREVER items and category 1, and returns the count.
		if(protocol.equals(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_ALLEXPIRE)){
			setStatus(CACHE_HANDLED);
			int count = cacheData.size();
			int tag =0;
			for(int i=0;i< count;i++){
				DataItem item = cacheData.get(i);
				if(item != null){
					FriendDataItem friendDataItem= (FriendDataItem)item;
					if(friendDataItem!=null && friendDataItem.getState() != DataItem.State_FOREVER && friendDataItem.getCategory()!=1 ){
						cacheData.get(i).setState(DataItem.State_EXPIRED);
						tag++;
					}
				}
			}
			return  tag;			
		}else if(protocol.equals(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_REMOVEEXPIRE)){
			int count = cacheData.size();
			int tag =0;
			DBModel model = new DBModel(cacheManager.app.getDBAdapter()); 
			for(int i=0;i< count;i++){
				DataItem item = cacheData.get(i);
				if(item != null){
					// EXPIRED entries leave both the table and the list; i and count step back
					// after each removal so the shifted entry is checked. Example: after ALLEXPIRE
					// expired 3 of 5 friends, this returns 3 and leaves 2 entries.
					if(item.getState() == DataItem.State_EXPIRED){
						FriendDataItem friendItem= (FriendDataItem)item;
						model.from("t_friend").where("uid = ?", friendItem.getUid()).
						where("master=?",cacheManager.app.getMasterUid()).delete();
						cacheData.remove(i);
						i--;
						count--;
						tag++;
					}
				}
			}
			setStatus(CACHE_HANDLED);
			return  tag;	
		}else if(protocol.equals(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_LIST_SORT)){
			setStatus(CACHE_HANDLED);
			if (cacheData == null)
				return 0;
			// Sorting returns 0 through the fall-through below.
			Collections.sort(cacheData, sortWithShare);
		}else if (protocol.equals("valdalia://friend.local.db.data.delete.all.friends")) {
			int count = cacheData.size();
			int tag =0;
			DBModel model = new DBModel(cacheManager.app.getDBAdapter());
			for(int i=0;i<count;i++){
				DataItem item = cacheData.get(i);
				if(item != null){
					FriendDataItem friendItem= (FriendDataItem)item;
					int category =friendItem.getCategory();
					// Keeps only categories 1, 2 and 3; every other friend is deleted from the
					// table and the list, and the number removed is returned.
					if(!(category==2)&&!(category==3)
							&&!(category==1)){
						model.from("t_friend").where("uid = ?", friendItem.getUid()).
                        where("master=?",cacheManager.app.getMasterUid()).delete();
						cacheData.remove(i);
						i--;
						count--;
						tag++;
					}	
				}
			}
			setStatus(CACHE_HANDLED);
			return  tag;			
		}
		// Other friend protocols leave the status as it was and return 0.
		return 0;
	}

	@Override
	public int requestInt(CacheManager cacheManager, String protocol, Bundle bundle, CacheCallback callback) {
		int ret = 0;
		// Always 0, so CacheManager's requestInt never stops at this cache.
		return ret;
	}

	@Override
	public boolean isProtocolArea(String protocol) {
		// protocol must be non-null; CacheManager checks this before calling.
		return protocol.startsWith(ValdaliaProtocol.AREA_FRIEND);
	}
	public class FriendDataItemComparator implements Comparator<DataItem>
    {
		
		public int compare(DataItem t1, DataItem t2){
			int rv = 0;
			
			// FOREVER entries sort ahead of all others; otherwise FriendDataItem's own compareTo
			// decides.
			if(t2.getState() == DataItem.State_FOREVER){
                    rv= 1;
            }else if(t1.getState() == DataItem.State_FOREVER){
                    rv= -1;
            }else{
				FriendDataItem friendDataItem1= (FriendDataItem)t1;
				FriendDataItem friendDataItem2= (FriendDataItem)t2;
                rv = friendDataItem1.compareTo(friendDataItem2);
            }
            	return rv;
        }
    }

}

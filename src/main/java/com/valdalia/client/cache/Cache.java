package com.valdalia.client.cache;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One protocol area in the manager's chain. CacheManager calls parse and then a request method,
 * and for list and event requests it stops at the first cache whose status is CACHE_HANDLED.
 */
public abstract class Cache {
	public static final int CACHE_PASSED=0;
	public static final int CACHE_HANDLED=1;
	protected ArrayList<DataItem> cacheData;//缓存数据
	protected int totalData; //数据总量
	public String key;
	protected int status = CACHE_PASSED;
	public String protocol;
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * 获得INT数据。
	 * @return
	 */
	public int getIntegerData() {
		return totalData;
	}
	public void setIntegerData(int totalData) {
		this.totalData = totalData;
	}
	/**
	 * 获得列表数据
	 * @return
	 */
	public ArrayList<DataItem> getCacheData() {
		return cacheData;
	}
	public Cache(){
	}
	public void setCacheData(ArrayList<DataItem> cacheData) {
		this.cacheData = cacheData;
	}
	/**
	 * 解析请求参数，记录协议和 extra 中的 key。
	 * @param protocol
	 * @param extra
	 */	
	public boolean parse(String protocol, Bundle extra){
		// The key is reset on every call, so a request without extra never reuses the previous
		// request's key.
		this.protocol=protocol;
		if(extra!=null){
			this.key=extra.getString("key");
		}else{
			this.key=null;
		}
		return true;
	}
	/**
	 * 从缓存队列中获取对象。
	 * @param cacheManager
	 * @param protocol
	 * @return
	 */
	public abstract ArrayList<DataItem> requestCache(CacheManager cacheManager, String protocol, Bundle bundle, CacheCallback callback);
	/**
	 * 通用的 回调接口
	 * @param cacheManager
	 * @param protocol
	 * @param key
	 * @param newItem
	 * @return
	 */
	public abstract int addDataItem(CacheManager cacheManager, String protocol, String key, DataItem newItem);
	/**
	 * 通用的请求 接口
	 * @param cacheManager
	 * @param protocol
	 * @param bundle
	 * @return
	 */
	public abstract DataItem getDataItem(CacheManager cacheManager, String protocol, Bundle bundle);
	public abstract int requestEvent(CacheManager cacheManager, String protocol, Bundle bundle, CacheCallback callback);
	/**
	 * 请求整型数据
	 * @param cacheManager
	 * @param protocol
	 * @param bundle
	 * @param callback
	 * @return
	 */
	public abstract int requestInt(CacheManager cacheManager, String protocol, Bundle bundle, CacheCallback callback);
	
	/**
	 * 判断Cache 是否要处理次协议。 根据 protocol 判断。
	 * @param protocol
	 * @return
	 */
	public abstract boolean isProtocolArea(String protocol);
	/**
	 * 按时间从新到旧排序
	 */
	protected void sortItemsByTime() {
		DataItemComparator comp = new DataItemComparator();
		if (cacheData == null || cacheData.isEmpty())
			return;

		Collections.sort(cacheData, comp);
	}

	/**
	 * 添加节点
	 * @param cacheManager
	 * @param dataItem
	 */
	protected void addDataItem(CacheManager cacheManager, DataItem dataItem) { 
		if (cacheData == null)
			cacheData = new ArrayList<DataItem>();
		if (dataItem != null) {
			int size = cacheData.size();
			for (int i = 0; i < size; i++) {
				// Ids are unique within the list, so an item whose id is already present is
				// dropped rather than replaced.
				if (cacheData.get(i).getId() == dataItem.getId())
					return;
			}
			cacheData.add(dataItem);
		}
	}
	
	/**
	 * After this, cacheData is null, so loaders that test for null build the list again.
	 */
	public int clear(){
		if(cacheData!=null) cacheData.clear();
		cacheData = null;
		totalData=0;
		protocol=null;
		key=null;
		return 0;
	}
	/**
	 * Sorts newest first because a larger time comes earlier; for example, times 5 and 9 end up in
	 * the order 9, 5.
	 */
	public class DataItemComparator implements Comparator<DataItem> {
		@Override
		public int compare(DataItem t1, DataItem t2) {
			return (t1.getTime() < t2.getTime()) ? 1 :
				(t1.getTime() > t2.getTime()) ? -1 : 0;
		}
	
	}
	
}

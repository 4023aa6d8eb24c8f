/*
 * Sends protocol requests to the linked Cache objects and keeps two maps: one of object entries by
 * index key, one of DataItem lists. It also runs web GET and POST requests. uriRequest stores a
 * timestamped condition under each request key and turns down a repeat within MIN_REQUEST_SPAN
 * seconds. Only keys not starting with "cache:" are passed to the helper and a load thread. A
 * single shared instance comes from _getInstance.
 */
package com.valdalia.client.cache;

import android.os.Bundle;

import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.util.MD5;

import java.util.ArrayList;
import java.util.HashMap;

public class ValdaliaCacheManager extends CacheManager {
	
	public static final String TAG = "ValdaliaCacheManager";
	
	public static final String CACHE_DEL = "action_DELETE";
	public static final int    CACHE_EMPTY = 0xFFFF0001;
	private static final int MIN_REQUEST_SPAN = 10;
	public ValdaliaCacheManager(ValdaliaApp app) {
		super(app);
	}
	
	private static ValdaliaCacheManager _instance = null;
		
	///////public interface///////////////////////////////
	public ArrayList<DataItem> request(String protocal) {
		return request(protocal, null, null);
	}
	public ArrayList<DataItem> request(String protocal, Bundle condition) {
		return request(protocal, condition, null);
	}
	
	
	public int requestEvent(String protocal,CacheCallback callback) {
		return requestEvent(protocal, null, callback);
	}
	public int requestEvent(String protocal, Bundle condition) {
		return requestEvent(protocal, condition, null);
	}
	public int requestEvent(String protocal) {
		return requestEvent(protocal, null, null);
	}
	
	public int requestInt(String protocal, Bundle condition) {
		return requestInt(protocal, condition, null);
	}
	public int requestInt(String protocal) {
		return requestInt(protocal, null);
	}
	
	/**
	 * Only caches whose area matches the protocol are asked, in the order of linkedCache. The
	 * first non-null item wins. Each cache parses the condition and is read while locked, so the
	 * two steps are not interleaved.
	 */
	public DataItem getDataItem(String protocal, Bundle condition) {
		if (protocal != null) {
			for (Cache link : linkedCache) {
				if (link.isProtocolArea(protocal)) {
					synchronized (link) {
						link.parse(protocal, condition);
						DataItem dataitem = link.getDataItem(this, protocal, condition);
						
						if (dataitem != null) {
							return dataitem;
						}
					}
				}
			}
		}
		return null;
	}
	
	public DataItem getDataItem(String protocal, int id) {
		Bundle condition = new Bundle();
		condition.putInt("id", id);		
		return getDataItem(protocal, condition);
	}
	
	public DataItem getDataItem(String protocal, String uid) {
		DataItem result = null;
		if (uid == null) {
			result = null;
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("uid", uid);
			result = getDataItem(protocal, bundle);
		}
		return result;
	}
	
	
	/**
	 * The condition string is not passed to parse, which gets null. The first cache that returns 1
	 * ends the search.
	 */
	public int addDataItem(String protocal, String condition, DataItem d) {
		if (protocal != null) {
			for (Cache link : linkedCache) {
				if (link.isProtocolArea(protocal)) {
					synchronized (link) {
						link.parse(protocal, null);
						int result = link.addDataItem(this, protocal, condition, d);
						if (result == 1) {
							return 1;
						}
					}
				}
			}
		}
		return 0;
	}

	
	
	public void cache(String mkey, ArrayList<DataItem> cacheData) {
		if (memCache == null) {
			memCache = new HashMap<String, ArrayList<DataItem>>();
		}
		memCache.put(mkey, cacheData);
	}
	/**
	 * One method does three jobs. A null cacheData reads the entry, CACHE_DEL removes it, and any
	 * other value is stored. The result is the value read, removed or replaced. When both
	 * cacheData and the map are null, nothing is created and the result is null.
	 */
	public Object cache(String protocal, String sid, Object cacheData) {
		Object result = null;
		synchronized (this) {
			if (cacheData != null || cache != null) {
				if (cache == null) {
					cache = new HashMap<String, Object>();
				}
				
				String m_key = getIndexKey(protocal, sid);
	
				if (cacheData == null) { // to get
					synchronized (this) {
						result = cache.get(m_key);
					}
				} else { 
					if (cacheData.equals(CACHE_DEL)) { // to delete
						result = cache.remove(m_key);
					} else {
						result = cache.put(m_key, cacheData);
					}
				}
			}
		}
		return result;
	}
	
	public Object cache(String protocal) {
		return cache(protocal, null, null);
	}
	
	public Object cache(String protocal, Object cacheData) {
		return cache(protocal, null, cacheData);
	}
	
	public ArrayList<DataItem> getCache(String mkey) {
		ArrayList<DataItem> result = null;
		if (memCache != null) {
			synchronized (this) {
				result = memCache.get(mkey);
			}
		}

		return result;
	}
	
	public boolean isContains(String key) {
		boolean result = false;
		
		
		return result;
	}
	
	
	///////inner use///////////////////////////////
	public static ValdaliaCacheManager _getInstance(ValdaliaApp valdaliaApp) {
		if (_instance == null) {
			_instance = new ValdaliaCacheManager(valdaliaApp);
		}
		
		return  _instance;
	}

	
	// refuses a repeated request for the same key within MIN_REQUEST_SPAN seconds
	protected synchronized boolean uriRequest(String key, Bundle condition, CacheCallback callback) {
		boolean result = true;
		// The stored entry is the condition bundle that an earlier request for this key saved.
		Object object = cache(key);
		int now = (int)(System.currentTimeMillis()/1000);
		if (object != null) {
			Bundle bObject = (Bundle) object;
			int ctime = bObject.getInt("ctime");
			
			// E.g. a stored ctime of 1000 and a now of 1005 give 5, which is under 10, so the
			// request is refused and the stored bundle is left as it is.
			if (now -ctime < MIN_REQUEST_SPAN) {
				result = false;
				return result;
			}
		} 
		
		// The timestamp is written into the caller's bundle, which then becomes the cached entry.
		condition.putInt("ctime", now);
		cache(key, condition);
		if (!key.startsWith("cache:")) {
			// A load thread is started only when helper.put returns 0.
			if (helper.put(key, callback) == 0) {
				runLoadThread(condition);
			}
		}
		
		return result;
		
	}
	
	public void webGet(Bundle condition, CacheCallback callback) {
		if (condition != null) {
			
			String key = getIndexKey(condition);
			
			if (key != null) {
				String rand = condition.getString("rand");
				if (rand != null) {
					// A rand value makes the key different, so the repeat check does not apply to
					// it.
					key = key + "@" + rand;
				}
				condition.putString("key", key);
				condition.putString("method", "GET");
				uriRequest(key, condition, callback);
			}
		}
	}
	public void webGet(String protocal, String urlname, CacheCallback callback) {
		if (urlname != null) {
			Bundle condition = new Bundle();
			condition.putString("url",urlname );
			if (protocal != null)
				condition.putString("protocol", protocal);
			webGet(condition, callback);
		}
	}
	public void webPost(Bundle condition, CacheCallback callback) {
		if (condition != null) {
			
			String key = getIndexKey(condition);
			if (key != null) {
				
				String post = condition.getString("data");
				// The POST body is hashed with the key, so one URL with different bodies gets
				// separate keys and is checked separately.
				String md5key = MD5.md5(key + post, false);
				
				String rand = condition.getString("rand");
				if (rand != null) {
					md5key = md5key + "@" + rand;
				}
				
				condition.putString("key", md5key);
				condition.putString("method", "POST");
				uriRequest(md5key, condition, callback);
			}
		}
	}
	
	public boolean isCacheTime(int ctime) {
		boolean result = false;
		if (ctime >= 0) {
			Bundle condition = new Bundle();
			condition.putInt("ctime", ctime);
			// The "cache:" prefix means only the timestamp check and its record take place, with
			// no load thread. The result is false while the last check is under MIN_REQUEST_SPAN
			// seconds old.
			result = uriRequest("cache://time.test", condition, null);
		}
		
		return result;
	}

}

/*
 * Routes cache requests along a fixed chain of Cache handlers and runs network requests on worker
 * threads. request, requestEvent and requestInt walk the chain in order and give the call to each
 * cache whose protocol area matches, holding that cache's lock. They stop at the first cache that
 * marks itself handled, or, for requestInt, at the first that returns 1. runLoadThread queues a
 * request bundle for a worker thread, which sends it as a GET or POST and stores the response in
 * the bundle. The worker then posts the bundle to a main-thread Handler, which passes it to
 * CallbackManager to notify the callbacks registered under the request key. The static helper and
 * handler are shared by every instance.
 */
package com.valdalia.client.cache;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.valdalia.client.activity.R;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.net.HttpException;
import com.valdalia.client.util.ZuLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 缓存使用，与 stubManager 相配套。 CacheManager因为要对多个cache 进行管理，所以可以用Adapter模式
 * 对Cache进行管理， 此处是顺序执行 looper。 ===========================================
 * 协议基本是针对某一个数据进行响应，所以在创建缓存的时候，尽量协议越细化越好。 ===========================================
 * 
 */

public class CacheManager {
	public final static String TAG = "CacheManagerFactory";
	protected Map<String, ArrayList<DataItem>> memCache;// 利用缓存队列独立去维护每个IndexKey的缓存数据
	protected Map<String, Object> cache;// 利用缓存队列独立去维护每个IndexKey的缓存数据
	/**
	 * Static so that the static cacheHandler can reach it; each new CacheManager replaces it,
	 * dropping callbacks registered with the previous one.
	 */
	protected static CallbackManager helper;
	protected Queue<Cache> linkedCache;
	protected final int type_NORMAL = 1;
	protected final int type_TASK_GOOGLE = 2;
	/**
	 * Pending request bundles shared by every normal worker thread; put blocks once 40 bundles are
	 * waiting.
	 */
	protected BlockingQueue<Bundle> mUrlList = new ArrayBlockingQueue<Bundle>(
			40);
	protected ArrayList<RequestNetTask> netTaskList = new ArrayList<RequestNetTask>();
	protected RequestNetTask mTask = new RequestNetTask();
	protected ValdaliaApp app;
	protected HttpManager mHttpManager;
	public CacheManager(ValdaliaApp app) {
		this.app = app;
		linkedCache = new LinkedList<Cache>();
		// Order matters: the routers stop at the first matching cache that reports itself handled,
		// so earlier caches win where protocol areas overlap.
		linkedCache.add(new RemindCache());
		linkedCache.add(new ThirdAPICache());
		linkedCache.add(new PositionCache());
		linkedCache.add(new FriendCache());
		mHttpManager = new HttpManager(app);
		helper = new CallbackManager();
	}

	/**
	 * 缓存管理及请求管理 scope：内部 Cache调用 来请求结果。 主要根据缓存状态来判断是否要请求网络。
	 * 
	 * @param protocol
	 * @return
	 */
	public ArrayList<DataItem> request(String protocol, Bundle bundle, CacheCallback callback) {
		ArrayList<DataItem> returnDataItems = null;
		if(protocol!=null){
			for(Cache link : linkedCache) {
				if(link.isProtocolArea(protocol)) {
					// The lock is needed because parse overwrites the cache's shared protocol and
					// key fields, which the request method then reads.
					synchronized (link) {
						link.parse(protocol, bundle);
						returnDataItems = link.requestCache(this, protocol, bundle, callback);
						if(link.getStatus() == Cache.CACHE_HANDLED)
							return returnDataItems;
					}		
				}
			}
		}
		// Null both for a null protocol and when no matching cache reports itself handled.
		return null;
	}

	/**
	 * 外部请求 来向Cache 请求 Event 结果。
	 * 
	 * @param protocol
	 * @param bundle
	 * @return
	 */
	public int requestEvent(String protocol, Bundle bundle, CacheCallback callback) {
		int ret = 0;
		if(protocol!=null){
			for(Cache link : linkedCache) {
				if(link.isProtocolArea(protocol)) {
					synchronized (link) {
						link.parse(protocol, bundle);
						ret = link.requestEvent(this, protocol, bundle, callback);
						if(link.getStatus() == Cache.CACHE_HANDLED){
							return ret;
						}
					}
					
				}
			}
		}
		return 0;
	}

	public int requestInt(String protocol, Bundle bundle, CacheCallback callback) {
		int ret = 0;
		if(protocol!=null){
			for(Cache link : linkedCache) {
				if(link.isProtocolArea(protocol)) {
					synchronized (link) {
						link.parse(protocol, bundle);
						ret = link.requestInt(this, protocol, bundle, callback);
						// Unlike the other routers, handling is signalled by a return of 1, and
						// the answer is the cache's stored totalData, not ret.
						if(ret == 1){
							return link.getIntegerData();
						}
					}
				}
			}
		}
		return 0;
	}

	public int clear(){
		int ret = 0;
		if (linkedCache != null) {
			for(Cache cache: linkedCache){
				ret = cache.clear();
			}
			// Here cache is the Map field, since the loop variable is out of scope; the map is
			// emptied and nulled, while memCache is only emptied.
			if (cache != null) {
				cache.clear();
				cache = null;
			}
			if (memCache != null)
				memCache.clear();
			// The last cache's clear result.
			return ret;
		}
		return 0;
	}




	protected synchronized void runLoadThread(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		// 如果没有网络，就不去请求了。
		if (!app.isNetWorkAvailable()) {
			// With no network the bundle goes straight to the handler with requestCode -1, an
			// error message and no response, so the registered callbacks still fire.
			bundle.putInt("requestCode", -1);
			bundle.putString("message", app.getString(R.string.nonetwork));
			Message m = cacheHandler.obtainMessage(HANDLER_MESSAGE_ID);
			m.setData(bundle);
			cacheHandler.sendMessage(m);
			return;
		}

		int i = 0;

		// Drops terminated workers, stepping i back so that the shifted slot is rechecked, and
		// stops at the first WAITING worker, which is blocked in take and can pick up the new
		// bundle.
		for (i = 0; i < netTaskList.size(); i++) {
			RequestNetTask task = netTaskList.get(i);
			if (task != null) {
				Thread.State state = task.getState();
				if (Thread.State.TERMINATED == state) {
					// 如果终止了， 则删除任务。
					netTaskList.remove(i);
					i--;
				} else if (Thread.State.WAITING == state) {
					break;
				}
			}
		}
		// i reaches the list size only when no waiting worker was found, e.g. with an empty list
		// or with one worker still inside safeRequest; one more worker is then started.
		if (i == netTaskList.size()) {
			RequestNetTask reqNetTask = new RequestNetTask();
			reqNetTask.setTaskParams(mUrlList, type_NORMAL).start();
			netTaskList.add(reqNetTask);
		}

		// Queued after the worker check, so a newly started worker just blocks in take until this
		// put arrives.
		addUrlToDownloadQueue(mUrlList, bundle);
	}

	private class RequestNetTask extends Thread {
		/**
		 * Seconds that a non-permanent worker waits for a bundle before it exits.
		 */
		static private final int TIMEOUT = 180;
		private volatile boolean mTaskTerminated = false;
		BlockingQueue<Bundle> queue;
		// 如果是非永久模式，等待超时后就退出，如果是永久模式 就一直等待。
		private boolean isPermanent = true;
		private int type_TASK;

		public RequestNetTask setTaskParams(BlockingQueue<Bundle> _queue,
				int type) {
			queue = _queue;
			this.type_TASK = type;
			return this;
		}

		@Override
		public void run() {
			try {
				Bundle Url;
				// The flag is checked only between bundles, so a worker blocked in take keeps
				// waiting after shutDown.
				while (!mTaskTerminated) {
					if (isPermanent) {
						Url = queue.take();
					} else {
						Url = queue.poll(TIMEOUT, TimeUnit.SECONDS);
						// A timed-out poll ends the thread; the finally block still marks it as
						// terminated.
						if (Url == null)
							return;
					}

					safeRequest(Url);
				}
			} catch (InterruptedException ex) {
				ZuLog.v(TAG, ex.getMessage());
			} finally {
				ZuLog.v(TAG, "请求线程终止.");
				mTaskTerminated = true;
			}

		}

		/**
		 * A bundle without a url gets no handler message, so its callbacks are not called; any
		 * method other than POST is sent as a GET.
		 */
		public void safeRequest(Bundle bundle) {
			String method = bundle.getString("method");
			String url = bundle.getString("url");
			String data = bundle.getString("data");
			Response res;
			ZuLog.d(TAG, method + "-" + url);
			if (url != null) {
				try {
					if (method.equals("POST")) {
						res = mHttpManager.safePost(url, data);
						bundle.putParcelable("response", res);
					} else {
						res = mHttpManager.safeGet(url);
						bundle.putParcelable("response", res);
					}
					ZuLog.d(TAG, "Over" + url);				
				} catch (HttpException http) {
					ZuLog.e(TAG, "get Failed, " + http.getMessage());
					// On an HTTP failure no response is stored; the handler gets the status code
					// and an error message instead.
					bundle.putInt("requestCode", http.getStatusCode());
					bundle.putString("message", app.getString(R.string.neterror));
				}
				//通过消息响应回调
				Message m = cacheHandler.obtainMessage(1);
				m.setData(bundle);
				cacheHandler.sendMessage(m);
			}
		}

		public boolean isPermanent() {
			return isPermanent;
		}

		public void setPermanent(boolean isPermanent) {
			this.isPermanent = isPermanent;
		}

		public void shutDown() throws InterruptedException {
			mTaskTerminated = true;
		}

		public void setType_TASK(int type_TASK) {
			this.type_TASK = type_TASK;
		}

		public int getType_TASK() {
			return type_TASK;
		}
	}

	protected static final int HANDLER_MESSAGE_ID = 1;
	/**
	 * Bound to the main looper, so each callback's refresh runs on the UI thread even though the
	 * requests run on workers.
	 */
	protected static Handler cacheHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case HANDLER_MESSAGE_ID:
				Bundle bundle = msg.getData();
				String key = bundle.getString("key");
				// Null when the request failed or there was no network.
				Response res = (Response) bundle.get("response");
				helper.call(key, res, bundle);
				break;
			}
		};
	};

	public String getIndexKey(Bundle extra) {
		// Returns null when the bundle has no url, even if it has a protocol.
		String protocol = extra.getString("protocol");
		String url = extra.getString("url");
		if (url == null)
			return null;
		return getIndexKey(protocol, url);
	}

	public String getIndexKey(String protocol, String url) {
		String key = null;
		// Example: protocol P and url U give "P@U", url alone gives "@U", protocol alone gives
		// "P", and both null give null.
		if (protocol != null || url != null) {
			if (protocol == null) {
				key = "@" + url;
			} else {
				if (url != null)
					key = protocol + "@" + url;
				else
					key = protocol;
			}
		}
		return key;
	}

	protected synchronized void addUrlToDownloadQueue(
			BlockingQueue<Bundle> queue, Bundle extra) {
		// contains uses equals, which Bundle inherits from Object, so only the same instance
		// counts as already queued.
		if (extra != null && !queue.contains(extra)) {
			try {
				queue.put(extra);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public static class CallbackManager {
		private static final String TAG = "CallbackManager";

		private ConcurrentHashMap<String, List<CacheCallback>> mCallbackMap = new ConcurrentHashMap<String, List<CacheCallback>>();

		/**
		 * Returns 1 when this callback is already registered under key; otherwise it adds it and
		 * returns 0.
		 */
		public int put(String key, CacheCallback match) {
			int ret = 0;//未被监听过 
			
			if (!mCallbackMap.containsKey(key) ) {
				mCallbackMap.put(key, new ArrayList<CacheCallback>());
				ret = 0;
			}
			List<CacheCallback> list = mCallbackMap.get(key);
			if (!list.contains(match)) {
				mCallbackMap.get(key).add(match);
				ret = 0;
			} else {
				ret = 1;
			}
			return ret;
		}

		public void call(String key, Response result, Bundle extra) {
			String url = extra.getString("url");
			String protocol = extra.getString("protocol");

			if(key == null) {
				// A rebuilt key matches getIndexKey's form only when both protocol and url are
				// set.
				key = protocol + "@" + url;
			}
			List<CacheCallback> list = mCallbackMap.get(key);
			
			if (list != null) {
				for (CacheCallback match : list) {
					if (match != null) {
						match.refresh(protocol, url, result,
								extra);
					}
				}
				// Each callback fires once: the list is emptied after notifying, so a later
				// response for the same key reaches no one.
				list.clear();
				mCallbackMap.remove(url);
			} else {
				// Reached when nothing was ever registered under this key.
				Log.e(TAG, "请求缓存列表为空");
			}
		}

	}
}

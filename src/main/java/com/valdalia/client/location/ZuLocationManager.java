/*
 * Coordinates the location sources for the app. getInstance builds one shared instance with BAIDU,
 * an AutonaviLoactionManager, as the default and GOOGLE as the secondary. start creates each
 * source lazily and starts it, and each source reports through handlePosition. That method logs
 * the fix, forwards valid ones to the app and schedules an upload, and drops the secondary once
 * the default source delivers. The GPS listener is managed separately through gpsManager.
 */
package com.valdalia.client.location;

import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.Position;
import com.valdalia.client.net.UploadLocation;
import com.valdalia.client.util.ValdaliaDispatch;
import com.valdalia.client.util.ZuLog;

public class ZuLocationManager {
	private static final String TAG = "ZuLocationManager";
	private static ZuLocationManager _instance = null;
	
	public static ZuLocationManager getInstance(ValdaliaApp app){
		if (_instance == null) {
			_instance = new ZuLocationManager(app, ZuLocationManager.Provider.BAIDU, ZuLocationManager.Provider.GOOGLE);
		}
		return _instance;
	}
	
	public enum Provider {
		GOOGLE, BAIDU
	};

	LocationBase manager;
	LocationBase defaultManager;
	GoogleLocationManager gpsManager;
	
	Provider defaultProvider;
	Provider provider;

	public ValdaliaApp app;	

	/**
	 * This constructor leaves provider null, so start runs only the default source.
	 */
	public ZuLocationManager(ValdaliaApp app, Provider defaultProvider) { //创建管理实例
		this.app = app;
		this.defaultProvider = defaultProvider;
	}

	public ZuLocationManager(ValdaliaApp app, Provider defaultProvider,
			Provider provider) { //创建管理实例
		ZuLog.fileLog(TAG, "creator!");
		this.app = app;
		this.defaultProvider = defaultProvider;
		this.provider = provider;
	}

	public void start() { //启动定位
		ZuLog.fileLog(TAG, "ZuLocationManager start!");
		// Sources are created once and reused across stop and start. Creating an
		// AutonaviLoactionManager already registers it for updates.
		if (defaultManager == null) {
			defaultManager = getManager(defaultProvider);
		}
		if (defaultManager != null) {
			defaultManager.start();
		}
		if (provider != null && provider != defaultProvider) {
			if (manager == null) {
				manager = getManager(provider);
			}
			if (manager != null)
				manager.start();
		}

	}
	protected LocationBase getManager(Provider provider) { //判断默认使用的SDK
		LocationBase manager;
		// Any provider other than BAIDU, including GOOGLE, gets a GoogleLocationManager.
		switch (provider) {
		case BAIDU:
			manager = new AutonaviLoactionManager(this);
			break;
		default:
			manager = new GoogleLocationManager(this);
			break;
		}
		return manager;
	}
	public void stop() { //结束定位服务
		ZuLog.fileLog(TAG, "ZuLocationManager stop!");
		if (defaultManager != null)
			defaultManager.stop();
		if (manager != null)
			manager.stop();
	}
	
	public void removeGPSListener(){ //结束GpsListener
		if(this.gpsManager != null){
			this.gpsManager.removeGPSListener();
		}
	}
	
	public void addGPSListener(){ //添加GpsListener
		if(this.gpsManager == null)
		{
			gpsManager = new GoogleLocationManager(this);
		}
			
		gpsManager.addGPSListener();
	}
	
	public void request() { //询问
		// getManager never returns null, so start always leaves defaultManager set before it is
		// used here.
		if (defaultManager == null) {
			start();
		}
		defaultManager.request();
	}

	protected void handlePosition(Position pos, Provider provider) { //处理定位信息，调用结果回调方法
		if (pos != null) {
			ZuLog.fileLog(
					TAG,
					new StringBuilder().append(pos.getLon()).append(",")
							.append(pos.getLat()).append(",")
							.append(provider.toString()).toString());
		}
		// Invalid fixes are logged but never reach the app. Each valid one triggers an upload on
		// the dispatch pool.
		if (pos != null && pos.isValid()) {
			app.handlePosition(pos);		
			// 上传位置信息
			ValdaliaDispatch.schedule(new UploadLocation(app), 0, ValdaliaDispatch.RUNNABLE);
			// AutonaviLoactionManager tags its fixes BAIDU, which equals the default, so its first
			// valid fix stops and nulls the Google source. Google fixes are tagged GOOGLE and
			// leave both sources running. A later start recreates the secondary.
			if (pos != null && provider == defaultProvider
					&& manager != null) {
				manager.stop();
				manager = null;
			}
		}
	}
	
	
}

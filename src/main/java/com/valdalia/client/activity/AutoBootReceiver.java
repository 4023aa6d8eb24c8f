/*
 * On device boot, starts the application's background service through
 * ValdaliaApp.startAutoService, but only when Preferences holds a last phone; any other broadcast
 * only logs creation.
 */
package com.valdalia.client.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdalia.client.util.Preferences;
import com.valdalia.client.util.ZuLog;

/**
 * 
 * @name AutoBootReceiver
 * @category 开机启动Receiver类
 */
public class AutoBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		ZuLog.fileLog("AutoBootReceiver", "AutoBootReceiver create!");
		
		final ValdaliaApp app = (ValdaliaApp)(context.getApplicationContext());
		
		
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) 
		{				
				String last_phone = Preferences.getLastPhone();
				//上次没登录不启动服务
				if(last_phone!= null){
					app.startAutoService();
				}
		       
		   
		}
		
	}
}

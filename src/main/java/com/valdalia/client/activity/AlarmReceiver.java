/*
 * Runs on each alarm broadcast. When the network is up and a user exists who has not logged out,
 * it sends a heartbeat if logged in and logs in otherwise. Every fifth broadcast also starts the
 * auto service.
 */
package com.valdalia.client.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdalia.client.packets.out.HeartBeatPacket;
import com.valdalia.client.util.ZuLog;

/**
 * 发送心跳包
 * 
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmReceiver";

    private static int count = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
	ValdaliaApp app = (ValdaliaApp) context.getApplicationContext();
	if (!app.isNetWorkAvailable()) {
	    ZuLog.d("No Net", "close");
	} else {
	    ZuLog.d(TAG, "in AlarmReceiver");

	    // 发送心跳包
	    if (app.getUser_2() != null && !app.isLogOut) {
		Boolean isLogin = app.getUser_2().isLogged();
		if (app.getUser_2().isLogged()) {
		    HeartBeatPacket packet = new HeartBeatPacket();
		    app.getClient().addSendPacket(packet);
		} else {
		    ZuLog.fileLog(TAG, "login in AlarmReceiver");
		    app.login();
		}
	    }
	    // count is static and wraps at 100, a multiple of 5, so the service starts on counts 0, 5,
	    // ... 95 at even spacing; broadcasts without network do not advance it.
	    if (count % 5 == 0) {
		app.startAutoService();
	    }
	    count = (count + 1) % 100;
	}
    }
}

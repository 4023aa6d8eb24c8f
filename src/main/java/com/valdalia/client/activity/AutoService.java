/*
 * Background service that keeps receiving packets and turns some of them into status-bar
 * notifications. Every packet from the application's listener list is queued into a
 * PacketProcessTrigger, the trigger is submitted to the client, and results come back as Messages
 * to handler. The handler picks what to show from msg.what: 7 and 34 lead to message-style
 * notifications, and 10 records and shows a request notice. onCreate also schedules a repeating
 * wakeup alarm to AlarmReceiver and starts the application's service; onDestroy clears the
 * trigger, unregisters and stops that service. lastNoticationTime is shared by both notification
 * kinds, so sound plays at most once every 3 seconds across them.
 */
package com.valdalia.client.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.valdalia.client.PacketProcessTrigger;
import com.valdalia.client.beans.ValdaliaNotification;
import com.valdalia.client.events.IPacketListener;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.util.ZuLog;

/**
 * 
 * @name AutoService
 * @category 口袋服务类，启动后可后台挂起，并处理收到的包
 */
public class AutoService extends Service implements IPacketListener {
	
	private ValdaliaApp app;
	// 使用系统通知条
	private NotificationManager notificationManager;
	private AlarmManager alarmManager;
	private static final String TAG = "AutoService";
	/**
	 * 0 means no sound has played yet; both show methods read and update it.
	 */
	private long lastNoticationTime = 0;
	private PacketProcessTrigger<Object> packetProcessTrigger;

	public void onDestroy() {
		super.onDestroy();
		ZuLog.fileLog(TAG,"destroy!");
		if (this.packetProcessTrigger != null)
		{
			this.packetProcessTrigger.clear();
		}	
		this.app.removePacketArrivedListener(this);
		
		this.app.stopValdaliaService();
		
	}

	public void onCreate() {
		super.onCreate();
		ZuLog.fileLog(TAG,"create!");
		this.app = (ValdaliaApp) getApplication();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		this.app.registerPacketArrivedListener(this);
		// The trigger is built over the application's client and uses handler to deliver its
		// results.
		this.packetProcessTrigger = new PacketProcessTrigger<Object>(this.app.getClient(), this.app, this.handler);
		
		alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(getApplicationContext(),
				AlarmReceiver.class);		
			
		// Request code 0 with no flags; the alarm first fires 30 seconds after boot-relative time
		// and then every 60 seconds.
		PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
			// 30秒后开始，每60秒唤醒一次
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						30000L, 60000L, sender);
		
		// The argument comes from the application's getIsUploadLocation setting.
		this.app.startValdaliaService(this.app.getIsUploadLocation());
	}


	
	/**
	 * chatGroupId selects the kind: above 0 a group, -1 a reminder, anything else a one-to-one
	 * message. Notification id 1 means each call replaces the previous one.
	 */
	private void showNewMessageNotification(String pushName,String content, int chatGroupId) 
	{
		long now = System.currentTimeMillis();
		Notification notification = new Notification();
		notification.icon = R.drawable.icon;
		
		// The ticker wording and the status extra below both follow the same three-way split on
		// chatGroupId.
		if (chatGroupId > 0)
		{
			notification.tickerText = String.format(
					this.getString(R.string.getnewmessage), "群");
		}
		else
		{
			if(chatGroupId==-1){
				//新提醒
				notification.tickerText = String.format(
						this.getString(R.string.getnewremind),pushName);
			}
			else
			{
				notification.tickerText = String.format(
					this.getString(R.string.getnewmessage), pushName);
			}
		}

		
		// 3秒内不响

		if ((now - this.lastNoticationTime > 3000)
				|| this.lastNoticationTime == 0) {

			// Example: if the last sound was at 10000 ms, a call at 12500 stays silent (2500 is
			// not over 3000), while a call at 13001 sounds and becomes the new base.
			notification.sound = Uri.parse("android.resource://com.valdalia.client.activity/raw/vector");
			this.lastNoticationTime = now; // 记录一下响的时间
		}

		
		Intent notificationIntent;
		if(chatGroupId==-1){
			//新提醒
			notificationIntent = app.getMainTabActivity(this);
			notificationIntent.putExtra("status", 30);
		}else{
		 notificationIntent = new Intent(this,
				MessageCtrlActivity.class);
		
			if (chatGroupId > 0) {
				notificationIntent.putExtra("status",
					60);
			} else {
				notificationIntent.putExtra("status",
					70);
			}
		}
		// FLAG_UPDATE_CURRENT makes the latest extras replace those of the earlier pending intent
		// with request code 0.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// 显示更加详细的提示数据
		String info="收到新消息：";
		if (pushName != null && !"".equals(pushName) && !"null".equals(pushName)) {
			if(!pushName.equals(this.getString(R.string.stranger))){
			info = "收到新消息：";
			}
		}
		// Group and reminder prefixes override the default text chosen above.
		if(chatGroupId > 0){
			//群消息通知
			info = "群消息: ";
		}else if(chatGroupId==-1){
			//提醒通知
			info = "收到新提醒："; 
		}

		notification.setLatestEventInfo(this, getString(R.string.app_name),
				info+content, contentIntent);
		
		// The notification disappears when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notificationManager.notify(1, notification);
		
		
	}

	private void showRequestOpenNotification(ValdaliaNotification notice) {
		
		// Type 3 notices produce no notification, although the handler has already recorded them.
		if (notice.getType() == 3)
		{
			return;
		}
			String name = this.app.getLocalNameByPhone(
					notice.getFriendPhone());
			// Falls back to the phone number when no usable local name exists.
			if (name == null || "".equals(name) || "null".equals(name)) {
				name = notice.getFriendPhone();
			}

			long now = System.currentTimeMillis();
			Notification notification = new Notification();
			notification.icon = R.drawable.icon;
			notification.tickerText = String.format((notice.getType() == 3) ? 
					this.getString(R.string.getrefusemessage) : this.getString(R.string.getrequestmessage), name);
				// 3秒内不响

			if ((now - this.lastNoticationTime > 3000)
					|| this.lastNoticationTime == 0) {

				notification.sound = Uri.parse("android.resource://com.valdalia.client.activity/raw/vector");
				this.lastNoticationTime = now; // 记录一下响的时间
			}

			Intent notificationIntent = this.app.getMainTabActivity(this);
			notificationIntent.putExtra("status", 0);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 2,
					notificationIntent, 0);

			// 显示更加详细的提示数据

			notification.setLatestEventInfo(this,
					getString(R.string.app_name),
					notification.tickerText, contentIntent);
			
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			// Id 2 keeps request notices separate from message notifications, so both can be shown
			// at once.
			notificationManager.notify(2, notification);		
	}

	

	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
	// 每一个包进入都会处理
	public void packetArrived(InPacket inPacket) {
		// The same trigger object is queued with the packet and then resubmitted to the client for
		// every arrival.
		this.packetProcessTrigger.add(inPacket);
		app.getClient().submit(this.packetProcessTrigger);
	}

	// 处理各种各样的包
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7:				
				Bundle bundle = msg.getData();
				
				String friendPhone = bundle.getString("friend");
				
				if (friendPhone != null) {
					int chatGroupId = 0;
					int type = bundle.getInt("type");
					if(type==3){
						// 群消息
						chatGroupId = bundle.getInt("groupid");
						// Group messages are dropped when the application is in front and its
						// current chat equals the group id as text.
						if (app.currentChatPhone != null)
						{
							// 群正处于前台
							if (app.currentChatPhone.equals(String.valueOf(chatGroupId)) && app.frontRunning)
							{
								break;
							
							}
						}
					}
					//检查用户是否处于聊天窗体，如果不处于，就显示notification
					boolean needShowNotification = false;

					// One-to-one messages are suppressed only when that exact friend's chat is
					// open and the application is in front.
					if(friendPhone.equals(app.currentChatPhone) && app.frontRunning)
					{
						needShowNotification = false;
					}else
					{
						needShowNotification = true;
					}
					
					if (needShowNotification)
					{
					
						String name = app.getLocalNameByPhone(friendPhone);
						// Name resolution: an empty name becomes the stranger label, the text
						// "null" becomes the phone, and group messages always use the friend
						// field.
						if ("".equals(name)) {
							name = getResources().getString(R.string.stranger);
						}
						if ("null".equals(name)) {
							name = bundle.getString("friend");
						}
						
						String content = bundle.getString("content");
						
						if(type==3){
							name = bundle.getString("friend");
						}
						showNewMessageNotification(name, content, chatGroupId);
					}
				}
				break;
			case 10:
				Bundle bundle2 = msg.getData();
				String friendPhone2 = bundle2.getString("friend");
				// Request notices are recorded and shown only while the application is not in
				// front. The new notice id is the stored count plus one, so with 4 stored it gets
				// 5.
				if (!app.frontRunning)
				{
					int type = bundle2.getInt("requesttype", 0);
	
					ValdaliaNotification notice = new ValdaliaNotification(
							app.getChaMaoMaoNotificationsCount() + 1,
							friendPhone2, type);
	
					app.addChaMaoMaoNotifications(notice);
	
					showRequestOpenNotification(notice);
				}
				break;
			case 34:
				Bundle pushBundle = msg.getData();				
				
				String pushName = pushBundle.getString("friend");
				if (pushName != null && !pushName.equals("")) {
						String name = app.getLocalNameByPhone(pushName);
						String content = pushBundle.getString("content");
						// -1 routes this to the reminder wording and to the main tab intent with
						// status 30.
						showNewMessageNotification(name, content, -1);
				}
				
				break;		
			}
		}
	};

}

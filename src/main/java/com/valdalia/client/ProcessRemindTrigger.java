/*
 * Turns server remind packets into local state. A remind message becomes a t_remindlog row, an
 * entry in the cached reminder, a one-step unread increment and a message to the UI handler. A
 * friend's stop-sharing event becomes a log entry through Remindlog.addRemindLog. Both methods use
 * the client, app and handler kept by ProcessGroupTrigger. processReceiveRemindMessage validates
 * before it writes anything, so a packet without a reminder id leaves no trace.
 */
package com.valdalia.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.Remindlog;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.cache.RemindDataItem;
import com.valdalia.client.db.DBModel;
import com.valdalia.client.db.RemindlogTable;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.in.EventNotifyPacket;
import com.valdalia.client.packets.in.RemindMessagePacket;

/**
 * Handles remind packets: a friend entering or leaving a remind area (20) and a friend who stops
 * sharing with me (39).
 */
public class ProcessRemindTrigger extends ProcessGroupTrigger {

	public ProcessRemindTrigger(ValdaliaClient client, ValdaliaApp app, Handler handler) {
		super(client, app, handler);
	}

	/**
	 * 收到提醒：记入t_remindlog和缓存中的提醒，未读数加一，并发出通知
	 */
	protected void processReceiveRemindMessage(InPacket in) {
		RemindMessagePacket packet = (RemindMessagePacket) in;
		Remindlog log = new Remindlog();
		log.setOwner(packet.getSource());
		log.setUuid(packet.getUuid());
		log.setTime(packet.getTime());
		log.setData(packet.getText());
		log.setCategory(Remindlog.category_REMIND);
		// The reminder id is read from the log only after owner, uuid, time, data and category are
		// set. An id of 0 or below marks the packet with pass 1 and returns before any database,
		// cache or UI work.
		int rid = log.getRemindId();
		if (rid <= 0) {
			packet.setPass(1);
			return;
		}
		// The message text is built from the log before the insert and is reused below as the
		// notification content.
		String content = log.genMsg(app);
		new DBModel(app.getDBAdapter()).into("t_remindlog").values(RemindlogTable.parseData(log)).insert();
		// The reminder may not be in the cache; the database row is written either way, and only a
		// cached item gets the log and its new-log count raised by one.
		RemindDataItem item = (RemindDataItem) app.getCacheManager().getDataItem(ValdaliaProtocol.LOCAL_DB_REMIND_GET_ONE, rid);
		if (item != null) {
			item.addLog(log, true);
			item.setNewLogCount(item.getNewLogCount() + 1);
		}
		Bundle unread = new Bundle();
		unread.putInt("id", rid);
		unread.putString("action", "add");
		unread.putInt("number", 1);
		// Action "add" with number 1 raises the stored unread total of this rid by exactly one per
		// received message.
		app.getCacheManager().requestInt(ValdaliaProtocol.LOCAL_DB_REMIND_SET_TOTAL_UNREAD, unread);

		Message msg = handler.obtainMessage(34);
		Bundle data = new Bundle();
		data.putString("friend", packet.getSource());
		data.putString("content", content);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * 好友关闭了对我公开：在含有他的提醒中记一条日志
	 */
	protected void processCheckRemind(InPacket in) {
		String uid = ((EventNotifyPacket) in).getFriendPhone();
		FriendDataItem friend = app.getFriendDataItem(uid);
		// Without a cached friend, or without a display name, the fixed fallback name is used, so
		// the log text always has a subject.
		String name = friend == null ? "好友" : friend.getDisplayName("好友");
		Remindlog.addRemindLog(app, uid, name + "已关闭对你公开", Remindlog.category_STOP_OPEN);
	}
}

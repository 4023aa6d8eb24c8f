/*
 * Applies each decoded server reply or push packet to the app: it casts the packet to its concrete
 * type, then updates the cached friend objects, the local database and the message manager, and
 * posts numbered messages to the UI handler. All shared state comes from the app object and
 * handler passed to the base-class constructor, such as the current user, friend cache, message
 * manager and refresh flags. Some handlers build a ReceiveMessagePacket and put it back on the
 * client's incoming queue, so it passes through the normal receive handling later rather than
 * inline. Some handlers flag the packet with setPass(1) when the friend list reports no change or
 * the recommendation list is missing.
 */
package com.valdalia.client;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valdalia.client.activity.R;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.DBMessage;
import com.valdalia.client.beans.RecommendFriend;
import com.valdalia.client.beans.Setting;
import com.valdalia.client.cache.DataItem;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.db.DBModel;
import com.valdalia.client.db.FriendTable;
import com.valdalia.client.packets.ErrorPacket;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.OutPacket;
import com.valdalia.client.packets.in.DeleteFriendReplyPacket;
import com.valdalia.client.packets.in.EventNotifyPacket;
import com.valdalia.client.packets.in.GetAddFriendReplyPacket;
import com.valdalia.client.packets.in.GetFriendListReplyPacket;
import com.valdalia.client.packets.in.GetMessageStatusChangedPacket;
import com.valdalia.client.packets.in.GetStrangerInfoReplyPacket;
import com.valdalia.client.packets.in.LoginReplyPacket;
import com.valdalia.client.packets.in.OpenReplyPacket;
import com.valdalia.client.packets.in.ReceiveFriendSettingPacket;
import com.valdalia.client.packets.in.ReceiveMessagePacket;
import com.valdalia.client.packets.in.ReceiveSystemMessagePacket;
import com.valdalia.client.packets.in.RemmendFriendSend;
import com.valdalia.client.packets.in.RemoveFriendshipReplyPacket;
import com.valdalia.client.packets.in.SendIMReplyPacket;
import com.valdalia.client.packets.in.UpdateMySettingReplyPacket;
import com.valdalia.client.packets.in.UploadContactsReplyPacket;
import com.valdalia.client.packets.in.UploadGPSReplyPacket;
import com.valdalia.client.packets.in.UploadPositionReplyPacket;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.ZuLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CompatibleTrigger extends BaseProcess {
    protected static final String TAG = "CompatibleTrigger";
    
    private FriendDataItem itemfriend;
    
	public CompatibleTrigger(ValdaliaClient client, ValdaliaApp app, Handler handler) {
		super(client, app, handler);
	}
	
	/**
	 * 登录回复
	 */
	protected void processLoginReply(InPacket in) {
		LoginReplyPacket packet = (LoginReplyPacket) in;
		
		// Status 1 stores the returned user and always signals the handler with what 14. Status 11
		// only raises the app's isLogOut flag, and every other status is ignored.
		switch(packet.getStatus()) {
		case 1:
			FriendDataItem me = packet.getMe();
			// A reply without a user or uid keeps the previously stored user, but the UI is still
			// signalled below.
			if (me != null && me.getUid() != null) {
			    app.setUser(me, (byte) 1);
			}

			handler.sendEmptyMessage(14);
			break;
		case 11:
			ZuLog.fileLog(TAG,"isLogOut=true");
			app.isLogOut = true;
			break;
		default:
			break;
		}
	}
	

	
	/**
	 * 异地登录
	 */
	protected void processAllopatryLogin(InPacket in) {
		// The flag is set before signOut(true) runs, so it is already visible while the sign-out
		// proceeds.
		app.isAllopatryLogin = true;
		app.signOut(true);
	}
	
	/**
	 * 收到消息
	 */
	protected void processReceiveFriendMessage(InPacket in) {
		ReceiveMessagePacket packet = (ReceiveMessagePacket) in;
		DBMessage msg = packet.getMessage();
		//判定发送者是否为有效的md5标识
		if (FuncUtils.isMD5Valid(msg.getSenderUid())) {
			// The message is stored first, then the in-memory latest-message entry is updated and
			// the mail-list refresh flag is raised. A sender that fails the MD5 check gets none of
			// these and no UI message.
			app.getDBAdapter().saveInMsgToDB(msg, app.getMasterUid());

			app.getMsgManager().updateLatestMessage(msg.getSenderUid(), msg, false);
			app.setNeedRefreshMailList(true); // 刷新邮箱列表
			Message message = new Message();
			message.what = 7;
			Bundle bundle = new Bundle();
			bundle.putString("friend", msg.getSenderUid());
			// The preview text is the body, or a fixed "sent a picture" text when the body is null
			// and an image URL exists. When both are null, the preview is null.
			bundle.putString("content", msg.getMsgbody() == null && msg.getImageUrl()!=null ? "发送了图片":msg.getMsgbody());
			// Only this path passes the message's notify flag; the system-message path leaves it
			// out of the bundle.
			bundle.putBoolean("notify", msg.getNotify());
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}
	
	/**
	 * System messages skip the MD5 sender check and go to the system-message table. Otherwise this
	 * posts the same what 7 message as a friend message.
	 */
	protected void processReceiveSystemMessage(InPacket in){
		ReceiveSystemMessagePacket packet = (ReceiveSystemMessagePacket) in;
		DBMessage msg = packet.getMessage();
		app.getDBAdapter().saveInSysMsgToDB(msg, app.getMasterUid());
		
		app.getMsgManager().updateLatestMessage(msg.getSenderUid(), msg, false);
		app.setNeedRefreshMailList(true); // 刷新邮箱列表
		Message message = new Message();
		message.what = 7;
		Bundle bundle = new Bundle();
		bundle.putString("friend", msg.getSenderUid());
		bundle.putString("content", msg.getMsgbody() == null && msg.getImageUrl()!=null ? "发送了图片":msg.getMsgbody());
		message.setData(bundle);
		handler.sendMessage(message);
	}

	

	/**
	 * 收到好友设置变更通知
	 */
	protected void processReceiveFriendSettingUpdate(InPacket in) {
		ReceiveFriendSettingPacket packet = (ReceiveFriendSettingPacket) in;
		Setting setting = packet.getSetting();
		// The friend is looked up by the packet's phone key, and the Setting object applies itself
		// to that cached item.
		FriendDataItem friend = app.getFriendDataItem(packet.getPhone());

		setting.update(friend);
	}
	
	/**
	 * 消息状态变更提醒
	 */
	protected void processMessageStatusChanged(InPacket in) {
		GetMessageStatusChangedPacket packet = (GetMessageStatusChangedPacket) in;
		// TODO: 通知界面更新
		if (packet.getSubCommand() == 41) {
			app.getDBAdapter().updataReceiverReadStatus(packet.getUids(), 2);
			app.getMsgManager().updateSendStatus(packet.getUids(), 2);
			app.setNeedRefreshMailList(true); 
		} else if (packet.getSubCommand() == 42) {
			app.getDBAdapter().updataReceiverReadStatus(packet.getUids(), 3);
			app.getMsgManager().updateSendStatus(packet.getUids(), 3);
			app.setNeedRefreshMailList(true); // 刷新邮箱列表
		}
	}
	
	/**
	 * 添加好友回复
	 */
	protected void processAddFriend(InPacket in){
		GetAddFriendReplyPacket lPacket = (GetAddFriendReplyPacket) in;
		FriendDataItem item;
		// Statuses 12 and 22 are ignored. Every other status inserts or refreshes the friend entry
		// from the packet's fields.
		switch(lPacket.getStatus()){
		case 12:
		case 22:
			// 这两种状态暂不处理
			break;
		default:

			item = app.getFriendDataItem(lPacket.getUid());
			//如果不存在该好友
			if(item == null){
				FriendDataItem newItem = new FriendDataItem(); 
				newItem.setUid(lPacket.getUid());
				newItem.setFeeling(lPacket.getMood());
				newItem.setIcon(lPacket.getIcon());
				newItem.setNickName(lPacket.getNick());
				newItem.setPhone(lPacket.getPhone());
				newItem.setShare(lPacket.getShare());
				
				// A new entry goes through the cache manager's add-one operation; this branch
				// writes nothing to the database directly.
				app.getCacheManager().addDataItem(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_ADD_ONE, null, newItem);
			} 
			// 存在该好友
			else{
				//重置好友状态
				item.setFeeling(lPacket.getMood());
				// An existing entry has its category reset to 0, unlike the new-item branch, which
				// leaves the category at its default. The row is then rewritten, matched by both
				// uid and master uid.
				item.setCategory(0);
				item.setIcon(lPacket.getIcon());
				item.setNickName(lPacket.getNick());
				item.setPhone(lPacket.getPhone());
				item.setShare(lPacket.getShare());
				
				ContentValues update_stranger = FriendTable.parseData(item);
				new DBModel(app.getDBAdapter()).setTable("t_friend")
				.where("uid=?", item.getUid()).where("master=?", app.getMasterUid())
				.values(update_stranger).update();
			}
			break;
		}
		
	}

	/**
	 * 获取陌生人信息
	 */
	protected void processGetStrangerInfo(InPacket in) {
		GetStrangerInfoReplyPacket packet = (GetStrangerInfoReplyPacket) in;
		if (packet.getStatus() == 1) {
			String md5Phone = packet.getMd5Phone();
			
			String orignPhone = packet.getOriginPhone();
			
			int share = packet.getShare();
			String mood = packet.getMood();
			String iconUrl = packet.getIcon();
			String nick = packet.getNick();
			
			// The stranger info is saved to the database whether or not a cached entry exists.
			app.getDBAdapter().saveStrangerInfo(orignPhone, md5Phone, iconUrl, share, mood, nick); 
			// A cached stranger (category 1, named "stranger" by the message list) takes the nick.
			FriendDataItem stranger = app.getFriendDataItem(md5Phone);
			if (stranger != null && stranger.getCategory() == 1 && nick != null) {
				// The local name is cleared along with setting the nick. A null nick leaves the
				// cached name untouched.
				stranger.setLocalName(null);
				stranger.setNickName(nick);
			}
		}
	}

	/**
	 * 上传坐标成功
	 */
	protected void processUploadPositionReply(InPacket in) {
		UploadPositionReplyPacket packet = (UploadPositionReplyPacket) in;
		
		if (packet.getStatus() == 1) {
			// The position is only refreshed on status 1; other statuses leave the stored position
			// as it was.
			app.getUser_2().setPosition(packet.getPosition());//此处再次更新
		}
	}

	

	/**
	 * 发送消息后获取回复
	 */
	protected void processSendMessageReply(InPacket in) {
		SendIMReplyPacket simPacket = (SendIMReplyPacket)in;
		if(simPacket.getStatus() == 1){
			//状态为1说明服务器成功收到了你发的消息
			long uid = simPacket.getUid();
	    	int rowid = simPacket.getRowId();
	    	// Status 0 marks the message identified by row id and uid as sent, in both the
	    	// database and the in-memory message list.
	    	app.getDBAdapter().updateMessageSendStatus(rowid, uid, 0);
	    	app.getMsgManager().updateSendStatus(rowid, uid, 0);
	    	app.setNeedRefreshMailList(true); // 刷新邮箱列表
	    	// Each successful reply resends at most one queued failed message, taken from the head
	    	// of the list. Resends therefore proceed one per acknowledged send.
	    	if(app.getResendMessag()!=null&& app.getResendMessag().size()>0){
	    		//开始重发失败的消息
	    		app.re_send(app.getResendMessag().remove(0));
	    	}
		}
	}
	
	/**
	 * 收到好友正在打字
	 */
	protected void processFriendWriting(InPacket in) {
		EventNotifyPacket packet = (EventNotifyPacket) in;
		// TODO
	}
	
	/**
	 * 申请开启位置共享
	 **/
	protected void processRequestOpenReply(InPacket in) {
		OpenReplyPacket p = (OpenReplyPacket) in;
		
		if(p != null && p.getStatus() == 1)
		{
			// Only command 9 changes the cached share value: 2 becomes 3 and 0 becomes 1, and
			// other values stay. For example, a friend with share 0 ends with share 1. The
			// database is not written here; the friend list is only re-sorted.
			if(p.getCommand() == 10 || p.getCommand() == 9 || p.getCommand() == 10)
			{
				if(p.getCommand() == 9)
				{
					DataItem item = app.getCacheManager().getDataItem(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_GET_ONE, p.getFriendUid());
					if(item !=null)
					{
						FriendDataItem friendItem = (FriendDataItem) item;
						if(friendItem.getShare() == 2)
						{
							friendItem.setShare(3);
						}else if(friendItem.getShare() == 0){
							friendItem.setShare(1);
						}
					}
				}
				app.resortFriendData();
			}
		}
	}
	
	/**
	 * 更新设置
	 **/
	protected void processUpdateMySetting(InPacket in) {
		UpdateMySettingReplyPacket packet = (UpdateMySettingReplyPacket) in;
		packet.getStatus();
	}

	/**
	 * 服务器推送，user service通知
	 */
	protected void processServerPush(InPacket in) {
		EventNotifyPacket packet = (EventNotifyPacket) in;
		
		String friendPhone = packet.getFriendPhone();
		FriendDataItem friend = app.getFriendDataItem(friendPhone);
		// Sub-commands 33 and 34 set the friend's online flag, and 35 and 37 raise requests.
		// Sub-commands 36, 38 and 39 change the location share, and 47 lifts a share of -1 to 0.
		// Unknown friends are ignored, except in case 35.
		switch (packet.getSubCommand()) {
		case 33:
			if (null!= friend) {
				friend.setLogged(true);
			}
			break;
		case 34:
			if (null!=friend) {
				friend.setLogged(false);
			}
			break;
		case 35:
			// An unknown sender's invite becomes a synthetic message with the localized invite
			// text and uuid 0. It is queued as an incoming packet, so it goes through
			// processReceiveFriendMessage, including its MD5 sender check.
			if (null == friend) {
				//复合DBMessage 直接放入接收缓存
				DBMessage msg = new DBMessage();
				msg.setUuid(0L);
				msg.setCreateTime(System.currentTimeMillis());
				msg.setSenderUid(friendPhone);
				msg.setMsgbody(app.getApplicationContext().getString(R.string.strangerinvite));
				ReceiveMessagePacket rpacket = new ReceiveMessagePacket(msg);
				app.getClient().addIncomingPacket(rpacket);
			} else{
				Message msg = new Message();
				msg.what = 10;
				Bundle data = new Bundle();
				data.putString("friend", friendPhone);
				// Request type 2 marks an invite here; case 37 posts the same what 10 message with
				// request type 3.
				data.putInt("requesttype", 2);
				msg.setData(data);
				handler.sendMessage(msg);
			}
			break;
		case 36:
			if (null!=friend) {
				// Share 0 becomes 2 and 1 becomes 3; other values are kept. For example, share 1
				// becomes 3. The value is still written back and the system notice is still
				// queued.
				int share = friend.getShare();
				if (share == 0) {
					friend.setShare(2);
				} else if(share == 1){
					friend.setShare(3);
				}
				app.resortFriendData();
				DBModel model = new DBModel(app.getDBAdapter());
				ContentValues update_friend_share = new ContentValues();
				update_friend_share.put("share", friend.getShare());
				// This update is matched on uid alone, while processAddFriend also matches the
				// master uid.
				model.setTable("t_friend").where("uid=?", friend.getUid())
				.values(update_friend_share).update();
				
				DBMessage dbmsg = DBMessage.createMessage(friend.getUid(), "TA同意了你的位置公开请求", "systemopen");
				ReceiveMessagePacket rPacket = new ReceiveMessagePacket(dbmsg);
				app.getClient().addIncomingPacket(rPacket);
			}
			break;
		case 37:
			if (null != friend) {
				Message msg = new Message();
				msg.what = 10;
				Bundle data = new Bundle();
				data.putString("friend", friendPhone);
				data.putInt("requesttype", 3);
				msg.setData(data);
				handler.sendMessage(msg);
			}
			break;
		case 38:
			if (null != friend) { //对方申请成功，对我公开
				int share = friend.getShare();
				// This uses the same 0→2, 1→3 transition as case 36 but queues a different notice
				// text.
				if (share == 0) {
					friend.setShare(2);
				} else if(share == 1){
					friend.setShare(3);
				}
				app.resortFriendData();
				DBModel model = new DBModel(app.getDBAdapter());
				ContentValues update_friend_share = new ContentValues();
				update_friend_share.put("share", friend.getShare());
				model.setTable("t_friend").where("uid=?", friend.getUid())
				.values(update_friend_share).update();
				
				DBMessage dbMsg = DBMessage.createMessage(friend.getUid(), "TA对你公开了位置", "systemopen");
				ReceiveMessagePacket rpacket = new ReceiveMessagePacket(dbMsg);
				app.getClient().addIncomingPacket(rpacket);
			}
			break; 
		case 39:
			if (null!=friend) {//对方关闭申请成功，本方不再可见此人的位置
				int share = friend.getShare();
				// This undoes the case 38 transition: 3 becomes 1 and 2 becomes 0. No notice is
				// queued.
				if (share == 3) {
					friend.setShare(1);
				} else if(share == 2){
					friend.setShare(0);
				}
				app.resortFriendData();
				DBModel model = new DBModel(app.getDBAdapter());
				ContentValues update_friend_share = new ContentValues();
				update_friend_share.put("share", friend.getShare());
				model.setTable("t_friend").where("uid=?", friend.getUid())
				.values(update_friend_share).update();
			}
			break;
		case 47:
			if (null != friend) {
				// Only -1 is changed, to 0. Any other value is written back as is, and the list is
				// not re-sorted.
				if (friend.getShare() == -1) {
					friend.setShare(0);
				}
				DBModel model = new DBModel(app.getDBAdapter());
				ContentValues update_friend_share = new ContentValues();
				update_friend_share.put("share", friend.getShare());
				model.setTable("t_friend").where("uid=?", friend.getUid())
				.values(update_friend_share).update();
			}
			break;
		default:
			break;
		}
		
	}	

	/**
	 * 登出回复，断开连接
	 **/
	protected void processLoginOutReply(InPacket in) {
		app.disConnect();
	}
	
	/** 
	 * 上传GPS地址回复
	 */
	protected void processReportGPSReply(InPacket in) {
		UploadGPSReplyPacket packet = (UploadGPSReplyPacket) in;
		
		// The address is dropped when there is no current user or the user has no position yet.
		if (packet.getAddress() != null && app.getUser_2()!=null && 
				app.getUser_2().getPosition() != null) {
			app.getUser_2().getPosition().setAddress(packet.getAddress());
		}
	}
	
	protected void processUploadContactReply(InPacket in){
		UploadContactsReplyPacket packet = (UploadContactsReplyPacket)in;
		
		// Statuses 0 and 1 both trigger a fresh friend-list request; other statuses do nothing.
		switch(packet.getStatus()){
		case 0:
			app.getFriendListFromServer();
			break;
		case 1:
			app.getFriendListFromServer();
			break;
		}
	}
	
	/** 
	 * 获取联系人列表成功
	 */
	protected void processGetFriendListReply(InPacket in) {
		GetFriendListReplyPacket packet = (GetFriendListReplyPacket) in;
		
		// The merge and refresh happen only on status 1. The refresh flag is raised even when the
		// merge reports no change.
		switch (packet.getStatus()) {
		case 1:
			HashMap<String, FriendDataItem> list = packet.getFriends();
			boolean ret = app.mergeContact(list);
			if(!ret){
				//数据没有发生变化
				in.setPass(1);
			}
			app.setNeedRefreshMailList(true); 
			break;
		}
		
		// This runs for every status, with whatever friend map the packet holds.
		app.operationAfterFriendList(packet.getStatus(), packet.getFriends());
	}
	
	protected void processUnkown(InPacket in){
		
	}

	protected void paocessDeleteFriendReply(InPacket in){
		DeleteFriendReplyPacket packet = (DeleteFriendReplyPacket)in;	
		
		switch (packet.getStatus()) {
		default:
			break;
		}
		
	}
	
	/**
	 * 删除好友关系的成功回调，删除好友位置共享设置
	 */
	protected void processRemoveFriendshipReply(InPacket in) {
		RemoveFriendshipReplyPacket removeShipPacket = (RemoveFriendshipReplyPacket)in;
		
		String friendAccounts = removeShipPacket.getFriendAccounts();
		Bundle bundle = new Bundle();
		// The account string from the reply is used as the "uid" lookup key in the cache bundle.
		bundle.putString("uid", friendAccounts);

		DataItem item = app.getCacheManager().getDataItem(
				ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_GET_ONE, bundle);
		if(item!=null)
		{
			FriendDataItem fItem = (FriendDataItem)item;
			// The share is forced to 0 in the cache and the database, the list is re-sorted, and
			// the UI listeners receive the original packet. Nothing happens if the friend is not
			// cached.
			fItem.setShare(0);
			app.resortFriendData();
			DBModel model = new DBModel(app.getDBAdapter());
			ContentValues update_friend_share = new ContentValues();
			update_friend_share.put("share", 0);
			model.setTable("t_friend").where("uid=?", fItem.getUid())
					.values(update_friend_share).update();
			app.notifyUpdateUIListener(in);
		}
	}
	
	protected void processUploadWeiboReply(InPacket in) {
		UploadContactsReplyPacket packet = (UploadContactsReplyPacket) in;
		
		// Only status 1 triggers reloading the friend list.
		switch (packet.getStatus()) {
		case 1:
			app.getFriendListFromServer();
			break;
		}
	}
	
	/*
	 * 连接错误数据包
	 **/
	protected void processErrorPacket(InPacket in){
		if(in instanceof ErrorPacket){
			ErrorPacket error = (ErrorPacket)in;
			// Error codes 0 and 2 start a new login. Code 1 carries the out-packet that timed out.
			switch(error.errorCode){
			case 0:
			case 2:
				ZuLog.fileLog(TAG,"network error cause login!");
				ZuLog.d(TAG,"login");
				app.login();
				break;
			case 1:
				OutPacket packet = error.timeoutPacket;
				switch(packet.getCommand()){
				//只处理登录的超时
				case 1:
					// A timed-out command 1 clears the static logining flag, so it does not stay
					// set after the attempt fails; other timeouts are ignored.
					ValdaliaClient.setIsLogining(false);
					break;
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 处理接收到的推荐联系人
	 */
	protected void processRecommendPacket(InPacket in){
		RemmendFriendSend packet = (RemmendFriendSend) in;
		ArrayList<RecommendFriend> friends = packet.getRemmendFriendList();
		if(friends !=null){
			DBModel model = new DBModel(app.getDBAdapter());
			// Each entry that is non-null, is not the current user and is not already cached is
			// saved, shown as a recommendation message, and added to the cache.
			for(int i = 0 ; i < friends.size(); i++){
				RecommendFriend friend = friends.get(i);
				if(friend != null){ 
					if(!friend.getUid().equals(app.getUser_2().getUid())){
						FriendDataItem existItem = app.getFriendDataItem(friend.getUid());
						if(existItem == null){
							//保存推荐联系人
							app.getDBAdapter().saveRecommendFriend(friend,app.getMasterUid());
							//生成推荐消息
							DBMessage message = new DBMessage();
							// The memo JSON gets "mood" and "nick" keys only when they are
							// present, and the memo is null when neither is. For example, mood
							// "hi" with no nick gives {"mood":"hi"}.
							JSONObject obj = null;
							try {
								if(friend.getMood()!=null){
									if(obj==null)obj = new JSONObject();
									obj.put("mood", friend.getMood());
								}
								if(friend.getNickname()!=null){
									if(obj==null)obj = new JSONObject();
									obj.put("nick", friend.getNickname());
								}
								if(obj != null){
									message.setMemo(obj.toString());
								}else{
									message.setMemo(null);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							message.setMsgbody(friend.getExtraData());
							message.setReceiverUid(app.getMasterUid());
							message.setSenderUid(friend.getUid());
							message.setCategory(8);
							// The message fields carry the recommendation's data: read status
							// holds the friend's type, pos type its pos, and image URL its icon.
							// The message goes to the message manager only, not to the database.
							message.setReadStatus(friend.getType());
							message.setPosType(friend.getPos());
							message.setImageUrl(friend.getIcon());
							message.setCreateTime(System.currentTimeMillis());
							app.getMsgManager().updateLatestMessage(friend.getUid(), message, false);
							app.setNeedRefreshMailList(true); // 刷新邮箱列表
							
							FriendDataItem recemmend = new FriendDataItem();
							recemmend.setUid(friend.getUid());
							recemmend.setNickName(friend.getNickname());
							recemmend.setIcon(friend.getIcon());
							// Category 1 is the stranger category that processGetStrangerInfo
							// checks, so a later stranger-info reply can replace this nick.
							recemmend.setCategory(1);
							
							app.getCacheManager().addDataItem(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_ADD_ONE, null, recemmend);
						}
					}
				}
			}
		}else{
			// A missing recommendation list flags the packet with setPass(1).
			in.setPass(1);
		}
	}
}

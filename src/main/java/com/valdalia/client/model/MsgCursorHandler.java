/*
 * Turns incoming packets into UI updates for the main screen. beginUpdateUI receives each packet
 * as an IUpdateUIListener, branches on its command and status, and posts an integer code to
 * handler. handler runs on the main looper and applies that code to the pager, contact, remind and
 * map views, or shows toasts and dialogs inherited from UICursorHandler. Several commands share a
 * code, such as 1 for a full friend reload and 123 for refreshing lists and map friends. Packets
 * only arrive after init succeeds, because init registers the listener.
 */
package com.valdalia.client.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.valdalia.client.activity.R;
import com.valdalia.client.beans.Maps;
import com.valdalia.client.beans.PositionResponsion;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.events.IUpdateUIListener;
import com.valdalia.client.packets.ErrorPacket;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.OutPacket;
import com.valdalia.client.packets.in.DeleteFriendReplyPacket;
import com.valdalia.client.packets.in.EventNotifyPacket;
import com.valdalia.client.packets.in.ExitGroupReplyPacket;
import com.valdalia.client.packets.in.GetAddFriendReplyPacket;
import com.valdalia.client.packets.in.GetFriendListReplyPacket;
import com.valdalia.client.packets.in.GetStrangerInfoReplyPacket;
import com.valdalia.client.packets.in.GroupNoticePacket;
import com.valdalia.client.packets.in.InviteGroupMemberReplyPacket;
import com.valdalia.client.packets.in.LoginReplyPacket;
import com.valdalia.client.packets.in.UploadPositionReplyPacket;
import com.valdalia.client.util.ZuLog;

import java.util.ArrayList;

public class MsgCursorHandler extends UICursorHandler implements IUpdateUIListener {
	private static final String TAG = "MsgCursorHandler";
	public static final int REQUEST_CODE_NETWORKSET = 4;
	public final int UPDATE_ALL_LIST_UI = 123;
	public final int UPDATE_MAIL_LIST_UI = 111;
	public ArrayList<PositionResponsion> friendPosition;
	public final int PASSWORD_WRONG_TO_LOGIN = 122;
	/**
	 * A code with no case below does nothing. Because this Handler is bound to the main looper,
	 * its cases can touch views no matter which thread posts the code.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				viewPager.setCurrentItem(1);
				break;
			// Full reload after friend data changes: own icon, Maps friend data, contact and
			// remind views, then the map's friends and their icons.
			case 1:
				loadSingleIcon(app.getUser_2().getIcon());
				Maps.update(app.getFriendDataItemList());
				contactView.updateView();
				remindView.init();
				mapView.initFriend();
				loadIcon();
				break;
			case 2:
				Toast.makeText(activity.getBaseContext(),
						R.string.processerror, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				String message2 = msg.getData().getString("message");
				startProgressBar(message2);
				break;
			case 4:
				stopProgressBar();
				break;
			case 5:
				Toast.makeText(activity.getBaseContext(), "更新资料已成功", Toast.LENGTH_LONG)
						.show();
				contactView.updateMyNewSetting();
				break;
			// The update failed, so the pending feeling, icon URL and nickname held on app are
			// discarded.
			case 6:
				Toast.makeText(activity.getBaseContext(), "更新资料失败", Toast.LENGTH_LONG)
						.show();
				app.setTmpFeeling(null);
				app.setTmpIconUrl(null);
				app.setTmpNick(null);
				break;
			case 7:
				showMessageNumberTip(app.getMsgManager()
						.getTotalUnreadCount());
				break;
			case 9:
				viewPager.setCurrentItem(0);
				break;
			case 11:
				Maps.updateInfoOfMe(app.getUser_2());
				mapView.initFriend();
				break;
			case 13:
				// Shows the user's position without recentering the map, and only while the app
				// runs in front.
				if (app.frontRunning)
				mapView.locateMe(false);
				break;
			case 15:
				activity.finish();
				break;
			// Posted by processAgreeOpen with the phone under "friend". Lists refresh first; if
			// the phone is unknown, the handler returns before the dialog and before initFriend.
			case 16:
				Maps.update(app.getFriendDataItemList());
				contactView.updateView();
				String friendPhone = msg.getData().getString("friend");
				FriendDataItem sf = app.getFriendDataItem(friendPhone);
				if (sf == null) {
					return;
				}
				if (app.frontRunning && iamfront)
					showAgreeDialog(friendPhone);
				mapView.initFriend();
				break;
			// Posted by processRequestOpen. An unknown phone ends the case. A share value of -1
			// becomes 0, and the request dialog appears only when both the app and this screen are
			// in front.
			case 18:
				String friendPhon = msg.getData().getString("friend");
				FriendDataItem sFdi = app
						.getFriendDataItem(friendPhon);
				if (sFdi == null) {
					return;
				}
				if (sFdi.getShare() == -1) {
					sFdi.setShare(0);
				}
				if (app.frontRunning && iamfront)
					showRequestDialog(friendPhon);
				break;
			case 26:
				Toast.makeText(activity.getBaseContext(),
						R.string.timeout, Toast.LENGTH_SHORT).show();
				break;
			case 29:
				Maps.update(app.getFriendDataItemList());
				contactView.updateView();
				break;
			case 30:

				Toast.makeText(activity.getBaseContext(), "邀请已成功,请等待对方处理",
						Toast.LENGTH_SHORT).show();
				break;
			case 31:

				Toast.makeText(activity.getBaseContext(), "邀请失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 32:
				Maps.update(app.getFriendDataItemList());
				showMessageNumberTip(app.getMsgManager()
						.getTotalUnreadCount());
				break;
			case 33:
				remindView.updateView();
				showRemindNumberTip(-1);
				break;
			case 46:
				showAllopatryDialog(activity.getString(R.string.tip), "你的帐号已经在其他设备上登录");
				break;
			case 96:
				String text = msg.getData().getString("text");
				Toast.makeText(activity.getBaseContext(), text,
						Toast.LENGTH_SHORT).show();
				break;
			// Signs out first; the password-changed dialog is shown only if this screen is in
			// front.
			case PASSWORD_WRONG_TO_LOGIN: {
				app.signOut(false);
				if (iamfront) {
					showAllopatryDialog("连接失败" , "当前帐号的密码已被更改，请重新登陆。");
				}
			}
				break;
			case UPDATE_ALL_LIST_UI:
				Maps.update(app.getFriendDataItemList());
				contactView.updateView();
				mapView.initFriend();
				break;
			}
		}
	};

	public MsgCursorHandler(IBaseActivity a) {
		super(a);
	}

	@Override
	public boolean init() {
		boolean flg = false;
		// Registration happens only when the base init succeeds. The listener is removed first so
		// that a repeated init replaces the registration instead of adding a second one.
		if (super.init()) {
			app.removeUpdateUIListener(this);
			app.registerUIUpdateListener(this);
			flg = true;
		}
		return flg;
	}

	@Override
	public boolean sendHandlerMessage(int msg) {
		boolean flg = false;
		// Negative codes are refused and return false. Any other code is posted and returns true,
		// including a code with no case in handler.
		if (msg < 0) {
			flg = false;
		} else {
			handler.sendEmptyMessage(msg);
			flg = true;
		}
		return flg;
	}

	/**
	 * Looks up the notified friend by phone; the caller posts code 1 right after for a full
	 * reload.
	 */
	private void processEventNotify(InPacket e) {
		EventNotifyPacket enpacket = (EventNotifyPacket) e;
		String friendPhone = enpacket.getFriendPhone();
		app.getFriendDataItem(friendPhone);
	}

	/**
	 * Stores the friend's phone in the Bundle under "friend", the key that case 18 reads back.
	 */
	protected void processRequestOpen(InPacket e) {
		EventNotifyPacket enpacket = (EventNotifyPacket) e;
		String friendPhone = enpacket.getFriendPhone();
		Message msg = new Message();
		msg.what = 18;
		Bundle bundle = new Bundle();
		bundle.putString("friend", friendPhone);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	protected void processAgreeOpen(InPacket e) {
		EventNotifyPacket enPacket = (EventNotifyPacket) e;
		String friendPhone = enPacket.getFriendPhone();
		Message msg = new Message();
		msg.what = 16;
		Bundle bundle = new Bundle();
		bundle.putString("friend", friendPhone);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	protected void processReceiveFriendMessage(InPacket e) {
		handler.sendEmptyMessage(7);
	}

	protected void processUploadPositionReply(InPacket e) {
		UploadPositionReplyPacket replyPacket = (UploadPositionReplyPacket) e;
		// Only status 1 triggers a locate without recentering (code 13); other statuses are
		// ignored.
		switch (replyPacket.getStatus()) {
		case 1:
			handler.sendEmptyMessage(13);
			break;
		default:
			break;
		}
	}

	protected void processAddFriend(InPacket e) {
		GetAddFriendReplyPacket replyPacket = (GetAddFriendReplyPacket) e;
		// Ignored when pass is 1. Statuses 10 and 20 redraw Maps data and the unread badge (32).
		// Statuses 11 and 21, or any other status whose icon contains "device_", post the full
		// refresh (123). For example, status 5 with icon "device_a" gives 123, while status 5 with
		// icon "a" posts nothing.
		if (replyPacket.getPass() != 1) {
			if (replyPacket.getStatus() == 10
					|| replyPacket.getStatus() == 20) {
				handler.sendEmptyMessage(32);
			} else if (replyPacket.getStatus() == 11
					|| replyPacket.getStatus() == 21
					|| replyPacket.getIcon().indexOf(
							"device_") != -1) {
				handler.sendEmptyMessage(123);
			}
		}
	}

	protected void processGetStrangerInfo(InPacket e) {
		GetStrangerInfoReplyPacket replyPacket = (GetStrangerInfoReplyPacket) e;
		// Status 0 refreshes Maps data and the badge (32); any other status posts 111.
		if (replyPacket.getPass() != 1) {
			if (replyPacket.getStatus() == 0)
				handler.sendEmptyMessage(32);
			else
				handler.sendEmptyMessage(111);
		}
	}

	protected void processNewVersion(InPacket e) {
		handler.sendEmptyMessage(22);
	}

	protected void processErrorPacketReply(InPacket e) {
		ErrorPacket ep = (ErrorPacket) e;
		OutPacket op = ep.getTimeoutPacket();
		// Only a timed-out packet with command 5 is handled: the progress bar is stopped (4)
		// before the processerror toast (2). Other timeouts, and error packets with no timed-out
		// packet, are ignored.
		if (op != null) {
			switch (op.getCommand()) {
			case 5:
				handler.sendEmptyMessage(4);
				handler.sendEmptyMessage(2);
				break;
			}
		}
	}

	@Override
	public void beginUpdateUI(InPacket packet) {
		ZuLog.v(TAG,packet.getCommand()+","+packet.getLength());
		// Error packets are caught before the command switch, so they never reach the command
		// cases.
		if (packet instanceof ErrorPacket) {
			processErrorPacketReply(packet);
			return;
		}
		switch (packet.getCommand()) {
		case 3:
			GetFriendListReplyPacket getFLReplyPacket = (GetFriendListReplyPacket) packet;
			// Reloads only when pass is not 1 and the reply status is 1.
			if (packet.getPass() != 1) {
				if (getFLReplyPacket.getStatus() == 1) {
					handler.sendEmptyMessage(1);
				}
			}
			break;
		case 16:
			DeleteFriendReplyPacket replyPacket = (DeleteFriendReplyPacket) packet;
			// A delete reply with status 1 refreshes the lists and map friends.
			switch (replyPacket.getStatus()) {
			case 1:
				handler.sendEmptyMessage(123);
				break;
			default:
				break;
			}
			break;
		case 1:
			// Every login reply stops the progress bar first. Statuses 3 and 11 set the logout
			// flag and sign out with the password dialog.
			handler.sendEmptyMessage(4);
			LoginReplyPacket lReplyPacket = (LoginReplyPacket) packet;
			switch (lReplyPacket.getStatus()) {
			case 3:
			case 11:
				ZuLog.fileLog(TAG, "isLogOut=true");
				app.isLogOut = true;
				handler.sendEmptyMessage(PASSWORD_WRONG_TO_LOGIN);
				break;
			case 1:
				handler.sendEmptyMessage(11);
				break;
			default:
				break;
			}
			break;
		case 17:
			handler.sendEmptyMessage(123);
			break;
		case 7:
		case 9:
		case 10:
			handler.sendEmptyMessage(1);
			break;
		case 46:
			handler.sendEmptyMessage(46);
			break;
		case 48: // the group made from the new-chat picker: its progress ends, the badge is redrawn
			handler.sendEmptyMessage(4);
			handler.sendEmptyMessage(7);
			break;
		case 12:
		case 28:
		case 41:
		case 42:
			handler.sendEmptyMessage(21);
			break;
		// These message commands only redraw the unread badge.
		case 13:
		case 30:
		case 40: {
			processReceiveFriendMessage(packet);
		}
			break;
		case 19:
			processAddFriend(packet);
			break;
		case 22:
			processGetStrangerInfo(packet);
			break;
		case 8: {
			handler.sendEmptyMessage(19);
			break;
		}
		case 35: {
			processRequestOpen(packet);
			break;
		}
		case 36: {
			processAgreeOpen(packet);
			break;
		}
		case 33:
		case 34:
		case 37:
		case 38:
		case 39:
		case 47: {
			processEventNotify(packet);
			handler.sendEmptyMessage(1);
			break;
		}
		case 4: {
			processUploadPositionReply(packet);
			break;
		}
		case 119: {
			handler.sendEmptyMessage(13);
			break;
		}
		// Invite reply: inviteReturn is set and the success toast is posted. stopProgressBar is
		// then called directly on the calling thread, not through handler.
		case 6: {
			inviteReturn = true;
			handler.sendEmptyMessage(30);
			stopProgressBar();
			break;
		}
		case 54: {
			processGroupNotice(packet);
			break;
		}
		case 71: {
			processExitGroupAction(packet);
		}
			// falls through: exiting a group also refreshes the remind view
		case 20: {
			processUpdateRemindView(packet);
			break;
		}
		case 72:
		case 73: {
			processUpdateMailView(packet);
			break;
		}
		case 43: {
			processInvitorGroupMember(packet);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Packets with pass 1 leave the remind view alone; others refresh it and call
	 * showRemindNumberTip(-1).
	 */
	protected void processUpdateRemindView(InPacket packet) {
		if (packet.getPass() != 1)
			handler.sendEmptyMessage(33);
	}

	protected void processUpdateMailView(InPacket packet) {
		if (packet.getPass() != 1) {
			handler.sendEmptyMessage(7);
		}
	}

	protected void processGroupNotice(InPacket p) {
		GroupNoticePacket sp = (GroupNoticePacket) p;
		// Acts only when error is 0 or less and pass is not 1. Notice types 1 to 4 all post code
		// 21, and other types do nothing.
		if (sp.getError() <= 0) {
			if (sp.getPass() != 1 && true) {
				switch (sp.getNoticeType()) {
				case 1: {
					handler.sendEmptyMessage(21);
				}
					break;
				case 2: {
					handler.sendEmptyMessage(21);
				}
					break;
				case 3: {
					handler.sendEmptyMessage(21);
				}
					break;
				case 4: {
					handler.sendEmptyMessage(21);
				}
					break;
				default:
					break;
				}
			}
		}
	}

	private void processInvitorGroupMember(InPacket p) {
		InviteGroupMemberReplyPacket sp = (InviteGroupMemberReplyPacket) p;
		// Stops the progress bar directly through iActivity, whatever the reply contains.
		iActivity.stopProgressBar();
		sp.getPass();
	}

	protected void processExitGroupAction(InPacket p) {
		ExitGroupReplyPacket sp = (ExitGroupReplyPacket) p;
		// Posts 71 unless pass is 1; in both cases beginUpdateUI then falls through to the remind
		// refresh.
		if (sp.getPass() != 1) {
			handler.sendEmptyMessage(71);
		}
	}

}

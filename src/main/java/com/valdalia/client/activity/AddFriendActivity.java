/*
 * Lets the user invite a friend by phone number and then grant that friend access. The number is
 * checked, hashed with MD5 and compared with the user's own number and cached friends before
 * app.addFriend sends the request. Replies come through packetArrived, which maps their status to
 * Handler messages so dialogs and toasts are shown by the Handler. After a successful invite,
 * confirming the open dialog sends requestOpen and starts a 90-second timeout. The listener is
 * registered in onStart and removed in onStop, so replies that arrive while the screen is stopped
 * are not seen here.
 */
package com.valdalia.client.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.ValdaliaProtocol;
import com.valdalia.client.cache.DataItem;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.events.IPacketListener;
import com.valdalia.client.packets.ErrorPacket;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.in.GetAddFriendReplyPacket;
import com.valdalia.client.packets.in.OpenReplyPacket;
import com.valdalia.client.util.MD5;

import java.util.Timer;
import java.util.TimerTask;

public class AddFriendActivity extends BaseActivity implements IPacketListener {
	private static final int NO_REGISTER = 1;
	private static final int INVITE_SUCCEED = 8;
	private static final int MSG_WHAT_OPEN_TO_SUCCESS = 6;
	private static final int ALREADY_FRIEND = 13;
	/**
	 * Holds the timeout for the latest open request; openTo cancels any earlier one before
	 * scheduling a new timer.
	 */
	Timer timeroutTimer;
    private ProgressDialog mDlgProgress;
    
	private EditText et;
	private ValdaliaApp app;
	/**
	 * MD5 of the entered number; it is the cache lookup key and the target passed to requestOpen.
	 */
	private String friendPhone;
	private AlertDialog dialogs;
	private AlertDialog openDialog;
	private String Phone;
	String mobileStr = "smsto:";
	private AlertDialog dialog;
	String friendexist;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addfriend);
		et = (EditText) findViewById(R.id.addfriend_ET);
		app = (ValdaliaApp) getApplication();
		// Dialogs are built once here so the Handler and addFriend only need to show them.
		createDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();
		app.registerPacketArrivedListener(this);
	}

	/**
	 * 添加好友
	 * 
	 * @param view
	 */
	
	public void addFriend(View view) {
		Phone = et.getText().toString();
		// At least six characters are required: "12345" gets the error toast, while "123456" goes
		// on.
		if (Phone.length() > 5) {
			startProgressBar(getString(R.string.coming),
					getString(R.string.processing));
			friendPhone = MD5.md5(Phone, true);
			// A match on either the raw number against the user's phone or its hash against the
			// master uid marks it as the user's own number.
			if (Phone.equals(app.getUser_2().getPhone()) || friendPhone.equals(app.getMasterUid())) {
				stopProgressBar();
				Toast.makeText(getBaseContext(), R.string.ismephone,
						Toast.LENGTH_LONG).show();
				return;
			} else  {
				//判断是否已经是自已的好友
				final DataItem dataItem = app.getCacheManager().getDataItem(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_GET_ONE,friendPhone);
				if(dataItem != null){
					FriendDataItem data = ((FriendDataItem) dataItem);
					//category为1的好友允许重发，其他的不允许重发
					if(data.getCategory() != 0x01){
						String name = data.getDisplayName("陌生人");
						friendexist = name + getString(R.string.friendexist);
						stopProgressBar();
						dialog.setMessage(friendexist);
						dialog.show();
						return;
					}
				}
				app.addFriend((byte) 11, Phone);
			}
		} else {
			Toast.makeText(getBaseContext(), R.string.phonenumbererror,
					Toast.LENGTH_LONG).show();
		}
		// Reached after a send or after the too-short toast, but not after the early returns
		// above.
		MobclickAgent.onEvent(getBaseContext(),"78");
	}

	@Override
	protected void onStop() {
		super.onStop();
		app.removePacketArrivedListener(this);
	}

	@Override
	public void packetArrived(InPacket e) {
		if (e instanceof ErrorPacket) {
		} else {
			// Command 0x13 is treated as an add-friend reply and cast accordingly.
			if (e.getCommand() ==(byte) 0x0013) {
				GetAddFriendReplyPacket lPacket = (GetAddFriendReplyPacket) e;
				byte status = lPacket.getStatus();
				// Statuses 0x0c and 0x16 show the invitation dialog, 0x0d and 0x17 show the
				// already-friend toast, and any other value counts as a successful invite.
				switch(status){
					// 邀请的是还未注册用户
				    case 0x0c:
				    	handler.sendEmptyMessage(NO_REGISTER);
				    	break;
				    case 0x0d:
				    	handler.sendEmptyMessage(ALREADY_FRIEND);
				    	break;
				    case 0x16:
				    	handler.sendEmptyMessage(NO_REGISTER);
				    	break;
				    case 0x17:
				    	handler.sendEmptyMessage(ALREADY_FRIEND);
				    	break;
				    default:
				    	// 邀请成功
				    	handler.sendEmptyMessage(INVITE_SUCCEED);
				    	break;
				}
			}
		else if(e.getCommand() == (byte)0x09){
				OpenReplyPacket p = (OpenReplyPacket)e;
				onOpenToTaskComplete(p.getStatus());
				stopProgressBar();
			}
		}
	}
	private void onOpenToTaskComplete(byte status) {
		// Only status 1 produces the success toast; any other status just closes the progress
		// dialog.
		if(status == 1){
			handler.sendEmptyMessage(MSG_WHAT_OPEN_TO_SUCCESS);
		}
	}
	private void openTo() {
		startProgressBar("正在处理","请稍候...");
		app.requestOpen((byte)9, friendPhone);
		// Cancelling first keeps a single pending timeout when the user confirms more than once;
		// 90 * 1000 ms below is 90 seconds.
		if(timeroutTimer!=null){
			try {
				timeroutTimer.cancel();
			} catch (Exception e) {
			}
		}
		timeroutTimer=new Timer();	
		timeroutTimer.schedule(new TimeoutTask(), 90 * 1000);
	}
	
	class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			try {
				// Timer tasks run on the timer's own thread, so the dialog and toast work is moved
				// to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						stopProgressBar();
						Toast.makeText(getBaseContext(),
								"操作超时，请稍后再试.", Toast.LENGTH_SHORT).show();
					}
				});
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Created as a field while the activity is constructed, so its messages are handled on the
	 * main thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case NO_REGISTER:
				stopProgressBar();
				dialogs.show();
				break;
			case 90000:
				Toast.makeText(getBaseContext(), R.string.timeout,
						Toast.LENGTH_LONG).show();
				break;
			case ALREADY_FRIEND:
				stopProgressBar();
				Toast.makeText(getBaseContext(), R.string.friendexist,
						Toast.LENGTH_LONG).show();
				break;
			case INVITE_SUCCEED:
				stopProgressBar();
				openDialog.show();
				break;
			case MSG_WHAT_OPEN_TO_SUCCESS:
				Toast.makeText(getBaseContext(), "设置成功",
						Toast.LENGTH_SHORT).show();
				break;

			}

		}
	};

	private void createDialog() {
		/* don't register at all dialog. */
		dialogs = new AlertDialog.Builder(this)
				.setTitle(R.string.dialogtitle)
				.setMessage(R.string.noregisterm)
				.setNegativeButton(getString(R.string.cancel), null)
				.setPositiveButton(getString(R.string.msginvite),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Builds an smsto URI from the raw entered number, so the messaging
							// app opens addressed to the friend with the invitation body.
							Uri mobile = Uri.parse(mobileStr + Phone);
							Intent intent = new Intent(Intent.ACTION_SENDTO,mobile);
							intent.putExtra("sms_body",getString(R.string.invitebody));
							startActivity(intent);
						}
				}).create();
		/* already exits */
		dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.dialogtitle)
		.setMessage(R.string.friendexist)
		.setNegativeButton(getString(R.string.ok), null).create();
		
		/* open to dialog. */
		openDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.invitesucceed)
				.setMessage(R.string.dialogmassage_opento)
		.setNegativeButton(getString(R.string.cancel), null)
		.setPositiveButton(getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				openTo();
			}
		}).create();
	}
	
	/**
     * display a wait dialog
     * 
     * @param title
     * @param content
     */
    protected void startProgressBar(String title, String content) {
		// The dialog is created only on the first call and reused afterwards, so later titles and
		// contents are ignored: once addFriend has shown it, openTo's text never appears.
		if (mDlgProgress == null) {
		    mDlgProgress = ProgressDialog.show(AddFriendActivity.this, title,
			    content);
		    mDlgProgress.setCancelable(true);
		}
		mDlgProgress.show();
    }
    
	/**
     * stop progress dialog
     */
    public void stopProgressBar() {
		if (mDlgProgress != null) {
		    mDlgProgress.dismiss();
		}
    }
    
}

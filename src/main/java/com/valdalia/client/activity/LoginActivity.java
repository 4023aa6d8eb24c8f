/*
 * Runs the account-and-password login screen: startLogin checks the input, saves the credentials
 * to Preferences, shows a progress dialog, starts a 90-second timer and calls app.login(). The
 * reply comes back through packetArrived, which the activity receives because it registers with
 * the app in onCreate and unregisters in onDestroy. packetArrived and the timer thread never touch
 * views themselves; they post message codes to the handler, which shows toasts, dismisses the
 * dialog or opens GuideActivity. The hasResponse flag links the two paths, so the timeout toast
 * appears only if no reply arrived first.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.events.IPacketListener;
import com.valdalia.client.packets.ErrorPacket;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.in.LoginReplyPacket;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.widget.ZuDialog;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends Activity implements IPacketListener {
	private static final String TAG = "LoginActivity";
	/** 登录成功 **/
	private static final int MSG_WHAT_LOGIN_SUCCESS = 1;
	/** 登录失败 **/
	private static final int NET_ERROR = 3;
	/**
	 * Created on first use by startProgressBar and reused afterwards; stopProgressBar only
	 * dismisses it.
	 */
	private ProgressDialog mDlgProgress;
	/** 账号 */
	private EditText accountsET;
	/** 密码 */
	private EditText passwordET;
	/** 复选框 */
	private CheckBox checkBox;
	private AlertDialog dialogLoginFailure;
	/** 取回密码 */
	private TextView getPasswordTV;
	// 登陆状态控制
	private boolean islogin;
	/**
	 * Reset to false just before each request and set true when a command-1 packet arrives;
	 * WaitToLoginTask reads it on the timer thread.
	 */
	private boolean hasResponse;
	private ValdaliaApp app;
	/**
	 * A new Timer per attempt; the previous one is cancelled first so only the latest 90-second
	 * timeout can fire.
	 */
	private Timer timer;
	/** 密码错误 */
	private final static int PASSWORD_WRONG_ACTION = 31;
	/** 未激活错误 */
	private final static int NO_ACTIVATE = 25;

	/**
	 * Built while the activity is constructed on the main thread, so every message runs there;
	 * this is how the timer thread and packetArrived reach the UI.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// startLogin sets islogin to false before each request, so a successful reply from
			// that path leads to GuideActivity.
			case MSG_WHAT_LOGIN_SUCCESS:
				if (!islogin)
					forwarMainTabActivity();
				else
					Toast.makeText(getBaseContext(), "你已经注册了！",
							Toast.LENGTH_LONG).show();
				break;
			// Code 2 is sent only by WaitToLoginTask.
			case 2:
				// 登录超时
				Toast.makeText(getBaseContext(), R.string.timeout,
						Toast.LENGTH_LONG).show();
				stopProgressBar();
				break;
			case NET_ERROR:
				showLoginFailure();
				break;
			case PASSWORD_WRONG_ACTION:
				Toast.makeText(getBaseContext(), "密码错误", Toast.LENGTH_LONG)
						.show();
				stopProgressBar();
				break;
			case NO_ACTIVATE:
				Toast.makeText(getBaseContext(), "没有激活", Toast.LENGTH_LONG)
						.show();
				stopProgressBar();
				break;
			// Code 11 is posted by packetArrived for reply status 11.
			case 11:
				Toast.makeText(getBaseContext(), "该账号未注册", Toast.LENGTH_LONG)
						.show();
				stopProgressBar();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 跳转到引导页面
	 */
	public void forwarMainTabActivity() {

		Intent intent = new Intent(this, GuideActivity.class);
		startActivity(intent);
		// Finishing after the start means Back from the guide does not return to this login form.
		LoginActivity.this.finish(); // 从栈中移除
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		// 密码
		passwordET = (EditText) findViewById(R.id.login_password_et);
		// The password starts masked; the checkbox listener below switches between masked and
		// plain.
		passwordET.setTransformationMethod(new PasswordTransformationMethod());
		// 显示密码复选框
		checkBox = (CheckBox) findViewById(R.id.login_CheckBox);
		app = (ValdaliaApp) getApplication();
		// Registered for the activity's whole life, so packets still arrive while it is stopped;
		// onDestroy removes it.
		app.registerPacketArrivedListener(this);

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// HideReturnsTransformationMethod shows the password as plain text.
				if (checkBox.isChecked()) {
					passwordET.setTransformationMethod(new HideReturnsTransformationMethod());
				} else {
					passwordET.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Looked up on every onStart, so the click listener is attached again each time the screen
		// becomes visible.
		accountsET = (EditText) findViewById(R.id.login_accounts_et);
		getPasswordTV = (TextView) findViewById(R.id.login_getpassword);
		// 取回密码跳转
		getPasswordTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						GoBackPasswordActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 注册跳转到注册页面
	 * 
	 * @param view
	 */
	public void toRegister(View view) {
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
		/** 退出 */
		finish();
	}

	String accounts;
	String password;

	/**
	 * 真正登陆
	 * 
	 * @param view
	 */
	public void startLogin(View view) {
		if (!app.isNetWorkAvailable()) {
			new ZuDialog(this).showNetWorkSetDialog();

		} else {
			islogin = false;
			accounts = accountsET.getText().toString().trim();
			password = passwordET.getText().toString().trim();
			// Input is trimmed first, so an account of only spaces counts as empty.
			if (accounts == null || "".equals(accounts)) {
				Toast.makeText(getBaseContext(), R.string.acctisnull,
						Toast.LENGTH_LONG).show();
				return;
			}
			// After trimming, "1234" is rejected and "12345" passes.
			if (accounts.length() < 5) {
				Toast.makeText(getBaseContext(), R.string.phoneiswrong,
						Toast.LENGTH_LONG).show();
				return;
			}
			// 密码为空
			if (password == null || password.equals("")) {
				Toast.makeText(getBaseContext(), R.string.passwordisnull,
						Toast.LENGTH_LONG).show();
				return;
			}
			// 密码长度 4—10 位
			if (password.length() < 4 || password.length() > 10) {
				Toast.makeText(getBaseContext(),
						getString(R.string.passwordwrong), Toast.LENGTH_LONG)
						.show();
				return;
			}

			startProgressBar(); // 启动进度条

			// Stored before app.login() runs; the status-11 branch in packetArrived later reads
			// the password back from Preferences.
			Preferences.storeAccounts(accounts);
			Preferences.storepassword(password);
			Preferences.storeLoginFashion(1);
			// Cancelling the old timer stops a timeout left over from an earlier attempt from
			// showing during this one.
			if (timer != null)
				timer.cancel();
			// Cleared before the new timer is scheduled, so a reply to this request is the only
			// thing that can suppress its timeout.
			hasResponse = false;
			timer = new Timer();
			// 90 * 1000 ms is 90 seconds.
			timer.schedule(new WaitToLoginTask(), 90 * 1000);
			app.login();

		}

	}

	/**
	 * 微博登陆
	 * 
	 * @param view
	 */
	public void weiboLongin(View view) {

		Intent intent = new Intent(this, WeiboActivity.class);
		// RegisterActivity, WeiboActivity and this screen all finish after starting the next one;
		// the sina and qq paths differ only in the loginType extra.
		intent.putExtra("action", 0);
		intent.putExtra("loginType", "sina");
		startActivity(intent);
		finish();
	}

	/**
	 * qq登陆
	 * 
	 * @param view
	 */
	public void qqLongin(View view) {
		Intent intent = new Intent(this, WeiboActivity.class);
		intent.putExtra("action", 0);
		intent.putExtra("loginType", "qq");
		startActivity(intent);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		app.removePacketArrivedListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen dismisses the dialog and empties both fields, so the form is blank
		// when the user returns.
		stopProgressBar();
		accountsET.setText("");
		passwordET.setText("");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void packetArrived(InPacket packet) {
		// An ErrorPacket is ignored here, so the timer keeps running and the timeout toast still
		// follows.
		if (packet instanceof ErrorPacket) {
			return;
		}
		// Only command 1 is handled; every other command is dropped.
		switch (packet.getCommand()) {
		case 1:
			// 标准登录
			hasResponse = true;
			// The reply counts as an answer whatever its status, so the pending timeout is
			// cancelled before the status is examined.
			if (timer != null) {
				try {
					timer.cancel();
				} catch (Exception e) {
				}
			}
			LoginReplyPacket lPacket = (LoginReplyPacket) packet;
			switch (lPacket.getStatus()) {
			case 1:

				FriendDataItem me = ((LoginReplyPacket) packet).getMe();
				// If getMe() or its uid is null, no message is sent; with the timer already
				// cancelled, the dialog stays up until the user cancels it or the screen stops.
				if (me != null && me.getUid() != null) {
					app.setUser(me, (byte) 1);
					handler.sendEmptyMessage(MSG_WHAT_LOGIN_SUCCESS);
				}
				break;
			case 2:
				handler.sendEmptyMessage(NO_ACTIVATE);

				break;
			case 3:
				handler.sendEmptyMessage(PASSWORD_WRONG_ACTION);
				break;
			case 11:

				// The "not registered" toast is sent only when a non-empty password is stored,
				// which startLogin guarantees for its own requests.
				if (Preferences.getPassword() != null && !Preferences.getPassword().equals("")) {

					handler.sendEmptyMessage(11);

				}

				break;

			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/* 登陆失败提示框 */
	private void showLoginFailure() {
		// The OK button's listener is empty; pressing it just closes the dialog.
		dialogLoginFailure = new AlertDialog.Builder(this).setMessage(
				getString(R.string.neterror)).setPositiveButton(
				getString(R.string.ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		dialogLoginFailure.show();
	}

	public void startProgressBar() {
		try {
			// The open dialog is dismissed first, then the same instance is shown again with the
			// message refreshed.
			stopProgressBar();
			if (mDlgProgress == null) {
				mDlgProgress = ProgressDialog.show(this, null,

				getString(R.string.logining));
				// Cancelling with Back hides the dialog only; the timer and the request keep
				// going.
				mDlgProgress.setCancelable(true); // 设置是可以用“取消键”取消
			}

			mDlgProgress.setMessage(getString(R.string.logining));
			mDlgProgress.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopProgressBar() {
		if (mDlgProgress != null)
			mDlgProgress.dismiss();
	}

	/**
	 * 等待登陆应答 超时检测
	 */
	class WaitToLoginTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer thread and only posts code 2; the toast and the dialog dismissal
			// happen in the handler.
			if (!hasResponse)
				handler.sendEmptyMessage(2);

		}
	}

}

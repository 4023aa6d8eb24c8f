/*
 * Shows the phone number passed in the intent, runs a countdown that unlocks the back action, and
 * submits the typed code for verification. A Timer thread lowers timing once per second and posts
 * the value to the main-thread handler, which writes it on the back button. Once timing goes below
 * zero, the timer is cancelled and isBick is set, which lets backToCode and the back and home keys
 * open GetCodeActivity and finish. bindPhone builds the request from the master uid, the typed
 * code and the auth string of app.getUser_2(), then branches on the returned status. On status 1
 * it stores the phone and verified flag on that user, cancels the timer and finishes.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.util.WebPort;

import java.util.Timer;
import java.util.TimerTask;

/**
 *@main:绑定手机
 *@name:BindPhoneActivity.java
 */
public class BindPhoneActivity extends Activity{
	private TextView phoneTv;
	private EditText etCode;
	private String phone,code;
	private Button backBut; 
	/**
	 * Becomes true only from the timer task after the countdown passes zero; until then backToCode
	 * and the key handler open nothing.
	 */
	private boolean isBick;//返回页面按钮是否可点击
	/**
	 * Lowered once per second on the timer thread. Starting at 59, the first tick shows 返回(58), a
	 * later tick shows 返回(0), and the next one reaches -1, which ends the countdown.
	 */
	private int timing = 59;
	private Timer timer;
	ValdaliaApp app;
	private ProgressDialog mDlgProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bindphone);
		app = (ValdaliaApp)this.getApplication();
		phone = getIntent().getStringExtra("phone");
		etCode = (EditText)findViewById(R.id.bindphone_ET);
		phoneTv = (TextView)findViewById(R.id.bindphone_phonetv);
		phoneTv.setText(phone);
		backBut = (Button)findViewById(R.id.bindphone_backbutton);
	    isBick = false;
		startTimer();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	 public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this); 
	    }
	 
	    public void onResume() {
	        super.onResume();
	        MobclickAgent.onResume(this); 
	        
	    } 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// HOME and BACK are both caught, and whether or not the redirect happens, the event still
		// goes on to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_HOME||keyCode ==KeyEvent.KEYCODE_BACK)&&isBick) { 
            Intent intent = new Intent(BindPhoneActivity.this,GetCodeActivity.class);
            startActivity(intent);
            finish();
        }   
         return super.onKeyDown(keyCode, event); 
	}
	/**
	 * 返回按钮
	 * 
	 * @param view
	 */
	public void backToCode(View view) {
       if(isBick){
            Intent intent = new Intent(BindPhoneActivity.this, GetCodeActivity.class);
            startActivity(intent);
            finish(); 
       }
		
	}
	/**
	 * Blocks repeated taps while a verification is in progress. It is reset to true on the
	 * wrong-code, already-bound, failed, unanswered and short-input paths. On success it stays
	 * false because the activity finishes.
	 */
	private boolean isto = true;
	public void bindPhone(View view) {
	  if(isto){
		isto = false;
		startProgressBar(getString(R.string.beingprocessed));
		code = etCode.getText().toString();
		// A code of zero or one character is rejected locally with a toast, so no request is sent.
		if(code.length()>1){
		String URL = WebPort.getRegUrl()
				+ "&action=verifyPhone" + "&uid=" + app.getMasterUid()
				+ "&code=" + code+"&key="+app.getUser_2().getAuthStr();
		// Statuses 0 to 3 each get their own handling; any other value only resets the guard and
		// hides the progress dialog.
		int status = WebPort.getStatus(URL);
		switch (status) {
		
		//验证失败
		case 0:
			isto = true;
			stopProgressBar();
			Toast.makeText(getBaseContext(), "验证码错误！",
					Toast.LENGTH_SHORT).show();
			break;
        //验证成功
		case 1:
			stopProgressBar();
			Toast.makeText(getBaseContext(), "绑定成功！",
					Toast.LENGTH_SHORT).show();
			FriendDataItem item = app.getUser_2();
			item.setPhone(phone);
			item.setVerifyStatus(true);
			app.setUser(item, (byte) 2);
			// The timer is cancelled before finishing so the countdown thread stops posting label
			// updates.
			if(timer!=null){
			try {
				timer.cancel();
			} catch (Exception e) {
			}
			}
			finish();
		
			break;
			
		case 2:
			isto = true;
			stopProgressBar();
			Toast.makeText(getBaseContext(), "绑定失败，该手机号已经绑定其他账号！",
					Toast.LENGTH_SHORT).show();
			break;
			
		case 3:
			isto = true;
			stopProgressBar();
			Toast.makeText(getBaseContext(), "认证失败,请稍后重试",
					Toast.LENGTH_SHORT).show();
		break;
			
		default:
			isto = true;
			stopProgressBar();
			break;
		} 
		
		}else{
			isto = true;
			stopProgressBar();
			Toast.makeText(getBaseContext(), "验证码输入有误，请重新输入！",
					Toast.LENGTH_SHORT).show();
			
		}
		
	 }
	}
	protected void onStop() {
		super.onStop();
	}
	/**
	 * Cancels any earlier timer first so only one countdown runs, then ticks with no initial delay
	 * every 1000 ms.
	 */
	private void startTimer() {
		if (timer != null) {
			try {
				timer.cancel();
			} catch (Exception ex) {
			}

		}
		timer = new Timer();
		timer.schedule(new TipTasker(), 0, 1000);
	}

	/**
	 * Created while the activity is built, so its messages are handled on the main thread, where
	 * the button label can be changed. A message with a bundle carries the countdown; an empty
	 * bundle with what 1233 hides the progress dialog and shows the invite toast.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			if (data.size() > 0) {
				int time = data.getInt("time");
				backBut.setText("返回("+time+")");
			} else {
				switch (msg.what) {
				case 1233:
					stopProgressBar();
					Toast.makeText(getBaseContext(),
							R.string.invitesucceed, Toast.LENGTH_SHORT).show();
					break;

				}
			}
		}
	};
	class TipTasker extends TimerTask {

		/**
		 * Runs on the Timer's own thread, so it only changes fields and posts to the handler
		 * instead of touching views.
		 */
		public void run() {
			timing--;
			if (timing < 0) {
				if (timer != null) {
					try {
						timer.cancel();
					} catch (Exception ex) {
					}
					isBick = true;
				}
			} else {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("time", timing);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}
	}
	/**
	 * Dismisses any shown dialog and creates the dialog only on first use, then reuses it with the
	 * new message. Any exception is printed rather than thrown.
	 */
	public void startProgressBar(String info) {
		try {
			stopProgressBar();
			if (mDlgProgress == null) {
				mDlgProgress = ProgressDialog.show(this, null, info);
				mDlgProgress.setCancelable(true);
			}
			mDlgProgress.setMessage(info);
			mDlgProgress.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void stopProgressBar() {
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
		}
	}

}

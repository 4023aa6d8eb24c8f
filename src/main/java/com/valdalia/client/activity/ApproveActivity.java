/*
 * Account activation screen. It collects a nickname and password, sends them with the code from
 * the starting Intent to an activation endpoint, and on success stores the account and password,
 * then starts a login through the application. Login replies arrive through packetArrived, because
 * the activity registers as a packet listener in onCreate and unregisters in onDestroy. A
 * successful reply carrying a user id stores the user and moves to GuideActivity, and any other
 * status shows a failure toast. The process field ties the two steps together: it is set only
 * after activation succeeds, so replies that arrive before then are ignored.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.events.IPacketListener;
import com.valdalia.client.net.HttpAsync;
import com.valdalia.client.packets.ErrorPacket;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.in.LoginReplyPacket;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.widget.ZuProcess;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * @category 认证界面
 */
public class ApproveActivity extends Activity implements IPacketListener{
	ImageButton backBut;
	LinearLayout linearText;
	CheckBox checkBox;
	private static final String TAG = "ApproveActivity";
	private static final int ARGUMENT_IS_NULL=0;
	private static final int HANDLER_SUCCEED = 1;
	private static final int APPROVE_FAIL = 3;
	private String code;
	private String name;
	EditText nameET;
	private String pwd;
	EditText passwordET;
	private String phone ;
	private ValdaliaApp app;
	/**
	 * Stays null until activation succeeds, and packetArrived checks it to know that this screen
	 * started the login.
	 */
	ZuProcess process=null;
	
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.approve);
		
		nameET = (EditText) findViewById(R.id.approve_nikename);
		passwordET = (EditText)findViewById(R.id.approve_password);
		//输入框中设置密码为不可见
		passwordET.setTransformationMethod(new PasswordTransformationMethod());
		// Null when the Intent carries no code extra; it is placed into the request query as
		// received.
		code = getIntent().getStringExtra("code");
		backBut = (ImageButton)findViewById(R.id.approve_backbutton);
		checkBox = (CheckBox)findViewById(R.id.approve_CheckBox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Checked shows the password as plain text and unchecked masks it again.
				if(checkBox.isChecked()) {
					passwordET.setTransformationMethod(new HideReturnsTransformationMethod());
				}else {
					passwordET.setTransformationMethod(new PasswordTransformationMethod());
				}
				
			}
		});
		linearText = (LinearLayout)findViewById(R.id.approve_text_ll);
		// Read here and stored again as the account once activation succeeds.
		phone = Preferences.getAccounts();
		app = (ValdaliaApp)getApplication();
		// Must be paired with the removal in onDestroy, so the application never keeps calling a
		// destroyed screen.
		app.registerPacketArrivedListener(this);
	}

	

	
	
	@Override
	protected void onDestroy()
	{
	        super.onDestroy();
			app.removePacketArrivedListener(this);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
		protected void onStart() {
			super.onStart();
	}
	
	 @Override
	 public void onPause() {
	     super.onPause();
	  MobclickAgent.onPause(this);
	 }
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 switch(keyCode){  
	        
	        case KeyEvent.KEYCODE_HOME:  
	        case KeyEvent.KEYCODE_BACK:  
	           // Both Home and Back send the whole task to the background instead of closing this
	           // screen.
	           return moveTaskToBack(true);

	     }  

	     return super.onKeyDown(keyCode,event);
	}
	
	public void backToReg(View view) {
		Intent intent = new Intent(this,RegisterActivity.class);
		startActivity(intent);
		ApproveActivity.this.finish();
	}

	/**
	 * @param view
	 * @category 提交完成注册只需激活
	 */
	public void commitAll(View view) {
		
		//昵称不能为空
		name = nameET.getText().toString().trim();
		// The name is trimmed first, so a name of only spaces counts as empty.
		if(name.equals("")) {
			Toast.makeText(this.getBaseContext(), this.getString(R.string.nickisnull), Toast.LENGTH_LONG).show();
			return;
		}
		
		pwd = passwordET.getText().toString().trim();
		if(pwd.equals("")) {
			Toast.makeText(this.getBaseContext(), this.getString(R.string.passwordisnull), Toast.LENGTH_LONG).show();
		}
		else 
		{
			// A password that fails this rule only shows a toast and sends nothing.
			if(!FuncUtils.passworldIsRule(pwd)) {
				Toast.makeText(this.getBaseContext(), this.getString(R.string.passwordless4big10), Toast.LENGTH_LONG).show();
			}
			else {
				// Password and name are URL-encoded as UTF-8, so a name such as "a b" is sent as
				// "a+b".
				new activeAsync("正在激活账号...",this,"skipSMS=1&action=active&code="+this.code+"&pwd="+encodeParam(this.pwd)+"&name="+encodeParam(name)).execute();
				return;
			}
		}
		
	}
	
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch cannot run in practice.
			throw new IllegalStateException(e);
		}
	}

	public class activeAsync extends HttpAsync {
		public activeAsync(String tip,Context context,String params){
			super();
			
			// getSuffix from HttpAsync is appended after the caller's parameters.
			String uri = "http://api.service.example/U/?"+params+"&"+getSuffix();
			
			init(context,uri);
			setProgressBar(tip);
		}
		@Override
	   public void handle(String content) {
			// 激活成功后去登录
		try {
			JSONObject jsonObj = new JSONObject(content);
			int status = jsonObj.getInt("status");
			// Statuses 0 and 3 only show a toast, 1 continues to login, and any other value does
			// nothing.
			switch(status) {
			case 0:
				Toast.makeText(ApproveActivity.this.getBaseContext(), "验证码错误，请重试", Toast.LENGTH_LONG).show();
				break;
			case 1:
				// The phone, password and login mode 1 are all stored before app.login is called.
				Preferences.storeAccounts(ApproveActivity.this.phone);
				Preferences.storepassword(ApproveActivity.this.pwd);
				
				
				Preferences.storeLoginFashion(1);
				// Creating the progress here is what lets packetArrived act on the next login
				// reply.
				process = new ZuProcess(ApproveActivity.this);
				process.startProgressBar("正在登陆...");
				app.login();
				break;
			case 3:
				Toast.makeText(ApproveActivity.this.getBaseContext(), "系统繁忙，请稍后重试", Toast.LENGTH_LONG).show();
				break;
			}
			
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
			
	  }
	
	}
	
	public void forwarMainTabActivity() {
		  Intent intent = new Intent(this,GuideActivity.class);
		  startActivity(intent);
		  
		  ApproveActivity.this.finish();
		  
	  }
	
	
	@Override  
	public void onResume() {  
	     super.onResume();
	     MobclickAgent.onResume(this);
	}
	@Override  
	protected void onStop() {  
	     super.onStop();
	}

	
  
	
	
	public void packetArrived(InPacket packet) {

		// Error packets are dropped before the command is checked.
		if (packet instanceof ErrorPacket)
			return;

		switch (packet.getCommand()) {
			case 1:
				// Only the login started by activeAsync is answered here; screen work runs on the UI
				// thread.
				if (process == null)
					break;
				LoginReplyPacket lPacket = (LoginReplyPacket) packet;
				// The default label is written before case 1, but it still matches only statuses
				// other than 1.
				switch (lPacket.getStatus()) {
					default:
						runOnUiThread(new Runnable() { public void run() {
						Toast.makeText(getBaseContext(), "登陆失败，请稍后重试！", Toast.LENGTH_LONG).show();
						process.stopProgressBar();
						}});
						break;
					case 1:
						FriendDataItem u = lPacket.getMe();
						// A success reply without a user or uid leaves the screen as it is.
						if(u != null && u.getUid() != null) {
	
							// The user is stored before the navigation is posted to the UI thread.
							app.setUser(u,(byte) 1);
							runOnUiThread(new Runnable() { public void run() {
							forwarMainTabActivity();
							process.stopProgressBar();			
							ApproveActivity.this.finish();
							}});
						}
						break;
						
				}

				
	
				
				break;
				
		}
		
			
		
	}


}

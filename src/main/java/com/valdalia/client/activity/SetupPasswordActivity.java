/*
 * Lets the logged-in user set a new password for the phone number shown as the account.
 * setupPassword checks the entry, builds a request URL from WebPort with the old and new passwords
 * URL-encoded, and maps the integer status from WebPort.getStatus to toasts or a network-settings
 * dialog. On status 1 it stores the account, the password and login fashion 1 in Preferences and
 * closes. The checkbox switches the password field between masked and plain text.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.util.WebPort;
import com.valdalia.client.widget.ZuDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SetupPasswordActivity extends Activity {
	private ValdaliaApp app;
	private EditText passText;
	private TextView  acctText;
	private CheckBox checkBox;
	private String URL;
	/**
	 * account is the phone number of getUser_2; it is shown in acctText and saved to Preferences
	 * after a success.
	 */
	private String account;FriendDataItem me;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setuppassword);
		app = (ValdaliaApp) getApplication();
		acctText = (TextView) findViewById(R.id.setpass_accounts_et);
		
		account = app.getUser_2().getPhone();
		
		acctText.setText(account);
		passText = (EditText) findViewById(R.id.setpass_password_et);
		passText.setTransformationMethod(new PasswordTransformationMethod());
		
		checkBox = (CheckBox)findViewById(R.id.setpass_CheckBox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reads checkBox.isChecked() instead of the isChecked argument; both give the same
				// value inside this callback.
				if (checkBox.isChecked()) {
					passText.setTransformationMethod(new HideReturnsTransformationMethod());
				} else {
					passText.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});
		
	}
	public void setupPassword(View view){
		// Trimming makes an entry of only spaces count as empty.
		String password = passText.getText().toString().trim();
		if(password == null || password.equals("")){
			Toast.makeText(getBaseContext(), R.string.passwordisnull, Toast.LENGTH_SHORT).show();
			return;
		}
		// FuncUtils.passworldIsRule decides which passwords are accepted; a rejected one stops
		// here with a toast.
		if(!FuncUtils.passworldIsRule(password)){
			Toast.makeText(getBaseContext(), getString(R.string.passwordless4big10), Toast.LENGTH_LONG).show();
			return;
		}
		int fashion = Preferences.getLoginFashion();
		// The old password sent is this fixed default unless the login fashion is 2 or 4, in which
		// case the stored password is used.
		String pwd = "8888";
		if(fashion == 2||fashion==4){
			pwd = Preferences.getPassword();
		}
		// Both passwords are encoded so characters such as & or + cannot split the query; userid
		// is appended as is.
		URL = WebPort.getRegUrl()+"&action="+"pwd"+"&pwd="+encodeParam(pwd)+"&newpwd="+encodeParam(password)+"&userid="+app.getMasterUid();
		int status = WebPort.getStatus(URL);
		// Status -1 and any value not listed give no feedback; 0 and 11 show the same message.
		switch (status) {
			case -1:
				break;
			case 0:
				//用户名或密码错误
				Toast.makeText(getBaseContext(), R.string.initpasswordwrong, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Fashion 1 is stored, so a later call here no longer matches 2 or 4 and sends the
				// fixed default as the old password.
				Preferences.storeLoginFashion(1);
				Preferences.storeAccounts(account);
				Preferences.storepassword(password);
				Toast.makeText(getBaseContext(), R.string.setuppasswordsucceed, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 3:
				Toast.makeText(getBaseContext(), getString(R.string.processerror), Toast.LENGTH_SHORT).show();
				break;
			case 11:
				Toast.makeText(getBaseContext(), R.string.initpasswordwrong, Toast.LENGTH_SHORT).show();
				break;
			case 25:
				new ZuDialog(this).showNetWorkSetDialog();
				break;
		}
	}
	/**
	 * Null passes through unchanged; UTF-8 is always supported, so the checked exception is
	 * wrapped rather than declared. For example "a b&c" becomes "a+b%26c".
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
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
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
}

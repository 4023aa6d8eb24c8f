/*
 * Changes the account password. The user enters the current and new password and can toggle their
 * visibility. Both entries are checked before an AlterPassAsync request is sent. Its handle method
 * reads the JSON status and, on success, stores the new password and login fashion and closes the
 * screen. The forgotten-password link opens either a prompt to set a password or the recovery
 * screen, depending on the stored login fashion.
 */
package com.valdalia.client.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.valdalia.client.net.HttpAsync;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Define the Alter Password Activity
 * 
 */
public class AlterPasswordActivity extends BaseActivity {

	private EditText initPassET;
	private EditText newPassEt;
	private CheckBox checkBox;
	private TextView getPasswordText;
	private AlertDialog addPasswordDialog;
	private ValdaliaApp app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alterpassword);
		app = (ValdaliaApp) getApplication();
		initPassET = (EditText) findViewById(R.id.initiaPassword_ET);
		newPassEt = (EditText) findViewById(R.id.newPassword_ET);
		// initial is password type
		initPassET.setTransformationMethod(new PasswordTransformationMethod());
		newPassEt.setTransformationMethod(new PasswordTransformationMethod());

		checkBox = (CheckBox) findViewById(R.id.alter_CheckBox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(checkBox.isChecked()){//isChecked
					//show password
					initPassET.setTransformationMethod(new HideReturnsTransformationMethod());
					newPassEt.setTransformationMethod(new HideReturnsTransformationMethod());
				}else{
					//hide password
					initPassET.setTransformationMethod(new PasswordTransformationMethod());
					newPassEt.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});
		getPasswordText = (TextView) findViewById(R.id.alter_getpassword);
		getPasswordText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Login fashions 3 and 0 lead to the set-password prompt; any other stored value
				// opens the recovery screen.
				if(Preferences.getLoginFashion()==3||Preferences.getLoginFashion()==0){
					showAddPasswordDialog();
				}else{
					Intent intent =new Intent(AlterPasswordActivity.this, GoBackPasswordActivity.class);
					startActivity(intent);					
				}
			}
		});
		
	}

	/**
	 * response to alter button
	 * 
	 * @param view
	 */
	public void alterPasswordOk(View view) {
		// Both entries are trimmed, so leading or trailing spaces are never checked, sent or
		// stored.
		String initPassword = initPassET.getText().toString().trim();
		String newPassword = newPassEt.getText().toString().trim();
		if (initPassword == null || initPassword.equals("")) {
			Toast.makeText(getBaseContext(), R.string.initpasswordnull,
					Toast.LENGTH_SHORT).show();
			return;
		} else if (newPassword == null || newPassword.equals("")) {
			Toast.makeText(getBaseContext(), R.string.newpasswordnull,
					Toast.LENGTH_SHORT).show();
			return;
		}else if(FuncUtils.passworldIsRule(initPassword) && FuncUtils.passworldIsRule(newPassword)){
		} else {
			Toast.makeText(getBaseContext(), getString(R.string.passwordless4big10),
					Toast.LENGTH_LONG).show();
			return;
		}
		// The parameter string begins with an ampersand and is appended right after the question
		// mark of the request URL.
		StringBuilder sb = new StringBuilder();
		sb.append("&action=pwd");
		sb.append("&pwd=");
		// Encoding keeps characters such as & or = inside the value: "a&b" is sent as "a%26b".
		sb.append(encodeParam(initPassword));
		sb.append("&newpwd=");
		sb.append(encodeParam(newPassword));
		sb.append("&userid=");
		sb.append(app.getMasterUid());
		new AlterPassAsync(this, "正在处理...", sb.toString(), newPassword)
				.execute();
	}

	/**
	 * Every Java platform is required to support UTF-8, so the checked exception is rewrapped as
	 * unchecked rather than handled.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public class AlterPassAsync extends HttpAsync {

		String newPass;

		public AlterPassAsync(Context context, String tip, String params,
				String newPass) {
			this.newPass = newPass;
			// The request URL is the base, the parameters, an ampersand and getSuffix(), in that
			// order.
			String url = "http://api.service.example/U/?" + params + "&"
					+ getSuffix();
			init(context, url);
			setProgressBar(tip);
		}

		@Override
		public void handle(String result) {
			// A null result shows no message and leaves the screen open.
			if (result != null) {
				try {
					JSONObject obj = new JSONObject(result);
					int status = obj.getInt("status");
					// Statuses 0 and 11 both show the wrong-password toast, 1 is success, and any
					// other value shows the generic failure toast.
					switch (status) {
					case 0:
						Toast.makeText(getBaseContext(),
								R.string.initpasswordwrong,
								Toast.LENGTH_SHORT).show();
						break;

					case 1:
						// The new password and login fashion 1 are saved before finishing, so the
						// stored values follow the server change.
						Preferences.storeLoginFashion(1);
						Preferences.storepassword(newPass);
						Toast.makeText(getBaseContext(),
								R.string.alterpasswordsucceed,
								Toast.LENGTH_SHORT).show();
						finish();
						break;
					case 11:
						Toast.makeText(getBaseContext(),
								R.string.initpasswordwrong,
								Toast.LENGTH_SHORT).show();
						break;
					default:
						Toast.makeText(getBaseContext(),
								R.string.pass_modify_failed,
								Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (JSONException e) {
					Toast.makeText(getBaseContext(),
							R.string.pass_modify_failed, Toast.LENGTH_SHORT)
							.show();
					e.printStackTrace();
				}
			}
		}
	}
	private void showAddPasswordDialog() {
		// Built anew on each tap and not cancelable, so the user must pick a button; cancel only
		// closes it, and the other button opens SetupPasswordActivity.
		addPasswordDialog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle("设置登录密码")
				.setMessage(getString(R.string.nopassword))
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// User clicked cancel
							}
						})
				.setPositiveButton(getString(R.string.tipsetting),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent(AlterPasswordActivity.this,
										SetupPasswordActivity.class);
								startActivity(intent);
							}
						}).create();
		addPasswordDialog.show();
	}
}

/*
 * Checks the typed account and sends one HTTP "getpassword" request for it through HttpAsync. The
 * JSON "status" of the reply is turned into a message shown in a one-button dialog. The request
 * carries only the account, with no uid or auth key.
 */
package com.valdalia.client.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.valdalia.client.net.HttpAsync;
import com.valdalia.client.util.WebPort;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取回密码: sends the account to the server, which sends the password to that phone, and shows the
 * server's answer.
 */
public class GoBackPasswordActivity extends BaseActivity {
	private EditText accountsET;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.backpassword);
		accountsET = (EditText) findViewById(R.id.backpass_accountsview);
	}

	public void sendPassword(View view) {
		String accounts = accountsET.getText().toString().trim();
		if (accounts.equals("")) {
			Toast.makeText(getBaseContext(), R.string.acctisnull, Toast.LENGTH_LONG).show();
		} else if (accounts.length() < 5) {
			Toast.makeText(getBaseContext(), R.string.phoneiswrong, Toast.LENGTH_LONG).show();
		} else {
			new GetPasswordAsync(this, getString(R.string.beingprocessed), accounts).execute();
		}
	}

	public class GetPasswordAsync extends HttpAsync {
		public GetPasswordAsync(Context context, String tip, String accounts) {
			init(context, WebPort.getRegUrl() + "&action=getpassword&phone=" + Uri.encode(accounts));
			setProgressBar(tip);
		}

		@Override
		public void handle(String content) {
			// Every path below assigns msg, including a reply that is not JSON, so the dialog
			// always has text.
			String msg;
			try {
				JSONObject obj = new JSONObject(content);
				switch (obj.getInt("status")) {
				case 1:
					// A success reply without "data", or with an empty one, falls back to the
					// fixed sent-to-phone message.
					msg = obj.optString("data", "");
					if (msg.equals(""))
						msg = "密码已发送到您的手机，请查收";
					break;
				case 0:
					msg = "该账号未注册";
					break;
				default:
					msg = getString(R.string.processerror);
					break;
				}
			} catch (JSONException e) {
				msg = getString(R.string.processerror);
			}
			// The null listener means OK only dismisses the dialog; the screen stays open for
			// another try.
			new AlertDialog.Builder(GoBackPasswordActivity.this).setMessage(msg)
					.setPositiveButton(R.string.ok, null).show();
		}
	}
}

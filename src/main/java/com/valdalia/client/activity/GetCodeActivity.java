/*
 * Validates the typed phone number, then sends one HTTP request through HttpAsync with the number,
 * the master uid and the user's auth string. The JSON "status" of the reply decides the next step.
 * 1 moves on to BindPhoneActivity with the number and closes this screen; other values only show a
 * toast.
 */
package com.valdalia.client.activity;

import android.content.Context;
import android.content.Intent;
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
 * 绑定手机第一步: asks the server to send a verification code to the number, then BindPhoneActivity
 * takes the code.
 */
public class GetCodeActivity extends BaseActivity {
	private EditText phoneET;
	private String phone;
	private ValdaliaApp app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.getcode);
		app = (ValdaliaApp) getApplication();
		phoneET = (EditText) findViewById(R.id.getcode_ET);
	}

	public void getCode(View view) {
		// The trimmed number is kept in a field because the request's constructor and reply
		// handler both read it later.
		phone = phoneET.getText().toString().trim();
		if (phone.equals("")) {
			Toast.makeText(getBaseContext(), R.string.phoneisnull, Toast.LENGTH_LONG).show();
		} else if (phone.length() < 5) {
			Toast.makeText(getBaseContext(), R.string.phoneiswrong, Toast.LENGTH_LONG).show();
		} else {
			new GetCodeAsync(this, getString(R.string.beingprocessed)).execute();
		}
	}

	public class GetCodeAsync extends HttpAsync {
		public GetCodeAsync(Context context, String tip) {
			// Only the phone is URL-encoded; the uid and auth string are appended as they are.
			init(context, WebPort.getRegUrl() + "&action=code&phone=" + Uri.encode(phone)
					+ "&uid=" + app.getMasterUid() + "&key=" + app.getUser_2().getAuthStr());
			setProgressBar(tip);
		}

		@Override
		public void handle(String content) {
			// The status starts at -1, so a reply that is not JSON or lacks "status" falls into
			// the default branch and shows the processing error.
			int status = -1;
			try {
				status = new JSONObject(content).getInt("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			switch (status) {
			case 1:
				Intent intent = new Intent(GetCodeActivity.this, BindPhoneActivity.class);
				intent.putExtra("phone", phone);
				startActivity(intent);
				// finish removes this screen, so going back from BindPhoneActivity skips it.
				finish();
				break;
			case 0:
				Toast.makeText(getBaseContext(), R.string.phoneiswrong, Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(getBaseContext(), R.string.phonebindotheracct, Toast.LENGTH_LONG).show();
				break;
			default:
				Toast.makeText(getBaseContext(), R.string.processerror, Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
}

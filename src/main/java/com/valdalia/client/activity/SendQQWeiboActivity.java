/*
 * Posts the text typed into the content field as a share through the QQ HTTPS share endpoint,
 * using the uid and token kept in Preferences, and reports the result with a progress dialog and
 * toasts. faWeiBo shows the dialog, trims any trailing link, builds the form parameters, posts
 * them synchronously through HttpsClientPost and hands the JSON reply to qqFriendInit.
 * qqFriendInit either ends with a toast or, for certain ret codes, sends the user to WeiboActivity
 * to authorize again. startProgressBar and stopProgressBar share the single mDlgProgress instance,
 * and the RequestListener callbacks close it on the UI thread.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.net.HttpsClientPost;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.widget.weibo.AsyncWeiboRunner;
import com.valdalia.client.widget.weibo.WeiboException;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SendQQWeiboActivity extends Activity implements AsyncWeiboRunner.RequestListener {
	private EditText weiboET;
	private ValdaliaApp app;
	private CheckBox checkBox;
	/**
	 * Mirrors the checkbox state; it starts true to agree with the setChecked(true) call in
	 * onCreate.
	 */
	private boolean isUpload = true;
	private ProgressDialog mDlgProgress;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.faweibo);
		getIntent();
		app = (ValdaliaApp) getApplication();
		
		weiboET = (EditText) findViewById(R.id.faweibo_content);
		
		checkBox = (CheckBox)findViewById(R.id.faweibo_CheckBox);
	
		checkBox.setChecked(true);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					isUpload = true;
				}else{
					isUpload = false;
				}
			}
		});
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
		// Umeng session tracking needs onPause and onResume paired in every activity lifecycle.
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	/**
	 * Takes a View so its signature fits what Android requires of a layout onClick handler.
	 */
	public void faWeiBo(View view) throws WeiboException{
		startProgressBar(getString(R.string.processing));
		
		String uid = Preferences.getQQUid();
		String access_token = Preferences.getQQToken();
		String comment = weiboET.getText().toString();
		// cut off the trailing link, if there is one
		int hurl = comment.lastIndexOf("http");
		if(hurl >= 0){
			comment = comment.substring(0, hurl);
		}
				
		String url = "https://graph.qq.com/share/add_share";
		// openid carries the QQ uid from Preferences, and the typed text goes last as comment.
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("access_token",access_token));
		nvp.add(new BasicNameValuePair("oauth_consumer_key","YOUR_QQ_APP_ID"));
		nvp.add(new BasicNameValuePair("openid",uid));
		nvp.add(new BasicNameValuePair("format","json"));
		nvp.add(new BasicNameValuePair("url","http://www.app.example/"));
		nvp.add(new BasicNameValuePair("images","http://ww3.sinaimg.cn/large/49d01226jw1drhv7tjt1vj.jpg"));
		nvp.add(new BasicNameValuePair("title","朋友定位"));
		nvp.add(new BasicNameValuePair("comment",comment));
		// A null reply is treated as a failure by qqFriendInit.
		JSONObject object=HttpsClientPost.ObjectToPost(nvp, url);
		qqFriendInit(object);
		
	}
	
	/**
	 * Returns true on success and also when it hands off to reauthorization; it returns false for
	 * a null reply, a missing key or any msg other than "ok".
	 */
	public boolean qqFriendInit(JSONObject object){
		boolean lis = true;
		if(object == null){
			lis =  false;
		}else{
			try {
				// The value is read with toString, so a numeric or a string ret compares the same;
				// a missing ret throws JSONException and counts as failure.
				String ret = object.get("ret").toString();
				// These four codes go to againAccreditQQ, which closes the dialog itself, so this
				// path shows no toast and keeps lis true.
				if(ret.equals("100030")||ret.equals("100015")||ret.equals("100014")||ret.equals("100007")){
					againAccreditQQ();
				}else{
					String msg = object.get("msg").toString();
					if(msg.equals("ok")){
						stopProgressBar();
						Toast.makeText(SendQQWeiboActivity.this, getString(R.string.sendweibosuccess), Toast.LENGTH_LONG).show();
					}else{
						lis = false;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				lis = false;
			}
		}
		// All failure paths meet here, so the dialog is closed and one failure toast is shown
		// however the reply failed.
		if(!lis){
			stopProgressBar();
			Toast.makeText(SendQQWeiboActivity.this, getString(R.string.sendweibofail), Toast.LENGTH_LONG).show();
		}
		return lis;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * The extras action 1, return 2 and loginType "qq" are read by WeiboActivity; finish removes
	 * this screen so the user does not come back to a stale form.
	 */
	public void againAccreditQQ(){
		stopProgressBar();
		
		Intent intent = new Intent(SendQQWeiboActivity.this, WeiboActivity.class);
		intent.putExtra("action", 1);
		intent.putExtra("return", 2);
		intent.putExtra("loginType", "qq");
		startActivity(intent);
		finish();
	}

	/**
	 * Closes any shown dialog, then creates it once with ProgressDialog.show and on later calls
	 * only swaps the message and shows it again; exceptions are printed and swallowed.
	 */
	public void startProgressBar(String message) {
		try {
			stopProgressBar();
			if (mDlgProgress == null) {
				mDlgProgress = ProgressDialog.show(this, null, message);
				// Cancelable, so the back key can close the dialog while the request runs.
				mDlgProgress.setCancelable(true);
			}
			mDlgProgress.setMessage(message);
			mDlgProgress.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Dismisses without clearing the field, so startProgressBar reuses the same dialog.
	 */
	public void stopProgressBar() {
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
		}
	}
	@Override
	public void onIOException(IOException e) {
		
	}
	@Override
	public void onComplete(String response) {
		// Hops to the UI thread because the dialog and the toast must be touched there, and
		// listener callbacks can arrive from a worker thread.
		this.runOnUiThread(new Runnable() {
			public void run() {
				stopProgressBar();
				Toast.makeText(SendQQWeiboActivity.this, getString(R.string.sendweibosuccess), Toast.LENGTH_LONG)
					.show();
			}
		});
	}
	@Override
	public void onError(WeiboException e) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				stopProgressBar();
				Toast.makeText(SendQQWeiboActivity.this, getString(R.string.sendweibofail), Toast.LENGTH_LONG)
					.show();
			}
		});
	}
}

/*
 * Prepares and sends a Sina Weibo post. onCreate puts the stored token into the shared Weibo
 * singleton and starts SendWeiboTask, which checks the stored uid and token against the users/show
 * API. When they are missing, or the reply carries error_code, it sends the user to WeiboActivity
 * to authorize. faWeiBo reads the typed text, adds the current user's coordinates when the
 * checkbox is ticked, and passes the request to AsyncWeiboRunner through upload. This activity is
 * the listener, so its three callbacks close the shared progress dialog and show a toast on the UI
 * thread.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.net.HttpsClientPost;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.widget.weibo.AccessToken;
import com.valdalia.client.widget.weibo.AsyncWeiboRunner;
import com.valdalia.client.widget.weibo.Weibo;
import com.valdalia.client.widget.weibo.WeiboException;
import com.valdalia.client.widget.weibo.WeiboParameters;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSinaWeiboActivity extends Activity implements AsyncWeiboRunner.RequestListener {
	private EditText weiboET;
	private ValdaliaApp app;
	private CheckBox checkBox;
	private boolean isUpload = true;
	private ProgressDialog mDlgProgress;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.faweibo);
		String access_token = Preferences.getSinaWeiboToken();
		// Installing the stored token in the singleton is what lets faWeiBo's later getToken check
		// see it.
		AccessToken accessToken = new AccessToken(access_token,"");
		Weibo weibo = Weibo.getInstance();
		weibo.setAccessToken(accessToken);
		
		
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
		// SendWeiboTask is passed as a Runnable, so its run method executes on the new thread; the
		// constructor flag is not stored.
		new Thread(new SendWeiboTask(true)).start();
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
	public void faWeiBo(View view) throws WeiboException{
		startProgressBar(getString(R.string.processing));
		String weiboStr = weiboET.getText().toString();
		
		String access_token = Preferences.getSinaWeiboToken();
		Weibo weibo = Weibo.getInstance();
		// Both stay 0 when the box is unticked, but are then sent as empty strings, so upload
		// leaves them out.
		float lat=0,longf=0;
		if(isUpload){
			lat = app.getUser_2().getPosition().getLat();
			longf = app.getUser_2().getPosition().getLon();
		}
		
		// A request is made only when the singleton holds a non-empty token; otherwise nothing is
		// sent.
		if(!TextUtils.isEmpty(weibo.getAccessToken().getToken())){
			String picPath = "";
			// A float becomes text by concatenation, for example 116.4f gives "116.4"; longitude
			// is passed before latitude to match upload's parameter order.
			upload(weibo, access_token, picPath, weiboStr, isUpload ? longf+"" : "", isUpload ? lat+"" : "");
		}
	}
	/**
	 * The returned string is always empty; the real outcome arrives through onComplete, onError or
	 * onIOException.
	 */
	private String upload(Weibo weibo,String access_token,String file, String status,
			String lon, String lat) throws WeiboException {
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", access_token);
		bundle.add("pic", file);
		bundle.add("status", status);
		// long and lat are added only when non-empty, so an unticked box sends no location at all.
		if (!TextUtils.isEmpty(lon)) {
			bundle.add("long", lon);
		}
		if (!TextUtils.isEmpty(lat)) {
			bundle.add("lat", lat);
		}
		String rlt = "";
		String url = Weibo.SERVER + "statuses/upload.json";
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		// The activity serves both as the context and as the listener that receives the result.
		weiboRunner.request(this, url, bundle, "POST", this);
		return rlt;
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Same hand-off as for QQ but with loginType "sina"; finish closes this screen.
	 */
	public void againInit(){
		Intent intent = new Intent(SendSinaWeiboActivity.this, WeiboActivity.class);
		intent.putExtra("action", 1);
		intent.putExtra("return", 2);
		intent.putExtra("loginType", "sina");
		startActivity(intent);
		finish();
	}

	public void startProgressBar(String message) {
		try {
			stopProgressBar();
			if (mDlgProgress == null) {
				mDlgProgress = ProgressDialog.show(this, null, message);
				mDlgProgress.setCancelable(true);
			}
			mDlgProgress.setMessage(message);
			mDlgProgress.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void stopProgressBar() {
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
		}
	}
	@Override
	public void onIOException(IOException e) {
		// An IO failure gets the same failure toast as an API error.
		this.runOnUiThread(new Runnable() {
			public void run() {
				stopProgressBar();
				Toast.makeText(SendSinaWeiboActivity.this, getString(R.string.sendweibofail), Toast.LENGTH_LONG)
					.show();
			}
		});
	}
	@Override
	public void onComplete(String response) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				stopProgressBar();
				Toast.makeText(SendSinaWeiboActivity.this, getString(R.string.sendweibosuccess), Toast.LENGTH_LONG)
					.show();
			}
		});
	}
	@Override
	public void onError(WeiboException e) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				stopProgressBar();
				Toast.makeText(SendSinaWeiboActivity.this, getString(R.string.sendweibofail), Toast.LENGTH_LONG)
					.show();
			}
		});
	}
	class SendWeiboTask extends Thread{
		public SendWeiboTask(boolean reget){}
		@Override
		public void run() {
			startProgressBar("正在加载");
			String uid = Preferences.getSinaWeiboUid();
			String access_token = Preferences.getSinaWeiboToken();
			// An empty uid or token skips the network check and goes straight to authorization.
			if(!"".equals(uid)&&!"".equals(access_token)){
				String urls = "https://api.weibo.com/2/users/show.json?uid="+uid+"&access_token="+access_token;
			    // A null reply matches neither try block, so nothing further happens.
			    JSONObject object = HttpsClientPost.ObjectToGet(urls);
			    if(object!=null){
				    // If both screen_name and location are present the dialog is closed; the
				    // values are discarded, and a missing key throws, which is caught and printed.
				    try {
			    		object.getString("screen_name");
			    		
			    		object.getString("location");
			    		
					    stopProgressBar();
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    	// Only a reply that contains error_code reaches againInit; a normal reply
			    	// throws here and just prints the trace.
			    	try {
					    object.getString("error_code");
					    
					    stopProgressBar();
					    againInit();
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    }
			}else{
			    againInit();
			}
		}
	}
}

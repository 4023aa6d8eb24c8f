/*
 * Loads a web page in a WebView and turns links that carry a uid into friend additions. onCreate
 * reads the title, url and list_url extras, appends the user's uid to url as a fragment, and
 * enables JavaScript while turning off saved form data and passwords. A chrome client shows
 * JavaScript confirm prompts as native alert dialogs. init installs a client that watches each
 * page start. When a URL holds both "uid=" and "&iconUrl", loading stops, addFriend pulls out the
 * uid, passes it to app.addFriend, logs an analytics event and finishes. gotoDeviceaList opens
 * another instance of this activity on list_url, which in turn gets the uid fragment appended.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class DeviceaWebActivity extends Activity {
	private WebView webVew;
	private TextView titleText;
	private String url,list_url;
	
	private ValdaliaApp app;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicea_web);
         app = (ValdaliaApp)this.getApplication(); 
		
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		 list_url = intent.getStringExtra("list_url");
		url = intent.getStringExtra("url");
		// For example, a url of "a" with uid 42 becomes "a#42"; webRefresh reloads this same
		// value, fragment included.
		url = url+"#"+app.getUser_2().getUid();
		titleText = (TextView)findViewById(R.id.devicea_web_titlemass);
		titleText.setText(title);
		webVew = (WebView) findViewById(R.id.devicea_webview);
		// 启用javascript
		webVew.getSettings().setJavaScriptEnabled(true);
	   webVew.getSettings().setDefaultTextEncodingName("utf-8"); 
		webVew.getSettings().setSaveFormData(false);
		webVew.getSettings().setSavePassword(false);
		webVew.loadData("", "text/html", "utf-8");
		// 处理js确认框
		webVew.setWebChromeClient(new MyWebChromeClient());
		// The client is installed before loadUrl so that even the first page start can be
		// intercepted.
		init();
		  webVew.loadUrl(url);
	}

	final Context myApp = this;

	final class MyWebChromeClient extends WebChromeClient {
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			new AlertDialog.Builder(myApp).setTitle(R.string.tip)
					.setMessage(message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					}).create().show();
			// Returning true tells the WebView the prompt is handled here; the script waits until
			// one of the two buttons confirms or cancels the result.
			return true;
		}
	};

	/**
	 * 拦截页面中添加好友的链接
	 */
	public void init() {

		webVew.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				// Both markers must be present, so a URL with "uid=" but no "&iconUrl" loads
				// normally.
				if (url.indexOf("uid=") != -1&&url.indexOf("&iconUrl")!=-1) {
				 // Stopping first keeps the friend link itself from being shown before the
				 // activity finishes.
				 webVew.stopLoading();
					addFriend(url);
					

				}

			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}
		});
	}
	
	private void addFriend(String url) {
		// Takes the text between the last "uid=" before the last "&iconUrl" and that "&iconUrl",
		// for example "?uid=42&iconUrl=x" gives "42".
		int end = url.lastIndexOf("&iconUrl");
		String uid = url.substring(
				url.lastIndexOf("uid=", end) + "uid=".length(), end);
		app.addFriend((byte) 21, uid);
		MobclickAgent.onEvent(getBaseContext(), "78");
		finish();
		
	}
	  /**
	   * The new instance reads list_url as its url, so it also appends the uid, and it passes no
	   * list_url of its own.
	   */
	  public void gotoDeviceaList(View view) {
          	Intent intent = new Intent(DeviceaWebActivity.this,DeviceaWebActivity.class);
          	intent.putExtra("url", list_url);
          	intent.putExtra("title", "设备列表");
         	startActivity(intent);
			
		}
	  /**
		 * 页面刷新
		 * @param view
		 */
		public void webRefresh(View view) {
			webVew.loadUrl(url);
		}

	@Override
	protected void onStart() {
	
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
	
		super.onDestroy();
	}
	 public void onPause() {
         super.onPause();
         MobclickAgent.onPause(this); 
 	    }
 	 
 	    public void onResume() {
 	        super.onResume();
 	        MobclickAgent.onResume(this); 
 	        
 	    } 
}

/*
 * Signs a user in through Sina Weibo or QQ, chosen by the "loginType" extra, then binds that
 * account to the app's own account. For Sina, a WebView runs the token flow, and its WebViewClient
 * hands the callback URL to analyzingUrl. For QQ, an external auth screen broadcasts the token to
 * AuthReceiver, which then resolves the open id. With action 0, both paths fetch the name and
 * avatar on a background thread and call getStatus, which stores the returned password and calls
 * app.login(). The login reply comes back through packetArrived and reaches the UI through
 * handler; with action 1, only the token is saved before another screen opens.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.tencent.tauth.TAuthView;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.TDebug;
import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.events.IPacketListener;
import com.valdalia.client.net.HttpsClientPost;
import com.valdalia.client.packets.ErrorPacket;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.in.LoginReplyPacket;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.util.WebPort;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboActivity extends Activity implements IPacketListener {
	WebView webVew;
	String access_token = "";
	String avatar_large = "";
	String uid;
	String name;
	/**
	 * 0 means bind and log in, 1 means authorize and then open another screen; other values,
	 * including the default -1, stop after the token is saved.
	 */
	int action;
	/**
	 * With action 1, a value of 1 opens the friend list and 2 opens the send screen.
	 */
	private int intreturn;
	private ValdaliaApp app;
	/**
	 * Message codes for handler; code 2, written as a literal in the switch, reports a processing
	 * error from getStatus.
	 */
	private static final int NO_ACTIVATE = 25;
	private static final int PASSWORD_WRONG_ACTION = 31;
	private static final int MSG_WHAT_LOGIN_SUCCESS = 1;
	private static final int NET_ERROR = 3;
	private static final int STARTPROGRESSBAR = 88;
	private AlertDialog dialogLoginFailure;
	private String weiboUrl;
	public static final int PROGRESS = 0;

	private String loginType;// 登陆方式

	// ---------------QQ-----------------------

	private static final String CALLBACK = "tencentauth://auth.qq.com";
	/**
	 * Comma-separated QQ permissions, passed to TAuthView as the scope extra.
	 */
	private String scope = "get_user_info," + "get_other_info,"
			+ "get_user_profile," + "add_share," + "add_topic," + "list_album,"
			+ "upload_pic," + "add_album," + "get_idollist," + "add_idol";
	private AuthReceiver receiver;

	/**
	 * A single dialog reused by startLoadProgressBar and stopLoadProgressBar; it is separate from
	 * the PROGRESS dialog that showDialog manages.
	 */
	private ProgressDialog loadProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.weibo);
		Intent intent = getIntent();
		action = intent.getIntExtra("action", -1);
		intreturn = intent.getIntExtra("return", -1);
		loginType = intent.getStringExtra("loginType");

		webVew = (WebView) findViewById(R.id.webView);
		// Any other loginType, including null, leaves an empty screen with no auth started.
		if (loginType != null && loginType.equals("sina")) {
			webVew.getSettings().setJavaScriptEnabled(true);
			webVew.getSettings().setDefaultTextEncodingName("utf-8");
			webVew.getSettings().setSaveFormData(false);
			webVew.getSettings().setSavePassword(false);
			webVew.loadData("", "text/html", "utf-8");
			// init must run before loadUrl so that the first redirect already goes through the
			// custom client.
			init();
			webVew.loadUrl("https://api.weibo.com/oauth2/authorize?client_id=YOUR_SINA_APP_KEY&redirect_uri=http://www.mapapp.example/weibo_callback&display=mobile&response_type=token&with_offical_account=1");

		} else if (loginType != null && loginType.equals("qq")) {
			// The receiver is registered before the auth screen starts so its result broadcast is
			// not missed; onDestroy unregisters it.
			registerIntentReceivers();
			auth("YOUR_QQ_APP_ID", "_self");
		}

	}

	private void auth(String client_id, String target) {
		Intent i = new Intent(this, TAuthView.class);
		i.putExtra("client_id", client_id);
		i.putExtra("scope", scope);
		i.putExtra("target", target);
		i.putExtra("callback", CALLBACK);
		startActivity(i);
	}

	private void registerIntentReceivers() {
		receiver = new AuthReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tencent.auth.BROWSER");
		registerReceiver(receiver, filter);
	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(receiver);
	}

	/**
	 * Handles the QQ auth broadcast; a token and an error are checked independently, so both
	 * branches can run for one broadcast.
	 */
	public class AuthReceiver extends BroadcastReceiver {

		private static final String TAG = "AuthReceiver";

		@Override
		public void onReceive(Context ctx, Intent intent) {
			Bundle bundle = intent.getExtras();
			String qqaccess_token = bundle.getString("access_token");
			String expires_in = bundle.getString("expires_in");
			String error_ret = bundle.getString("error");
			bundle.getString("error_description");

			Log.i(TAG,
					String.format("expires_in:%s",
							new Object[] { expires_in }));

			if (null != qqaccess_token) {
				access_token = qqaccess_token;
				showDialog(0);
				// The open id lookup is asynchronous; its callbacks switch to the UI thread before
				// touching dialogs or starting activities.
				TencentOpenAPI.openid(qqaccess_token, new com.tencent.tauth.http.Callback() {

					@Override
					public void onSuccess(final Object obj) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dismissDialog(0);
								uid = ((OpenId) obj).getOpenId();
								// An empty open id is not persisted, but the action branch below
								// still runs with it.
								if (!uid.equals("")) {
									Preferences.storeQQUid(uid);
									Preferences.storeQQToken(access_token);
								}
								if (action == 0) {
									getQQUserInfo();
								} else if (action == 1) {
									Intent intent = new Intent();
									if (intreturn == 1) {
										intent.setClass(WeiboActivity.this,
												QQFriendActivity.class);
									} else if (intreturn == 2) {
										intent.setClass(WeiboActivity.this,
												SendQQWeiboActivity.class);
									}
									startActivity(intent);
									finish();
								}
							}
						});

					}

					@Override
					public void onFail(int ret, final String msg) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dismissDialog(0);
								TDebug.msg(msg, getApplicationContext());
							}
						});
					}
				});
			}
			if (null != error_ret) {
				Toast.makeText(getBaseContext(), "认证失败！", Toast.LENGTH_LONG)
						.show();
			}

		}

	}

	public void getQQUserInfo() {
		showDialog(0);
		TencentOpenAPI.userInfo(access_token, "YOUR_QQ_APP_ID", uid,
				new com.tencent.tauth.http.Callback() {
					@Override
					public void onSuccess(final Object obj) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The profile is parsed as text: the name is the span after the
								// first colon up to the first "icon", and the avatar is the span
								// between "icon_50:" and "icon_100". For example, "nick: Ann
								// icon_50: u icon_100" gives the name "Ann" and the avatar "u".
								String str = obj.toString();
								name = str
										.substring(str.indexOf(":") + 1,
												str.indexOf("icon"))
										.replace(" ", "");
								// "\s*" matches every whitespace run, including empty matches, so
								// replaceAll strips all whitespace from the name.
								Pattern p = Pattern.compile("\\s*|\t|\r|\n");
								Matcher m = p.matcher(name);
								name = m.replaceAll("");

								// This local shadows the avatar_large field, so the field is not
								// updated on the QQ path.
								String avatar_large = str.substring(
										str.indexOf("icon_50:") + 8,
										str.indexOf("icon_100")).replace(" ",
										"");

								Pattern pa = Pattern.compile("\\s*|\t|\r|\n");
								Matcher ma = pa.matcher(avatar_large);
								avatar_large = ma.replaceAll("");

								// from=2 marks the QQ bind (Sina uses from=1), and the login
								// fashion code passed to getStatus is 4 here and 2 for Sina.
								weiboUrl = WebPort.getRegUrl()
										+ "&action=bind&uid=" + uid + "&icon="
										+ avatar_large + "&name=" + name
										+ "&client=1&from=2";
								getStatus(weiboUrl, 4);
							}
						}).start();
					}

					@Override
					public void onFail(final int ret, final String msg) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissDialog(PROGRESS);
								TDebug.msg("" + ret + ": " + msg,
										getApplicationContext());
							}
						});
					}
				});

	}

	/**
	 * Only id PROGRESS (0) builds a dialog, which the QQ path relies on through showDialog(0); any
	 * other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROGRESS: // 等待对话框，这里就是一个圆形进度条
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage("请求中,请稍等...");
			break;
		}
		return dialog;
	}

	public void init() {
		webVew.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The token is extracted only when the callback URL carries access_token.
				// Returning true for every callback URL stops the WebView from loading that page,
				// even for an error redirect.
				if (isSinaCallbackUrl(url)
						&& url.indexOf("access_token") != -1) {
					analyzingUrl(url);
				}
				return isSinaCallbackUrl(url);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				startLoadProgressBar();
			}

			public void onPageFinished(WebView view, String url) {
				// Progress is hidden only for a page on the app domain whose URL contains
				// redirect_uri, such as the authorize page, whose query holds both.
				if (url.indexOf("mapapp.example") != -1
						&& url.indexOf("redirect_uri") != -1) {
					stopLoadProgressBar();
				}
			}

		});

	}

	/**
	 * Requires http or https, the exact host ignoring case, and the exact path. The fragment is
	 * not part of the path, so a callback ending in "#access_token=abc" still matches, while a
	 * trailing slash on the path does not.
	 */
	private static boolean isSinaCallbackUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& "www.mapapp.example".equalsIgnoreCase(uri.getHost())
				&& "/weibo_callback".equals(uri.getPath());
	}

	@Override
	protected void onStart() {
		// The listener is added on start and removed on stop, so replies that arrive while the
		// activity is stopped are not handled here.
		app = (ValdaliaApp) this.getApplication();
		app.registerPacketArrivedListener(this);
		super.onStart();
	}

	public void onStop() {
		super.onStop();
		app.removePacketArrivedListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterIntentReceivers();
		}
	}

	/**
	 * Created on the main thread during construction, so background threads and packet callbacks
	 * post codes here instead of touching the UI.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PASSWORD_WRONG_ACTION:
				Toast.makeText(getBaseContext(), "密码错误", Toast.LENGTH_LONG)
						.show();
				stopLoadProgressBar();
				break;
			case NO_ACTIVATE:
				Toast.makeText(getBaseContext(), "没有激活", Toast.LENGTH_LONG)
						.show();
				stopLoadProgressBar();
				break;
			case MSG_WHAT_LOGIN_SUCCESS:
				// Switching to the next screen comes first; the flag and the progress are then
				// reset before this activity finishes.
				forwarMainTabActivity();
				app.isLogOut = false;
				stopLoadProgressBar();
				break;
			case NET_ERROR:
				showLoginFailure();
				break;
			case 2:
				Toast.makeText(getBaseContext(), R.string.processerror,
						Toast.LENGTH_LONG).show();
				stopLoadProgressBar();
				break;
			case STARTPROGRESSBAR:
				startLoadProgressBar();
				break;
			}

		}
	};

	/**
	 * Blocks on the network, so both callers run it off the main thread; the loginType parameter
	 * shadows the field. Status 1 means "data" holds the account password, which is stored
	 * together with uid and the fashion code before app.login() starts the login whose reply
	 * reaches packetArrived. Any other status, a null response or a JSON error posts code 2.
	 */
	public void getStatus(String url, int loginType) {
		handler.sendEmptyMessage(STARTPROGRESSBAR);
		JSONObject result = null;
		result = WebPort.getObject(url);
		if (result != null) {
			try {
				if (result.getInt("status") == 1) {
					String password = result.getString("data");
					Preferences.storepassword(password);
					Preferences.storeAccounts(uid);
					Preferences.storeLoginFashion(loginType);
					app.login();
				} else {
					handler.sendEmptyMessage(2);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		} else {
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Reads the part after the last '#' and splits it on '&' and then on '='. For example,
	 * "...#access_token=abc&expires_in=9&uid=42" sets access_token to "abc" and uid to "42". An
	 * error_code key returns at once without a toast.
	 */
	public void analyzingUrl(String url) {
		String temp = url;
		String access = temp.substring(temp.lastIndexOf("#") + 1, temp.length());
		String elementKeyValues[] = access.trim().split("&");
		for (int i = 0; i < elementKeyValues.length; i++) {
			String[] keyAndValue = elementKeyValues[i].trim().split("=");
			for (int j = 0; j < keyAndValue.length; j++) {
				if (keyAndValue[0].equals("uid")) {
					uid = keyAndValue[1];
					break;
				}
				if (keyAndValue[0].equals("access_token")) {
					access_token = keyAndValue[1];
					break;
				}
				if (keyAndValue[0].equals("error_code")) {
					stopLoadProgressBar();
					return;
				}
			}
		}
		// Both values are required; access_token starts empty, and uid may still hold a value from
		// an earlier parse.
		if (uid != null && !uid.equals("") && !access_token.equals("")) {
			Preferences.storeSinaWeiboUid(uid);
			Preferences.storeSinaWeiboToken(access_token);
			if (action == 0) {
				// Runs on a new thread because both the profile fetch and getStatus block on the
				// network.
				new Thread() {
					public void run() {
						String urls = "https://api.weibo.com/2/users/show.json?uid="
								+ uid + "&access_token=" + access_token;
						JSONObject result = null;
						result = HttpsClientPost.ObjectToGet(urls);
						if (result != null) {
							try {
								// If either key is missing, the exception is printed and the bind
								// still proceeds with the current name and avatar values; a null
								// response skips the bind.
								name = result.getString("screen_name");
								avatar_large = result.getString("profile_image_url");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							String weiboUrl = WebPort.getRegUrl() + "&action=bind&uid="
									+ uid + "&icon=" + avatar_large + "&name=" + name
									+ "&client=1&from=1";
							getStatus(weiboUrl, 2);
						}
					}
				}.start();
			} else if (action == 1) {
				if (intreturn == 1) {
					Intent intent = new Intent(WeiboActivity.this,
							SinaWeiboFriendActivity.class);
					startActivity(intent);
				} else if (intreturn == 2) {
					Intent intent = new Intent(WeiboActivity.this,
							SendSinaWeiboActivity.class);
					intent.putExtra("flag", 2);
					startActivity(intent);
				}
				finish();
			}
		} else {
			Toast.makeText(getBaseContext(), "认证失败！", Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void forwarMainTabActivity() {
		Intent i = new Intent(this, GuideActivity.class);
		if (loginType != null && loginType.equals("sina")) {
			i.putExtra("logintype", 2);

		} else if (loginType != null && loginType.equals("qq")) {
			i.putExtra("logintype", 3);
		}
		this.startActivity(i);
		finish();
	}

	private void showLoginFailure() {
		dialogLoginFailure = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.neterror))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		dialogLoginFailure.show();
	}

	@Override
	public void packetArrived(InPacket packet) {
		if (!(packet instanceof ErrorPacket)) {
			switch (packet.getCommand()) {
			case 1:
				LoginReplyPacket lp = (LoginReplyPacket) packet;
				int status = lp.getStatus();
				switch (status) {
				case 1:
					FriendDataItem me = lp.getMe();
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
				}
				break;
			}
		}

	}

	/**
	 * Blocking POST that asks whether the target uid follows the configured account; it returns
	 * false when the response lacks target.following. The parameter shadows the uid field.
	 */
	public boolean isWeiboFollowed(String uid) {
		String url = "https://api.weibo.com/2/friendships/show.json";
		String access_token = Preferences.getSinaWeiboToken();
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("access_token", access_token));
		nvp.add(new BasicNameValuePair("uid", "YOUR_SINA_WEIBO_UID"));
		nvp.add(new BasicNameValuePair("target_id", uid));
		boolean isFollowed = false;
		JSONObject object = HttpsClientPost.ObjectToPost(nvp, url);
		try {
			JSONObject target_uid = object.getJSONObject("target");
			isFollowed = target_uid.getBoolean("following");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isFollowed;
	}

	/**
	 * 启动进度条
	 */
	public void startLoadProgressBar() {
		// The dialog is dismissed and then shown again, so repeated starts reuse one dialog
		// instead of stacking several; any exception is only printed.
		try {
			// 停止进度条的显示，以防启动多个进度条
			stopLoadProgressBar();
			// 创建进度对话框
			if (loadProgress == null) {
				loadProgress = ProgressDialog
						.show(this, null, getString(R.string.loading));
				loadProgress.setCancelable(true);
			}
			loadProgress.setMessage(getString(R.string.loading));
			// 显示进度条
			loadProgress.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 隐藏进度条
	 */
	public void stopLoadProgressBar() {
		// Does nothing before the first start; the dialog object is kept so the next start can
		// reuse it.
		if (loadProgress == null)
			return;
		// 隐藏进度条
		loadProgress.dismiss();
	}
}

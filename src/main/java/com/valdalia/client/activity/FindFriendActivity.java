/*
 * Shows a fixed menu of four ways to find friends and sends each row tap to an activity or to the
 * messaging app. initListView pairs each icon in imgLeft with the name and description arrays from
 * resources, builds the rows with a SimpleAdapter, and sets the list height to fit every row at
 * once. Separate click methods open the Sina and QQ weibo friend and posting screens. The handler
 * maps three result codes to message dialogs, reading IsAdd for the success count.
 * startProgressBar and stopProgressBar share one reusable progress dialog.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.cache.FriendDataItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *@main:查找好友页面
 *@name:FindFriendActivity.java
 */
public class FindFriendActivity extends Activity {
	private ProgressDialog mDlgProgress;
	private ValdaliaApp app;
	private AlertDialog dialogs;
	HashMap<String, FriendDataItem> friendList;
	int IsAdd;
	/* 成功 */
	private static final int APPEND_SUCCEED = 1;
	/* 没有 */
	private static final int APPEND_NULL = 0;
	/* 失败 */
	private static final int APPEND_FAIL = -1;
	/**
	 * Its length sets the row count, so the name and description arrays must have at least this
	 * many entries or building the rows throws.
	 */
	private static int[] imgLeft = { R.drawable.addfriend,
			R.drawable.searchcontact, R.drawable.invitefriend,
       R.drawable.adddevice_icon
			};
	ListView listView;
	/**
	 * Static, yet reloaded from resources in every onCreate before initListView reads it.
	 */
	private static String[] findFName;
	private static String[] findFxiangxi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.findfriend);
		listView = (ListView) findViewById(R.id.findfriend_list);
		findFName =this.getResources().getStringArray(R.array.findfriend_name);
		findFxiangxi = this.getResources().getStringArray(R.array.findfriend_xiangxi);
		app = (ValdaliaApp) this.getApplication();
		initListView();
	}

	private void initListView() {
		List<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < imgLeft.length; i++) {
			HashMap<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("left", imgLeft[i]);
			listItem.put("findname", findFName[i]);
			listItem.put("findxiangxi", findFxiangxi[i]);
			listItem.put("right", R.drawable.go);
			listItems.add(listItem);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, listItems,
				R.layout.findfrienditem, new String[] { "left", "findname",
						"findxiangxi", "right" }, new int[] {
						R.id.findfriend_left, R.id.findfriend_text1,
						R.id.findfriend_text2, R.id.findfriend_right });
		 // Only the first row is measured, and its height is assumed for every row.
		 View item = adapter.getView(0, null, listView);
		    // A spec of 0 means unspecified, so the row reports its natural height.
		    item.measure(0, 0);
		    int h = item.getMeasuredHeight();
	    android.view.ViewGroup.LayoutParams lp = listView.getLayoutParams();
		// For example, four rows of height 100 with a 2-pixel divider give 400 + 3 × 2 = 406.
		lp.height = (h*listItems.size())+(listView.getDividerHeight() * (listItems.size()-1));
		lp.width = ViewGroup.LayoutParams.FILL_PARENT;
		listView.setLayoutParams(lp);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The positions follow the order of imgLeft: find friend, contacts, SMS invite,
				// then add device.
				switch (arg2) {
				// 查询好友界面
				case 0:
					Intent intent = new Intent(FindFriendActivity.this,AddFriendActivity.class);
				    startActivity(intent);
					break;
				// 搜索通讯录
				case 1:
					Intent inten = new Intent(FindFriendActivity.this,ContactListFriendActivity.class);
				    startActivity(inten);
					break;
				// 短信邀请朋友
				case 2:
					// "smsto:" with no number opens the messaging app with the invite text filled
					// in and leaves the recipient to the user.
					Intent intents = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
					intents.putExtra("sms_body", getString(R.string.invitebody));
		          startActivity(intents);
					
					break;
			     case 3:
			    	 Intent intent_gps = new Intent(FindFriendActivity.this,AddDeviceActivity.class);
			    	 startActivity(intent_gps);
			    	 break;
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onStop() {
		super.onStop();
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
	private void showDialog(String str) {
		dialogs = new AlertDialog.Builder(this).setMessage(str)
				.setNegativeButton(getString(R.string.ok), null).create();
		dialogs.show();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Only codes 1, 0 and -1 show a dialog; any other value is ignored.
			switch (msg.what) {
			case APPEND_SUCCEED: {
				showDialog("你添加了" + IsAdd + "个好友");

				break;
			}
			case APPEND_NULL: {
				showDialog(getString(R.string.timeoutagen));

				break;
			}
			case APPEND_FAIL: {
				showDialog(getString(R.string.onfindfriend));
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * 点击添加新浪微博好友
	 * 
	 * @param view
	 */
	public void addWeiboFriend(View view) {
		Intent intent = new Intent(FindFriendActivity.this,SinaWeiboFriendActivity.class);
		startActivity(intent);
	}
	/**
	 * 发微博
	 * 
	 * @param view
	 */
	public void faWeibo(View view) {
		Intent intent = new Intent(FindFriendActivity.this,SendSinaWeiboActivity.class);
		startActivity(intent);
	}

	/**
	 * 点击添加腾讯微博好友
	 * 
	 * @param view
	 */
	public void addQQFriend(View view) {
		Intent intent = new Intent(FindFriendActivity.this,QQFriendActivity.class);
		intent.putExtra("flag", 3);
		startActivity(intent);
	}
	/**
	 * 发腾讯微博
	 * 
	 * @param view
	 */
	public void qqWeibo(View view) {
		Intent intent = new Intent(FindFriendActivity.this,SendQQWeiboActivity.class);
		startActivity(intent);
	}
	

	/**
	 * Dismisses any shown dialog, creates one only on first use and reuses it with the new
	 * message, printing rather than throwing on failure.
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

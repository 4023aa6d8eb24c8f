/*
 * Lists phone contacts who are registered users so they can be added as friends. Each onStart
 * fetches the app, starts the FriendListAdapte bound to the list and runs a ReadContactCase, so
 * the contacts are read again whenever the activity becomes visible. The task's handle callback
 * receives a comma-separated uid string, removes the master uid and asks the adapter for those
 * registered friends. onStop stops the adapter again.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.model.FriendListAdapte;
import com.valdalia.client.util.ReadContactAsync;

/**
 *@main:添加通讯录好友页面
 *@name:ContactListFriendActivity.java
 */
public class ContactListFriendActivity extends Activity {
	private ValdaliaApp app;
	private TextView titleTv;
	private FriendListAdapte friendAdapte;
	private ListView contactList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weibofriendlist);
		contactList = (ListView) findViewById(R.id.weibofriend_list);
		friendAdapte = new FriendListAdapte(this,contactList);
		titleTv = (TextView) findViewById(R.id.weibofriend_title_tv);
		titleTv.setText(getString(R.string.bookfriend));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Assigned before the task starts because handle reads the master uid from it.
		app = (ValdaliaApp) this.getApplication();
		friendAdapte.onStart();
		new ReadContactCase(ContactListFriendActivity.this,"正在处理...").execute();
	}

	public void addWeiboFriend(View v) {
		friendAdapte.addFriendView(v);
	}
	public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
	protected void onStop() {
		super.onStop();   
		friendAdapte.onStop();	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public class ReadContactCase extends ReadContactAsync{

		//传递请求信息
		public ReadContactCase(Context context,String tip) {
			super(context);
			// The tip text is handed to the base task as its progress message.
			this.setProgressBar(tip);
		}

		//对返回的数据进行相关响应
		@Override
		public void handle(String uids) {
			// Removes the master uid from the comma list and collapses the doubled comma. For
			// example, "5,9,12" with master "9" gives "5,12", while "9,5" gives "5".
			if(uids!=null&&!"".equals(uids)){
			uids = ("," + uids + ",").replace("," + app.getMasterUid() + ",", ",").replaceAll("^,|,$", "").replace(",,",",");
			friendAdapte.getRegisterFriendlist(uids, 1, 2);
			}
			
		}
	}
}

/*
 * Shows a list of QQ friends in the shared weibo friend list layout, with the title changed to the
 * QQ string. FriendListAdapte does the loading and row handling. onStart and onStop bracket its
 * work, and onStart asks for authorisation again when its QQ setup fails. Showing the PROGRESS
 * dialog id yields a progress dialog with a wait message.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.model.FriendListAdapte;

public class QQFriendActivity extends Activity {
	public static final int PROGRESS = 0;

	private TextView titleTv;
	private ListView sinaList;
	private FriendListAdapte friendAdapte;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.weibofriendlist);

		sinaList = (ListView) this.findViewById(R.id.weibofriend_list);
		// The adapter is created before onStart runs, and onStart relies on it.
		friendAdapte = new FriendListAdapte(this, sinaList);
		titleTv = (TextView) this.findViewById(R.id.weibofriend_title_tv);
		titleTv.setText(this.getString(R.string.qqfriend));
	}

	@Override
	protected void onStart() {
		super.onStart();
		friendAdapte.onStart();
		// When qqInit reports false, authorisation is requested again instead of loading the list.
		if (!friendAdapte.qqInit())
			friendAdapte.againAccreditQQ();
	}

	/**
	 * The clicked view is passed on unchanged to the adapter's add-friend handling.
	 */
	public void addWeiboFriend(View v) {
		friendAdapte.addFriendView(v);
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
		friendAdapte.onStop();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than PROGRESS returns null, which Android treats as no dialog.
		Dialog dialog = null;
		switch (id) {
		case PROGRESS:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage("请求中,请稍等.....");
			break;
		}
		return dialog;
	}
}

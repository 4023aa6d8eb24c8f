/*
 * Shows the user's Sina Weibo friends in a list driven by FriendListAdapte. Each onStart starts
 * the adapter and runs SinaFriendListTask on a new thread, and onStop stops the adapter. The task
 * checks the Sina session, loads the friend ids, and asks for the registered users among them.
 * Clicks on a friend's add control are forwarded to the adapter.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.model.FriendListAdapte;

public class SinaWeiboFriendActivity extends Activity {
	/*	views	*/
	private TextView titleTv;
	/*	funcs	*/
	private FriendListAdapte friendAdapte;
	private ListView sinaList;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weibofriendlist);
		
		
		sinaList = (ListView) findViewById(R.id.weibofriend_list);
		
		friendAdapte = new FriendListAdapte(this, sinaList);
		
		titleTv = (TextView)this.findViewById(R.id.weibofriend_title_tv);
		titleTv.setText(getString(R.string.weibofriend));
	}
	@Override
	protected void onStart() {
		super.onStart();
		friendAdapte.onStart();
		// The task runs on every onStart, so the list is reloaded whenever the screen returns to
		// view.
		new Thread(new SinaFriendListTask()).start();
	}
	class SinaFriendListTask extends Thread{
		public SinaFriendListTask(){}
		@Override
		public void run() {
			// A failed session check hands off to againSinaWeiboInit; a failed friend load shows
			// an error toast, posted to the UI thread because this runs on a worker thread.
			if(friendAdapte.sinaInit()){
				if(friendAdapte.sinaFriendInit()){
					friendAdapte.getRegisterFriendlist(friendAdapte.getfriendIds(), 2, 2);
				}else{
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getBaseContext(), R.string.processerror, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}else{
				friendAdapte.againSinaWeiboInit();
			}
		}
	}
	/**
	 * Passes the clicked view to the adapter, which works out which friend to add from it.
	 */
	public void addWeiboFriend(View v){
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
	protected void onDestroy() {super.onDestroy();}
}

/*
 * Runs a two-step guide over the friend list. With the "open" extra false, the user invites
 * friends to share their location; with it true, the user shares their own location with friends.
 * updateListView builds rows from the app's friend items and preselects them into mulSelect. The
 * check boxes then add or remove uids, and allSubmit sends one app.requestOpen per selected uid.
 * gotoNextActivity moves from the invite step to a fresh instance in open mode, and from the open
 * step to the main tab screen; if no friend qualifies, onCreate skips the step at once.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.beans.Maps;
import com.valdalia.client.cache.DataItem;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.events.IOnTaskFinish;
import com.valdalia.client.net.GetIconTask;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.widget.MultiSelectAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class InviteFriendOpenActivity extends Activity{
	private ListView friendListView;
	private View view;
	private ProgressDialog mDlgProgress;
	private MultiSelectAdapter adapter;
	private ValdaliaApp app; 
	/**
	 * Holds each selected uid at most once and never the master uid; it is filled on the first
	 * list build and changed by checkFriend.
	 */
	private final ArrayList<String> mulSelect = new ArrayList<String>();// 记录批量好友选择的信息
	private final int TYPE_BOOK = 1;
	private final int TYPE_SINA = 2;
	private final int TYPE_QQ = 3;
	private TextView  massageTv;
	private TextView titleTv;
	private Button allSubmitBut;
	/**
	 * False for the invite step and true for the open step. Read from the "open" extra, it decides
	 * the texts, the filters, the request code and the next screen.
	 */
	private boolean style = false;
	private Button btnFoot;
	/**
	 * Stays false until the first adapter is set. This lets the first build tick every row while
	 * later rebuilds keep the user's ticks.
	 */
	private boolean built;
	/**
	 * Icon names already handed to GetIconTask. Each is downloaded at most once per instance, even
	 * though every finished download rebuilds the list.
	 */
	private final HashSet<String> requestedIcons = new HashSet<String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		setContentView(R.layout.guide_friendlist);

		app = (ValdaliaApp) getApplication();

		friendListView = (ListView) findViewById(R.id.guide_friend_list);
		
		LinearLayout llfoot = new LinearLayout(this);
		llfoot.setOrientation(LinearLayout.HORIZONTAL);
		llfoot.setPadding(FuncUtils.dip2px(this, 30), 
						FuncUtils.dip2px(this, 12), 
						FuncUtils.dip2px(this, 30), 
						FuncUtils.dip2px(this, 12));
		
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
				FuncUtils.dip2px(this, 32));
	
		// A footer button under the list that ends the step without sending any request.
		btnFoot = new Button(this);
		btnFoot.setTextColor(Color.WHITE);
		btnFoot.setText("跳过");
		btnFoot.setTextSize(13);
		btnFoot.setLayoutParams(lp);
		btnFoot.setBackgroundResource(R.xml.buttonbg);
		btnFoot.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View paramView) {
					gotoNextActivity();
			}
		});
		llfoot.addView(btnFoot);
		
		friendListView.addFooterView(llfoot);
		
		titleTv = (TextView) findViewById(R.id.guide_friend_title);
		massageTv = (TextView) findViewById(R.id.guide_friend_text);
		allSubmitBut = (Button) findViewById(R.id.guide_friend_submit);
		
		style = getIntent().getBooleanExtra("open", false);
		if(style){
			titleTv.setText(getString(R.string.opentofriend));
			allSubmitBut.setText(getString(R.string.all_open));
		}else{
			titleTv.setText(getString(R.string.yaoqingfriend_open));//要求好友为我公开位置的提示
			allSubmitBut.setText(getString(R.string.all_yaoqing));
		}
		
		boolean state = updateListView();//更新列表
		if(!state){
			gotoNextActivity();
		}
	}

	/**
	 * finish after startActivity removes this step from the back stack, so leaving the open step
	 * does not return to the invite step.
	 */
	private void gotoNextActivity(){
		Intent intent = null;
		if (style) {
			intent = app.getMainTabActivity(this);
			
		}else{
			intent = new Intent(this, InviteFriendOpenActivity.class);
			intent.putExtra("open", true);
		}
		
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	/*
	 * Public Method
	 */
	public void checkFriend(View v) {
		if (friendListView != null) {
			// v is the row's check box; its grandparent is taken as the row, and the uid text is
			// read from it through tvPhone.
			int pos = friendListView.getPositionForView(v);
			View part = (View) v.getParent().getParent();
			TextView tvPhone = (TextView) part
					.findViewById(R.id.guidefrienditem_uid);

			CheckBox cb = (CheckBox) v;
			if (tvPhone != null) {
				String sPhone = tvPhone.getText().toString();
				if (cb.isChecked()) {
					// 添加至mulSelect
					addMultiSelectItem(sPhone);
				} else {

					removeMultiSelectItem(sPhone);
				}
			}
			adapter.setCheckStatus(pos, cb.isChecked()); // 记住状态信息，防止数据更新后界面恢复初始
		}
	}

	public void allSubmit(View v){
		// The open step sends request code 9 and the invite step 6, once per selected uid. With
		// nothing selected, no request or analytics event is sent, but the step still ends.
		if(mulSelect!= null && mulSelect.size()>0){
			startProgressBar(getString(R.string.coming), getString(R.string.processing));
			String uid = null;
			if(style){
				for (Iterator it = mulSelect.iterator(); it.hasNext();) {
					uid = (String) it.next();
					app.requestOpen((byte) 9,uid);
				}
			}else{
				for (Iterator it = mulSelect.iterator(); it.hasNext();) {
					uid = (String) it.next();
					app.requestOpen((byte) 6,uid);
				}
			}
			MobclickAgent.onEvent(this.getBaseContext(), "78");
		}
		// Reached whether or not anything was sent; onStop dismisses the progress dialog shown
		// above as this activity leaves the screen.
		gotoNextActivity();
	}
	
	public void addFriend(String friendPhend) {
	}

	/*
	 * 批量操作 添加至集合
	 */
	private void addMultiSelectItem(String uid) {
		// The master uid is never added, so no request is sent for the user's own uid.
		if (!uid.equals(app.getMasterUid())) {
			if (!mulSelect.contains(uid)) {
				mulSelect.add(uid);
			}
		}
	}
	
	/*
	 * 批量操作 从集合中移除
	 */
	private void removeMultiSelectItem(String phone) {
		if (mulSelect.contains(phone)) {
			mulSelect.remove(phone);
		}
	}


	//更新列表
	public boolean updateListView(){
			// Rebuilds the rows and the adapter from the app's friend items, and returns false
			// when no row qualifies. The first build ticks every listed uid; later ones keep the
			// user's ticks.
			ArrayList<HashMap<String, Object>> friendList = null;
			String lastuid = "";
			String massage = null;
			if(style){
				massage = "个好友还看不到你的位置，快对他们公开吧";
			}else{
				massage = "个好友没有对你公开，快邀请他们公开吧";
			}
			
			friendList = new ArrayList<HashMap<String, Object>>();
			ArrayList<DataItem> dataItemList  = app.getFriendDataItemList();
				if (dataItemList != null && dataItemList.size() >= 1) {
					
					
						FriendDataItem friendItem = null;
						HashMap<String, Object> map = null;
						// number starts at the full item count and drops by one for each friend
						// filtered below, and the banner is rewritten at each drop. With 5 items
						// of which 2 are filtered, the final text reads 有3 followed by the
						// message. Null items, the fixed uid further down and repeated uids are
						// not subtracted, and when nothing is filtered the banner is not set here.
						int number = dataItemList.size();
						for (DataItem item : new ArrayList<DataItem>(dataItemList)) { // a copy: the packet thread adds friends meanwhile
							if (item != null) {
								friendItem = (FriendDataItem) item;
								map = new HashMap<String, Object>();
								if(friendItem != null){
									// Friends of category 1 or 4, with share 3, with one fixed
									// uid, or with the uid of app.getUser_2() are dropped in both
									// steps. The open step also drops share 1, and the invite step
									// drops share 2.
									if(friendItem.getCategory()==1||friendItem.getCategory()==4||
											friendItem.getShare() == 3||
											friendItem.getUid().equals("186ce20864ce8da2")||
											friendItem.getUid().equals(app.getUser_2().getUid()) 
											){
		
											number--;
											massageTv.setText("有"+number +massage);
											continue ;
										
									}else{
										if(style){
											if(friendItem.getShare() == 1){
												number--;
												massageTv.setText("有"+number +massage);
												continue ;
											}
										}else{
											if(friendItem.getShare() == 2){
												number--;
												massageTv.setText("有"+number +massage);
												continue ;
											}
										}
										
									}
								}
								String uid = friendItem.getUid();
								String name = friendItem.getNickName();
								String mood = friendItem.getFeeling();
								map.put(Maps.NAME, name);
								map.put("mood", mood);
								map.put("uid", uid);
								map.put("check", true);
								String icon = friendItem.getIcon();
								// The icon is downloaded only when it is not cached and was not
								// requested before. When the download finishes, the whole list is rebuilt.
								if(icon!=null && !FileUtil.isImageExit(icon, 2) && requestedIcons.add(icon)){
									// 头像下载完成后刷新列表
									GetIconTask task = new GetIconTask(new FinishLoadIcon() {
										@Override
										public void taskFinished(Object result) {
											updateListView();
										}
									});
									task.execute(icon);
								} 
								// The vakeer drawable is passed as the default, and the result is
								// cast to BitmapDrawable so the row holds a Bitmap.
								Bitmap bitmap = ((BitmapDrawable) FileUtil.getIcon(app, icon , R.drawable.vakeer)).getBitmap();
								map.put("phone", friendItem.getPhone());
								// Overwrites the earlier true value, so the first build ticks
								// every row and later builds tick only uids still in mulSelect.
								map.put("check", !built || mulSelect.contains(uid));
								map.put(Maps.ICON, bitmap);
								// A uid is listed only when it differs from the one just before,
								// so repeats collapse only when adjacent. One fixed uid is never
								// listed, yet it still counts in number.
								if (!lastuid.equals(uid)) {
									if(!uid.equals("1333005617383122")){
										friendList.add(map);
										if (!built)
											addMultiSelectItem(uid);
										
									}
									lastuid = uid;
								}
						}
					}if(friendList.size()<1){
						// When every friend is filtered out, the previous adapter stays in place,
						// and onCreate treats false as the signal to skip this step.
						return false;
					}
					// A new adapter replaces the old one on every rebuild, including each rebuild
					// after an icon download. The check state held in the old adapter through
					// setCheckStatus is therefore replaced by values taken from mulSelect.
					adapter = new MultiSelectAdapter(this,
							friendList, R.layout.guidefriendlist_item,
							new String[] { Maps.NAME, "uid",
									Maps.ICON, "phone", "mood",
									"check" }, new int[] {
									R.id.guidefrienditem_name,
									R.id.guidefrienditem_uid,
									R.id.guidefrienditem_icon,
									R.id.guidefrienditem_phone,
									R.id.guidefrienditem_weiboname,
									R.id.multifriend_checkbox});
					
					friendListView.setAdapter(adapter);
					built = true;
					return true;
			
			} else{
				return false;
			}
		
	
		
	}
	
	
	
	
	 
	 
	/**
	 * Does nothing by itself; updateListView subclasses it so that a finished icon download
	 * rebuilds the list.
	 */
	class FinishLoadIcon implements IOnTaskFinish {

		@Override
		public void taskFinished(Object result) {
			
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

	@Override
	protected void onStop() {
		super.onStop();
		stopProgressBar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

	/**
	 * The dialog is created once and reused, so title is not used and the message from the first
	 * call stays.
	 */
	protected void startProgressBar(String title, String message) {
		if (mDlgProgress == null) {
			mDlgProgress = new ProgressDialog(this);
			mDlgProgress.setMessage(message);
		}
		mDlgProgress.show();
	}

	public void stopProgressBar() {
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home both go to the main tab screen instead of the previous step, and false is
		// returned for every key without calling super.
		if(keyCode==KeyEvent.KEYCODE_HOME || keyCode==KeyEvent.KEYCODE_BACK){
			Intent intent = app.getMainTabActivity(this);
			
			try {
				startActivity(intent);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	
	
	
}

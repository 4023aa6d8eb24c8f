/*
 * Shows one friend's detail screen, chosen by the "friendPhone" intent extra. From it the user can
 * message the friend, look up or route to the friend's position, view footprints, invite or answer
 * location-sharing requests, switch their own sharing on or off and delete the friend. initView
 * looks up the views, initParams fills them from the cached FriendDataItem, and initListView
 * builds the action list from a status taken from the friend's category and share. Requests go
 * through the application object, show a progress dialog and arm a 90-second Timer. Replies reach
 * packetArrived, which updates friendItem and posts codes to handler, where the screen is redrawn.
 * The share value acts as two flags: 1 is my side and 2 the friend's side, so opening my side adds
 * 1 and the friend closing turns 3 into 1.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.beans.Position;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.db.DBModel;
import com.valdalia.client.events.IPacketListener;
import com.valdalia.client.net.getPositionsAsync;
import com.valdalia.client.packets.ErrorPacket;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.OutPacket;
import com.valdalia.client.packets.UnknownInPacket;
import com.valdalia.client.packets.in.DeleteFriendReplyPacket;
import com.valdalia.client.packets.in.EventNotifyPacket;
import com.valdalia.client.packets.in.GetFriendPositionReplyPacket;
import com.valdalia.client.packets.in.OpenReplyPacket;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.widget.ZuDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as packet listener from onCreate to onDestroy, so packetArrived sees every
 * incoming packet, including packets about other friends. Some handlers compare the packet's phone
 * with friendItem's uid and others do not.
 */
public class FriendExtendActivity extends Activity implements IPacketListener{

	private static final String TAG = "FriendExtendActivity";
	
	/**
	 * Codes 1 to 9 are posted by the reply methods. The handler also receives the raw codes 10,
	 * 16, 20, 23 and 24 for friend notifications, and these do not overlap the range 1 to 9.
	 */
	private static final int MSG_WHAT_REQUEST_OPEN_SUCCESS = 1;
	private static final int MSG_WHAT_REQUEST_ALREADY_FAILURE = 2;
	private static final int MSG_WHAT_POSITION_INVALIDE = 3;
	private static final int MSG_WHAT_CLOSE_OPEN_SUCCESS = 4;
	private static final int MSG_WHAT_CLOSE_OPEN_FAILURE = 5;
	private static final int MSG_WHAT_OPEN_TO_SUCCESS = 6;
	private static final int MSG_WHAT_OPEN_TO_FAILURE = 7;
	private static final int MSG_WHAT_DELETE_SUCCEED = 8;
	private static final int MSG_WHAT_DELETE_FAILURE = 9;
	
	//=================================================================
	private static int[] imgLeft = { 
			R.drawable.message, // 短消息
			R.drawable.place2, // 查询位置
			R.drawable.invite, // 邀请
			R.drawable.invite2, // 接受对方公开
			R.drawable.print, // 足迹
			R.drawable.line // 到对方的路线

	};
	
	
	private ListView listView;
	private ValdaliaApp app;
	/**
	 * The friend on screen. It is null when the extra names no cached friend. The reply and
	 * notification methods change its share and category in place, and the views are then re-read
	 * from it.
	 */
	private FriendDataItem friendItem;
	Button delBut;
	
	private AlertDialog deleteFriendDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friendextend);

		app = (ValdaliaApp) getApplication();
		app.registerPacketArrivedListener(this);
		// initView must run before initParams, because initParams writes into the views that
		// initView looks up.
		initView();
		initParams(getIntent());
		// Without a cached friend, no list or delete button is wired up.
		if (friendItem != null) {
			// Category 4 gets status 4: position, footprints and route. Otherwise share 2 or 3
			// (friend's side open) gives status 0, the full list, and any other share gives status
			// 1. For example, share 1 gives status 1 with tags 0 and 2.
			if (friendItem.getCategory()==4){
				initListView(4);
			}
			else{
				initListView(friendItem.getShare()==2||friendItem.getShare()==3?0:1);
			}
			app.frontRunning=true;
			
			delBut=(Button) findViewById(R.id.friendextend_deletefriend);
			delBut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(getBaseContext(), "16");
					showDeleteFriendDialog();
				}
			});
	
		}

	}

	public void onDestroy(){
		super.onDestroy();
		// Unregistering stops the app from delivering packets to a finished activity.
		app.removePacketArrivedListener(this);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, Menu.FIRST, 0, "返回");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		this.finish();
		return true;
	}

	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent matters because the handler later re-runs
		// initParams(getIntent()). Only the header state is refreshed here; the action list keeps
		// its old rows.
		setIntent(intent);
		initParams(intent);
	}

	/**
	 * 初始化界面控件
	 */
	ImageView ivIconBig;
	TextView tvLocalName;
	TextView tvFeeling;
	View vFeelinglayout;
	TextView vOpenTo;
	/**
	 * A two-item switch. ImageAdapter shows the on image at item 0 and the off image at item 1,
	 * and selection 0 means my position is open to the friend.
	 */
	Gallery gOnOff;
	private void initView() {
		ivIconBig = (ImageView) findViewById(R.id.friendextend_bigicon);
		tvLocalName = (TextView) findViewById(R.id.friendextend_localname);
		tvFeeling = (TextView) findViewById(R.id.friendextend_feeling);
		vFeelinglayout=findViewById(R.id.friendextend_feelinglayout);
		vOpenTo = (TextView) findViewById(R.id.friendextend_opento);
		
		
		gOnOff=(Gallery) findViewById(R.id.friendextend_grallery);
		gOnOff.setAdapter(new ImageAdapter(this));
		gOnOff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(friendItem!=null){
					// Only a selection that disagrees with the current share sends a request. Item
					// 0 while my side is closed (share 0 or 2) opens it, and item 1 while my side
					// is open (1 or 3) closes it. initParams selects the item that matches the
					// share, so re-syncing the selection sends nothing.
					if(position==0)
					{
						if(friendItem.getShare()==0||friendItem.getShare()==2)
						{
							openTo();
							MobclickAgent.onEvent(FriendExtendActivity.this.getBaseContext(), "30");
						}
					}
					else{
						if(friendItem.getShare()==3||friendItem.getShare()==1)
						{
							openTo();
							MobclickAgent.onEvent(FriendExtendActivity.this.getBaseContext(), "31");
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
		gOnOff.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap moves the selection to the other item and sets the label before any reply.
				// On a failure reply, initParams is re-run, which restores both the selection and
				// the label.
				if(position==0)
				{
					gOnOff.setSelection(1);
					vOpenTo.setText(R.string.stopopento);
				}
				else
				{
					gOnOff.setSelection(0);
					vOpenTo.setText(R.string.opento);
				}
			}
			
		});
	}

	/**
	 * 按读取方式初始化list
	 */
	private void initListView(int status) {
		// The list is rebuilt from scratch on every call, so calling again with another status
		// replaces the rows and the click listener.
		listView = (ListView) findViewById(R.id.friendextend_list);
		
		List<HashMap<String, Object>> list = creatList(status);
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.moreitem,
				new String[] { "left", "func", "right", "tag" }, new int[] {
						R.id.moreitem_imgleft, R.id.moreitem_function,
						R.id.moreitem_imgright, R.id.moreitem_tag });

		// Measures row 0 and sizes the ListView so every row shows at once: rows × rowHeight +
		// divider × (rows − 1). For example, 4 rows of 60 px with a 1 px divider give 4×60 + 1×3 =
		// 243. creatList always returns at least two rows, so row 0 exists.
		View item = adapter.getView(0, null, listView);
		item.measure(0, 0);
		int h =item.getMeasuredHeight();

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = list.size() * h + listView.getDividerHeight() * (list.size()-1);
		params.width= ViewGroup.LayoutParams.FILL_PARENT;
		listView.setLayoutParams(params);
		
		listView.setAdapter(adapter);

		// 响应事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The hidden tag view holds the creatList index as text. The switch therefore
				// dispatches by action rather than by row position, which differs between
				// statuses.
				TextView tagTv = (TextView) view.findViewById(R.id.moreitem_tag);
				String tag = tagTv.getText().toString();
				switch (Integer.parseInt(tag)) {
				case 0:
					sendMSG(view);
					break;
				case 1:
					getPosition(view);
					break;
				case 2:
					inviteOpen(view);
					// After inviting, the list is rebuilt with status 2, which shows the tag 3 row
					// in place of the tag 2 row.
					initListView(2);
					break;
				case 3:
					inviteOpen(view);
					break;
				case 4:
					gotoPrint(friendItem);
					break;
				case 5:
					// Uses the cached position when present. Otherwise it fetches the position
					// over HTTP, and localHandle stores it and opens the route.
					if (friendItem.getPosition() == null) {
						getPositonsByHttp(friendItem.getUid());
					} else {
						gotoLine(friendItem.getPosition().getLat(),friendItem.getPosition().getLon());
					}
					break;
				default:
					break;

				}
			}
		});
	}
	
	public void getPositonsByHttp(String uids){
		// The result is handled asynchronously in getPositionsHttpAsync.localHandle, not here.
		getPositionsHttpAsync myAsync = new getPositionsHttpAsync(this, uids);
		myAsync.execute();
	}
	
	/**
	 * A position fetch bound to this activity. It passes the app's current user to the base task
	 * and shows a progress message while it runs.
	 */
	public class getPositionsHttpAsync extends getPositionsAsync{
		public getPositionsHttpAsync(Context context, String uids) {
			super(context, uids, FriendExtendActivity.this.app.getUser_2());
			setProgressBar("正在获取对方位置...");					
		}

		@Override
		protected void localHandle(HashMap<String, Position> positions) {
			// The result map is keyed by uid, and a missing entry means there is no usable
			// position. A found position is cached on friendItem, so later route taps skip the
			// fetch.
			if (positions.get(friendItem.getUid())==null){
				Toast.makeText(getBaseContext(),
						"对方的位置无效，请稍后再试！", 0).show();
			}
			else{
				friendItem.setPosition(positions.get(friendItem.getUid()));
				gotoLine(friendItem.getPosition().getLat(),friendItem.getPosition().getLon());
			}			
		}
	}
	
	
	/**
	 * 生成应该显示详细项目的list
	 */
	private List<HashMap<String, Object>> creatList(int status) {
		// Each index picks the same slot in imgLeft and in the friend_func_name array, so both
		// must keep the same order and the array needs at least six entries. Status 1 gives 0,2;
		// status 2 gives 0,3; status 4 gives 1,4,5; status 0 and any other value give 0,1,4,5.
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String[] funName;
		
		funName = getResources().getStringArray(R.array.friend_func_name);

		int[] imgR=null;
		switch(status){
		case 1:
			imgR=new int[]{0,2};
			break;
		case 2:
			imgR=new int[]{0,3};
			break;
			
		case 4:
			imgR=new int[]{1,4,5};
			break;
		default:
			imgR=new int[]{0,1,4,5};
			break;
		}
		
		for (int i = 0; i < imgR.length; i++) {
			HashMap<String, Object> hh = new HashMap<String, Object>();

			hh.put("left", imgLeft[imgR[i]]);
			hh.put("func", funName[imgR[i]]);
			hh.put("right", R.drawable.go);
			// The index is stored as a string and parsed back with Integer.parseInt in the click
			// listener.
			hh.put("tag", String.valueOf(imgR[i]));
			list.add(hh);
		}

		return list;
	}

	private void initParams(Intent intent) {
		// A missing extra leaves friendItem and all the views unchanged.
		String md5Phone = intent.getStringExtra("friendPhone");

		if (md5Phone != null) {
			friendItem = app.getFriendDataItem(md5Phone);
			
			// For an unknown friend, the switch, its label and the feeling area are hidden and
			// nothing else is filled.
			if (friendItem == null) {
				gOnOff.setVisibility(View.GONE);
				vOpenTo.setVisibility(View.GONE);
				vFeelinglayout.setVisibility(View.GONE);
				return;
			}

			if (friendItem != null) {

				tvLocalName.setText(friendItem.getDisplayName(getString(R.string.stranger)));

				if (friendItem.getShare() == -1) {
					tvFeeling.setText(getResources().getString(R.string.notreg));
				} else {
					// Falls back to the no-feeling text when the feeling is null or empty.
					tvFeeling
							.setText(!"".equals(friendItem.getFeeling())&&friendItem.getFeeling()!=null ? friendItem
									.getFeeling() : getResources().getString(
									R.string.nofeeling));
				}

				String icon = friendItem.getIcon();
				// Only a big icon already stored locally is shown. On a miss, the layout's default
				// image stays.
				if (icon != null && !"".equals(icon)) {
					// 从缓存读取大头像
					Bitmap bitmap = FileUtil.getImageFromLocal(
							FileUtil.getNormName(icon), 2, false);
					if (bitmap != null)
						ivIconBig.setImageBitmap(bitmap);
				}

				// The switch and label reflect only my side: share 1 or 3 selects item 0 with the
				// opento text, and 0 or 2 selects item 1 with the stopopento text. Values outside
				// -1 to 3 leave these views as they were.
				switch (friendItem.getShare()) {
				case -1: // 未注册
					gOnOff.setVisibility(View.GONE);
					gOnOff.setSelection(1);
					vOpenTo.setVisibility(View.GONE);
					vFeelinglayout.setVisibility(View.INVISIBLE);
					break;
				case 0: // 双方均未公开
					gOnOff.setVisibility(View.VISIBLE);
					vOpenTo.setVisibility(View.VISIBLE);
					vOpenTo.setText(R.string.stopopento);
					gOnOff.setSelection(1);
					vFeelinglayout.setVisibility(View.VISIBLE);
					break;
					
				case 1: // 我公开给对方
					gOnOff.setVisibility(View.VISIBLE);
					vOpenTo.setVisibility(View.VISIBLE);
					vOpenTo.setText(R.string.opento);
					gOnOff.setSelection(0);
					vFeelinglayout.setVisibility(View.VISIBLE);
					break;
				case 2: // 对方公开给我
					gOnOff.setVisibility(View.VISIBLE);
					vOpenTo.setVisibility(View.VISIBLE);
					vOpenTo.setText(R.string.stopopento);
					gOnOff.setSelection(1);
					vFeelinglayout.setVisibility(View.VISIBLE);
					break;
					
				case 3: // 互相公开
					gOnOff.setVisibility(View.VISIBLE);
					vOpenTo.setVisibility(View.VISIBLE);
					vOpenTo.setText(R.string.opento);
					gOnOff.setSelection(0);
					vFeelinglayout.setVisibility(View.VISIBLE);
					
					break;
				default:
					break;
				}
			}

			tvFeeling.requestFocus();
		}
	}


	public void sendMSG(View v) {
		MobclickAgent.onEvent(getBaseContext(), "32");
		// Does nothing when no friend is loaded.
		if (friendItem != null) {
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("status", 50);
			intent.putExtra("friendPhone", friendItem.getUid());
			startActivity(intent);
		}

	}

	public void gotoLine(float lat,float lng) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		// The start address is empty and the destination is "lat,lng" printed with Java's default
		// float formatting. For example, 31.2 and 121.5 give daddr=31.2,121.5.
		Uri uri = Uri.parse("http://ditu.google.cn/maps?f=d&source=s_d"+
			"&saddr="+""+
			"&daddr="+lat+","+lng);
		intent.setData(uri);
		startActivity(intent);
	}
	
	public void gotoPrint(FriendDataItem people){
		Intent intent=app.getPrintActivity(this);
		intent.putExtra("id", people.getUid());
		String name=people.getDisplayName(getString(R.string.stranger));
		// When the person is the logged-in user, the footprint screen gets the self label instead
		// of the display name.
		if (people.equals(app.getUser_2())){
			name="我";
		}
		intent.putExtra("name", name);
				
		startActivity(intent);
	}


	public void inviteOpen(View v) {
		MobclickAgent.onEvent(getBaseContext(), "33");
		// When the network is unavailable, the network settings dialog is shown instead of sending
		// anything.
		if (!app.isNetWorkAvailable()) {
			ZuDialog d =new ZuDialog(this);
			d.showNetWorkSetDialog();
		} else {
			// hasInvited stays set for the rest of this activity's life, so only the first tap
			// sends request 6. The reply can also report a repeated invite as status 2.
			if (hasInvited){
				Toast.makeText(this, "请勿重复提交,耐心等待对方处理。", Toast.LENGTH_SHORT).show();
				return;
			}
			
			startProgressBar("正在处理", "请稍候...");
			app.requestOpen((byte) 6,
					friendItem.getUid());
			hasInvited = true;
			
			// Cancelling the earlier timer means only the newest request can raise the timeout
			// toast. The new timer fires after 90 s.
			if (timeroutTimer != null) {
				try {
					timeroutTimer.cancel();
				} catch (Exception e) {

				}
			}
			timeroutTimer = new Timer();
			timeroutTimer.schedule(new TimeoutTask(), 1 * 90 * 1000);
		}
	}

	/**
	 * Opens my position to the friend (9) when my side is closed (share 0 or 2), otherwise stops
	 * it (10); the reply arrives in packetArrived.
	 */
	private void openTo() {
		startProgressBar("正在处理", "请稍候...");
		int share = friendItem.getShare();
		app.requestOpen(share == 0 || share == 2 ? (byte) 9 : (byte) 10, friendItem.getUid());
		// Replaces any pending timeout with a fresh 90-second one.
		if (timeroutTimer != null) {
			timeroutTimer.cancel();
		}
		timeroutTimer = new Timer();
		timeroutTimer.schedule(new TimeoutTask(), 90000);
	}

	public void invitePlay(View v) {
		MobclickAgent.onEvent(getBaseContext(), "37");
		if (friendItem != null) {
			// A null phone becomes an empty SMS address, so the composer still opens with the
			// invite text.
			Intent intent = new Intent(
					"android.intent.action.SENDTO", Uri.parse("smsto:" + (friendItem.getPhone() == null ? "" : friendItem.getPhone())));
			intent.putExtra("sms_body", getString(R.string.invitebody));
			startActivity(intent);
		}
	}

	public void getPosition(View v) {
		MobclickAgent.onEvent(getBaseContext(), "34");
		if (friendItem != null) {
			// REORDER_TO_FRONT brings an existing main tab screen forward instead of stacking a
			// new one. Status 20 and the uid tell that screen what to show.
			Intent intent=app.getMainTabActivity(this);
			intent.putExtra("status", 20);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("uid", friendItem.getUid());
			
			startActivity(intent);
		}
	}

	/**
	 * Backs the two-item switch. Positions 0 and 1 map to the on and off images, and getItem and
	 * getItemId return the position itself.
	 */
	class ImageAdapter extends BaseAdapter{
		private int[] myImageIds={R.drawable.on,R.drawable.off};

		private Context myContext;

		public ImageAdapter(Context c)
		{
			myContext = c;
		}

		public int getCount() {
			return myImageIds.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image = new ImageView(myContext);
			image.setImageResource(myImageIds[position]);	
			return image;
		}
		
		public float getScale(boolean focused,int offset)
		{
			return 1.0f;
		}
	}
	

	// 启动滚动条
	private ProgressDialog mDlgProgress;

	/**
	 * An open dialog is reused, so the title and message apply only when the dialog is created.
	 * The dialog is cancelable, so the user can close it while the request is still pending.
	 */
	protected void startProgressBar(String title, String message) {
		if (mDlgProgress == null) {
			mDlgProgress = ProgressDialog.show(this, title, message);
			mDlgProgress.setCancelable(true);
		}
		mDlgProgress.show();
	}

	/**
	 * Synchronized because it is called from packetArrived, from TimeoutTask on the Timer thread
	 * and from the handler. Clearing the field lets the next start create a new dialog.
	 */
	protected synchronized void stopProgressBar() {
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
			mDlgProgress = null;
		}
	}

	Timer timeroutTimer;
	/**
	 * Runs on the Timer's background thread 90 s after a request. It dismisses the progress dialog
	 * and shows a timeout toast, and any exception it throws is swallowed.
	 */
	class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			try {
				stopProgressBar();

				Toast.makeText(FriendExtendActivity.this.getBaseContext(),
						"操作超时，请稍后再试.", 0).show();

			} catch (Exception e) {
			}

		}
	}
	
	/**
	 * Set by inviteOpen after the first invite is sent, and it then blocks further invites.
	 */
	boolean hasInvited=false;
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, so any reply or notification, including a code with no case
			// below, dismisses the progress dialog.
			stopProgressBar();

			switch (msg.what) {

			case MSG_WHAT_REQUEST_OPEN_SUCCESS:
				Toast.makeText(FriendExtendActivity.this.getBaseContext(), "成功提交邀请，请等待对方回应", Toast.LENGTH_SHORT).show();
				break;
				
			case MSG_WHAT_REQUEST_ALREADY_FAILURE:
				Toast.makeText(FriendExtendActivity.this.getBaseContext(), "您已经提交过邀请，请勿重复提交", Toast.LENGTH_SHORT).show();
				break;
				
			case MSG_WHAT_POSITION_INVALIDE:
				Toast.makeText(FriendExtendActivity.this.getBaseContext(), "位置无效",
						Toast.LENGTH_SHORT).show();
				break;
				
			case MSG_WHAT_CLOSE_OPEN_SUCCESS:
			case MSG_WHAT_OPEN_TO_SUCCESS:
				// The reply method has already updated friendItem's share, so re-reading it
				// redraws the switch and label in the new state.
				initParams(getIntent());
				Toast.makeText(FriendExtendActivity.this.getBaseContext(), "设置已保存",
						Toast.LENGTH_SHORT).show();
				break;
				
			case MSG_WHAT_CLOSE_OPEN_FAILURE:
			case MSG_WHAT_OPEN_TO_FAILURE:
				Toast
				.makeText(FriendExtendActivity.this.getBaseContext(), "操作失败",
						Toast.LENGTH_SHORT).show();
				// The share was left unchanged, so re-running initParams returns the switch and
				// label to their state before the tap.
				initParams(getIntent());
				break;
				
			case MSG_WHAT_DELETE_SUCCEED:
				stopProgressBar();
				Toast.makeText(FriendExtendActivity.this.getBaseContext(), R.string.deletefriendok, Toast.LENGTH_SHORT).show();

				// The friend has been turned into a stranger (category 1) in memory and in the
				// database, so the screen closes.
				FriendExtendActivity.this.finish();

				break;
			case MSG_WHAT_DELETE_FAILURE:
				stopProgressBar();
				Toast.makeText(FriendExtendActivity.this.getBaseContext(),
						R.string.deletefriendfail, Toast.LENGTH_SHORT).show();
				break;

			// 对方同意了我的位置公开邀请
			case 16:
				// Looks the friend up by the phone carried in the message rather than using
				// friendItem. Acceptance adds the friend's side to that friend's share: 0 becomes
				// 2 and 1 becomes 3. The dialog is shown even when the phone is not in the cache.
				String friendPhone = msg.getData().getString("friendPhone");
				FriendDataItem friend = app.getFriendDataItem(friendPhone);
				if (friend != null) {
					int localShareStatus = friend.getShare();
					if (localShareStatus == 0) {
						friend.setShare(2);
					} else if (localShareStatus == 1) {
						friend.setShare(3);
					}
					initParams(getIntent());
					initListView(friend.getShare()==2||friend.getShare()==3?0:1);

				}

				showAgreeDialog(friendPhone);
				break;

			// 对方拒绝了我的位置公开邀请
			case 20:
				// Only the phone is read; no state changes here apart from the progress dialog
				// closed above.
				friendPhone = msg.getData().getString("friendPhone");
				break;

			// 对方请求我对其公开位置
			case 10:
				friendPhone = msg.getData().getString("friendPhone");
				showRequestDialog(friendPhone);
				break;

			// 对方公开给我
			case 23:
				// onFriendOpenToMe has already added the friend's side, so a share of 2 or 3 now
				// gives the full list.
				initListView(friendItem.getShare()==2||friendItem.getShare()==3?0:1);
				break;

			// 对方取消对我的公开
			case 24:
				// onFriendStopOpenToMe has already removed the friend's side, so the header and
				// list are both rebuilt. A share of 0 or 1 gives the short list.
				initParams(getIntent());
				initListView(friendItem.getShare()==2||friendItem.getShare()==3?0:1);
				break;

			default:
				break;
			}

		}

	};
	
	// 查询到好友位置后进入主页面
	private void onRequestPositionTaskComplete(
			GetFriendPositionReplyPacket inPacket) {
		// Only status 1 with a non-null position response moves to the main tab screen (status 20)
		// and closes this one. Any other result leaves the screen as it is, and the caller still
		// stops the progress dialog.
		if (inPacket != null && inPacket.getStatus() == (byte) 1) {
			if (inPacket.getFriendPositionResponse() != null) {
				Intent intent=app.getMainTabActivity(this);
				intent.putExtra("status", 20);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				
				startActivity(intent);
				finish();

			}
		}
	}
	
	/**
	 * 好友对我公开了位置
	 * 
	 */
	private void onFriendOpenToMe(InPacket inPacket) {
		EventNotifyPacket notifyPacket = (EventNotifyPacket) inPacket;
		String phone = notifyPacket.getFriendPhone();
		// Acts only when the notice is about the friend on screen. It adds the friend's side (0
		// becomes 2, 1 becomes 3) and leaves other values alone.
		if (friendItem != null
				&& phone.equals(friendItem.getUid())) {
			int shareStatus = friendItem.getShare();
			if (shareStatus == 0) {
				friendItem.setShare(2);

			} else if (shareStatus == 1) {
				friendItem.setShare(3);
			}

			handler.sendEmptyMessage(23);
		}

	}

	/**
	 * 好友关闭了位置公开
	 * 
	 */
	private void onFriendStopOpenToMe(InPacket inPacket) {
		EventNotifyPacket notifyPacket = (EventNotifyPacket) inPacket;
		String phone = notifyPacket.getFriendPhone();
		if (friendItem != null
				&& phone.equals(friendItem.getUid())) {
			// Removes the friend's side (3 becomes 1, 2 becomes 0). The redraw is posted even when
			// the share was already closed.
			int shareStatus = friendItem.getShare();
			if (shareStatus == 3) {
				friendItem.setShare(1);
			} else if (shareStatus == 2) {
				friendItem.setShare(0);
			}

			handler.sendEmptyMessage(24);

		}

	}
	
	/**
	 * 申请打开位置是否成功
	 */
	private void onRequestOpenTaskComplete(byte status) {
		// Only statuses 1 and 2 post a message. Any other status posts nothing, but packetArrived
		// still stops the progress dialog.
		switch (status) {
		case (byte) 1: // 申请成功
			handler.sendEmptyMessage(MSG_WHAT_REQUEST_OPEN_SUCCESS);
			break;

		case (byte) 2: // 重复申请
			handler.sendEmptyMessage(MSG_WHAT_REQUEST_ALREADY_FAILURE);
			break;
		}

	}
	
	/**
	 * 关闭位置公开是否成功
	 */
	private void onCloseToTaskComplete(byte status) {
		switch (status) {
		case (byte) 1: // 成功关闭位置公开
			// Clears my side: 1 becomes 0 and 3 becomes 2. Other values stay as they are, and
			// success is still reported.
			if (friendItem.getShare() == 1) {
				friendItem.setShare(0);
			} else if (friendItem.getShare() == 3) {
				friendItem.setShare(2);
			}

			handler.sendEmptyMessage(MSG_WHAT_CLOSE_OPEN_SUCCESS);
			break;

		default: // 关闭位置公开失败
			handler.sendEmptyMessage(MSG_WHAT_CLOSE_OPEN_FAILURE);
			break;
		}

	}
	
	/**
	 * 设置公开给对方是否成功
	 */
	private void onOpenToTaskComplete(byte status) {
		// Any status other than 1 counts as a failure and leaves the share untouched.
		switch (status) {
		case (byte) 1: // opening my side: 0 becomes 1, 2 becomes 3
			if (friendItem.getShare() == 0 || friendItem.getShare() == 2)
				friendItem.setShare(friendItem.getShare() + 1);
			handler.sendEmptyMessage(MSG_WHAT_OPEN_TO_SUCCESS);
			break;

		default:
			handler.sendEmptyMessage(MSG_WHAT_OPEN_TO_FAILURE);
			break;
		}
	}
	
	private void showDeleteFriendDialog() {
		// The back key cannot dismiss this dialog, and the negative button only closes it.
		// Confirming sends request 16 for the friend and arms a 90-second timeout, and the reply
		// arrives as command 16 in packetArrived.
		deleteFriendDialog = new AlertDialog.Builder(FriendExtendActivity.this)
				.setTitle(getString(R.string.tip))
				.setMessage(getString(R.string.isdeletefriendtip))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						})

				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								startProgressBar("正在处理", "请稍候...");

								app.deleteFriendRequest(
										(byte) 16,
										friendItem.getUid());

								if (timeroutTimer != null) {
									try {
										timeroutTimer.cancel();
									} catch (Exception e) {

									}
								}
								timeroutTimer = new Timer();
								timeroutTimer
										.schedule(new TimeoutTask(), 1 * 90 * 1000);

							}
						}).create();

		deleteFriendDialog.show();

		
	}
	
	private void showRequestDialog(String friendPhone) {
		final String phone = friendPhone;

		String title = "提示";
		String secondBtnText = "同意";
		String firstBtnText = "拒绝";
		String name = app.getLocalNameByPhone(friendPhone);
		String content;

		// Falls back to the raw phone when no local name is found, so the prompt always names
		// someone.
		if ("".equals(name) || name == null) {
			name = friendPhone;
		}
		if ("".equals(name)) {
			content =  friendPhone + "请求您对其公开位置";
		} else {
			content = name + "请求您对其公开位置";
		}

		AlertDialog dialog = new AlertDialog.Builder(FriendExtendActivity.this)
				.setTitle(title)
				.setCancelable(false)
				.setMessage(content)
				.setNegativeButton(firstBtnText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The negative button sends code 8 and the positive button sends
								// code 7. Only the positive path changes local state, adding my
								// side (0 becomes 1, 2 becomes 3) right away without waiting for a
								// reply, then redrawing the header.
								app.requestOpen((byte) 8,
										phone);
							}
						})
				.setPositiveButton(secondBtnText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								app.requestOpen((byte) 7,
										phone);
								FriendDataItem friend = app
										.getFriendDataItem(phone);
								if (friend != null) {
									int localShareStatus = friend.getShare();

									if (localShareStatus == 0) {
										friend
												.setShare(1);
									} else if (localShareStatus == 2) {
										friend
												.setShare(3);
									}
									initParams(getIntent());

								}

							}
						}).create();
		dialog.show();

	}
	
	
	/**
	 * Uses the same name fallback as showRequestDialog. The single button only closes the dialog.
	 */
	private void showAgreeDialog(String friendPhone) {

		String title = "提示";

		String nick = app.getLocalNameByPhone(friendPhone);

		String content;

		if ("".equals(nick) || nick == null) {
			nick = friendPhone;
		}

		if ("".equals(nick)) {
			content = friendPhone + "同意了您的位置公开邀请";
		} else {
			content = nick + "同意了您的位置公开邀请";
		}

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(title).setCancelable(false).setMessage(
				content).setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		dialog.show();

	}
	
	/**
	 * Handles requests that timed out below this screen. For commands 5, 6, 9 and 10, the ones
	 * this screen sends and awaits, it posts code 26, which reaches only the handler's common
	 * dismiss step, and it also stops the dialog directly.
	 */
	private void processErrorPacket(InPacket inPacket) {
		ErrorPacket errorPacket = (ErrorPacket) inPacket;
		OutPacket packet = errorPacket.getTimeoutPacket();
		if (packet != null) {
			switch (packet.getCommand()) {

			case 5:
			case 6:
			case 9:
			case 10:
				handler.sendEmptyMessage(26);
				stopProgressBar();
				break;
			default:
				break;
			}
		}

	}
	
	// 接受好友同意公开的信息
	private void onFriendAgreeOpen(InPacket inPacket) {
		EventNotifyPacket notifyPacket = (EventNotifyPacket) inPacket;
		String friendPhone = notifyPacket.getFriendPhone();

		// The phone travels in a Bundle under "friendPhone", where handler case 16 reads it.
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("friendPhone", friendPhone);
		msg.setData(bundle);
		msg.what = 16;
		handler.sendMessage(msg);
	}
	
	// 接受好友不同意公开对方位置的信息
	private void onFriendDisagreeOpen(InPacket inPacket) {
		EventNotifyPacket notifyPacket = (EventNotifyPacket) inPacket;
		String friendPhone = notifyPacket.getFriendPhone();

		// Code 20 selects the handler case that reads only the phone.
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("friendPhone", friendPhone);
		msg.setData(bundle);
		msg.what = 20;
		handler.sendMessage(msg);

	}
	
	// 好友请求公开信息
	private void onFriendRequestOpen(InPacket inPacket) {
		EventNotifyPacket notifyPacket = (EventNotifyPacket) inPacket;
		String friendPhone = notifyPacket.getFriendPhone();

		// Code 10 selects the handler case that shows the request dialog for this phone.
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("friendPhone", friendPhone);
		msg.setData(bundle);
		msg.what = 10;
		handler.sendMessage(msg);
	}
	
	
	/**
	 * Dispatches first by packet type, then by command code. Unknown packets are ignored and error
	 * packets go to processErrorPacket. Each reply is cast to its packet class and applied to
	 * friendItem before stopProgressBar. Screen changes are posted through handler.
	 */
	public void packetArrived(InPacket inPacket) {

		if (inPacket instanceof UnknownInPacket) {
		} else if (inPacket instanceof ErrorPacket) {
			processErrorPacket(inPacket);
		} else {
			switch (inPacket.getCommand()) {
			
			case 5:
				GetFriendPositionReplyPacket friendPositionPacket = (GetFriendPositionReplyPacket) inPacket;
				onRequestPositionTaskComplete(friendPositionPacket);
				stopProgressBar();
				break;
				
			case 6:

				OpenReplyPacket openReplyPacket = (OpenReplyPacket) inPacket;
				onRequestOpenTaskComplete(openReplyPacket.getStatus());
				stopProgressBar();
				break;

			case 9:
				// 当前用户给对方设置公开
				OpenReplyPacket setMySharePacket = (OpenReplyPacket) inPacket;
				onOpenToTaskComplete(setMySharePacket.getStatus());
				stopProgressBar();
				break;
				

			case 10:
				// 当前用户取消公开
				OpenReplyPacket closeOpenReplyPacket = (OpenReplyPacket) inPacket;
				onCloseToTaskComplete(closeOpenReplyPacket.getStatus());
				stopProgressBar();
				break;
				
			case 36:
				// 对方 同意 对本机 公开位置
				onFriendAgreeOpen(inPacket);
				stopProgressBar();
				break;
				
			case 37:
				// 对方 拒绝 对本机 公开位置
				onFriendDisagreeOpen(inPacket);
				stopProgressBar();
				break;

			case 35:

				onFriendRequestOpen(inPacket);
				stopProgressBar();
				break;

			case 38:
				// 对方公开给本机
				onFriendOpenToMe(inPacket);
				stopProgressBar();
				break;

			case 39:
				// 对方取消对本机的公开
				onFriendStopOpenToMe(inPacket);
				stopProgressBar();
				break;
			// For the delete reply, status 1 sets category 1 on the cached item and on the
			// t_friend row with the same uid, then posts success. Status 2 posts failure. Any
			// other status leaves the progress dialog open until the timeout or another message
			// closes it.
			case 16:
				DeleteFriendReplyPacket replyDeleteFriendPacket = (DeleteFriendReplyPacket) inPacket;
				switch (replyDeleteFriendPacket.getStatus()) {
				case 1:
					friendItem.setCategory(1);
					DBModel model=new DBModel(app.getDBAdapter());
					ContentValues update_friend_to_strange=new ContentValues();
					update_friend_to_strange.put("category", Integer.valueOf(1));
					model.setTable("t_friend").where("uid=?", friendItem.getUid()).values(update_friend_to_strange).update();
					handler.sendEmptyMessage(MSG_WHAT_DELETE_SUCCEED);
					break;
				case 2:
					handler.sendEmptyMessage(MSG_WHAT_DELETE_FAILURE);
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}
		}

	}
	
}

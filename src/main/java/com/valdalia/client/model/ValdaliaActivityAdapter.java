/*
 * Runs the main screen on behalf of its host activity. init registers a location listener, starts
 * the auto service, places an ad banner and builds two poster pages. onStart sends the user to
 * login when there is no current user. Otherwise it does the first-run and first-start setup,
 * applies refresh flags kept in the cache manager, and starts a timer whose task posts handler
 * messages based on the poster page being shown. onPause and onResume switch the shared
 * frontRunning flag, onStop and onDestroy release listeners, and onActivityResult routes results
 * by request code.
 */
package com.valdalia.client.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallatix.android.JallaTixAdBanner;
import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.Valdalia;
import com.valdalia.client.ValdaliaProtocol;
import com.valdalia.client.activity.AddDeviceActivity;
import com.valdalia.client.activity.ChatActivity;
import com.valdalia.client.activity.LoginActivity;
import com.valdalia.client.activity.R;
import com.valdalia.client.beans.DBMessage;
import com.valdalia.client.packets.in.ReceiveMessagePacket;
import com.valdalia.client.packets.out.RecommendFriendRequestPacket;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.util.ZuLog;
import com.valdalia.client.util.ValdaliaDispatch;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * init should run before onStart, because onStart wires the poster pager only after initPoster has
 * raised AD_MARK and filled pageViews.
 */
public class ValdaliaActivityAdapter extends UserCommonHandler {
	protected static final String TAG = "ValdaliaActivityAdapter";

	public final static int REQUEST_ACTIVITY_EDIT_NICK = 3;
	public final static int REQUEST_ACTIVITY_EDIT_FEELIING = 5;
	public final static int REQUEST_SUGGESTION = 7;

	/**
	 * Static counter raised once per poster page in initPoster. One call takes it from 0 to 2,
	 * which lets onStart wire the pager. Because it is static, it keeps counting across instances.
	 */
	public static int AD_MARK = 0;// 广告统计

	private JallaTixAdBanner adv;
	/**
	 * Repeating timer that runs MyTask. A new one is made on each qualifying onStart, and onPause
	 * cancels it.
	 */
	private Timer timeroutTimer;
	private LinearLayout banner;

	public ValdaliaActivityAdapter(IBaseActivity activity) {
		super(activity);
	}

	/**
	 * When the superclass init fails this returns false and does nothing else. banner must be
	 * looked up before advertiseBanner, which adds the ad view into it.
	 */
	public boolean init() {
		if (!super.init()) {
			return false;
		}
		app.registerLocationListener(this);
		app.startAutoService();
		banner = (LinearLayout) activity.findViewById(R.id.banner);
		advertiseBanner();
		initPoster();

		return true;
	}

	/**
	 * Each call creates a new ad view and appends it to banner, so two calls leave two ads in the
	 * layout.
	 */
	public void advertiseBanner() {
		adv = new JallaTixAdBanner(activity, null, null, null);
		adv.setAdRefreshInterval(1);
		adv.setAnimeType(67);
		banner.addView(adv);
	}

	/**
	 * Marks both the app and this handler as in front, then acts on the status extra. Status 20
	 * checks the map tab and, for a non-empty uid, loads that uid's positions and tip. Status 30
	 * checks the remind tab, first refreshing the remind badge when fresh is true. Any other
	 * status, including the 0 returned when the key is absent, only runs checkNotification.
	 */
	public void onNewIntent(Intent intent) {
		app.frontRunning = true;
		iamfront = true;
		Bundle data = intent.getExtras();
		if (data != null) {
			checkNotification();
			int status = data.getInt("status");
			switch (status) {
			case 20:
				btnMap.setChecked(true);
				String uid = data.getString("uid");
				if (uid != null && !uid.equals("")) {
					mapView.getPositonsByHttp(uid);
					mapView.setTip(uid);
				}
				break;
			case 30:
				if (data.getBoolean("fresh")) {
					showRemindNumberTip(-1);
				}
				btnRemind.setChecked(true);
				break;
			}
		}
	}

	/**
	 * Returns at once while both logged-out-elsewhere flags are set; onResume shows the matching
	 * dialog.
	 */
	public void onStart() {
		if (app.isLogOut && app.isAllopatryLogin)
			return;

		// Without a current user the activity is replaced by the login screen and all
		// notifications are cleared; nothing below runs.
		if (app.getUser_2() != null) {
			loadSingleIcon(app.getUser_2().getIcon());
		} else {
			ZuLog.fileLog(TAG, "masterUid:" + app.getMasterUid());
			final Intent intent = new Intent(activity, LoginActivity.class);
			activity.startActivity(intent);
			notificationManager.cancelAll();
			activity.finish();
			return;
		}
		// On first run this queues a friend recommendation request. Each line of R.array.mishu is
		// then fed in, in array order, as an incoming message from Valdalia.Mishu_Number.
		if (app.checkIfIsFirstRun()) {

			ValdaliaDispatch.dispatch(new Runnable() {

				@Override
				public void run() {
					RecommendFriendRequestPacket packet = new RecommendFriendRequestPacket(
							2);
					app.getClient().addSendPacket(packet);
					String[] tuisong = activity.getResources()
							.getStringArray(R.array.mishu);
					if (tuisong != null) {
						for (String msg : tuisong) {
							DBMessage msgbody = DBMessage.createMessage(
									Valdalia.Mishu_Number, msg, null);
							ReceiveMessagePacket rpacket = new ReceiveMessagePacket(
									msgbody);
							app.getClient().addIncomingPacket(rpacket);
						}
					}
				}
			});

			handler.sendEmptyMessage(1);

			Preferences.storeFirstUse(true);
		}

		// cancel notification when open the valdalia
		notificationManager.cancel(1);

		try {

			// firstStarted gates the one-time setup: log in if needed, request the friend list
			// from the local DB, fill the views, and replay the launch intent through onNewIntent
			// so its extras are handled like a later intent.
			if (firstStarted) {
				firstStarted = false;
				if (!app.getUser_2().isLogged()) {
					app.login();
				}
				app.getCacheManager().request(
						ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_LIST);
				firstTimeInit();
				onNewIntent(activity.getIntent());
				// Error reporting is registered for every brand except OPPO, compared without
				// regard to case.
				if (!Build.BRAND.equalsIgnoreCase("OPPO"))
					MobclickAgent.onError(activity);
				MobclickAgent.onEvent(activity, "5");
			}
			checkNotification();
			// The flag is reset to FALSE after the remind view updates, so one set flag causes a
			// single refresh.
			Object needUpdateRemind = app.getCacheManager().cache(
					ValdaliaProtocol.CACHE_VIEW_REFRESH_REMIND);

			if ((needUpdateRemind != null)
					&& needUpdateRemind.equals(Boolean.TRUE)) {

				remindView.updateView();
				app.getCacheManager().cache(
						ValdaliaProtocol.CACHE_VIEW_REFRESH_REMIND, Boolean.FALSE);
				showRemindNumberTip(-1);
			}
			// The unread badge is refreshed once and the flag cleared, so later starts skip this
			// until it is set again.
			if (app.getNeedRefreshMailList()) {
				showMessageNumberTip(app.getMsgManager().getTotalUnreadCount());
				app.setNeedRefreshMailList(false);
			}
			app.getLocationManager().addGPSListener();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Needs both poster pages (AD_MARK at least 2) and a pager. Any earlier timer is cancelled
		// first so only one MyTask runs. The new task first fires after 5000 ms and then every
		// 5000 ms.
		if (AD_MARK >= 2 && viewPager != null) {
			viewPager.setAdapter(new GuidePageAdapter());
			viewPager.setOnPageChangeListener(new GuidePageChangeListener());
			if (timeroutTimer != null) {
				try {
					timeroutTimer.cancel();
				} catch (Exception e) {
				}
			}
			timeroutTimer = new Timer();
			timeroutTimer.schedule(new MyTask(), 5000, 5000);
		}
	}

	/**
	 * Fills the contact, map and remind views and both badges for the first start. The version
	 * check runs only when todayHasNotChecked allows it, and false is passed to checkNewVersion.
	 */
	private void firstTimeInit() {
		loadSingleIcon(app.getUser_2().getIcon());
		contactView.updateView();
		mapView.initFriend();
		mapView.getAllPosition();
		remindView.updateView();
		showRemindNumberTip(-1);
		showMessageNumberTip(app.getMsgManager().getTotalUnreadCount());

		// 软件版本检查
		if (todayHasNotChecked()) {
			checkNewVersion(false);
		}
	}

	/**
	 * Any options item opens the exit dialog, and the event is reported as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		showExitDialog();
		return true;
	}

	/**
	 * Clears every notification and removes this handler as update-UI and location listener. If
	 * the ad view was created, its drawing cache and child views are dropped.
	 */
	public void onDestroy() {
		notificationManager.cancelAll();
		app.removeUpdateUIListener(this);
		app.removeLocationListener(this);
		if (adv != null) {
			adv.destroyDrawingCache();
			adv.clearDisappearingChildren();
			adv.removeAllViews();
		}

	}

	public void onAttachedToWindow() {
		// window type 2004 (keyguard)
		activity.getWindow().setType(2004);

		// The same constant is passed as flag and mask, so only that bit changes.
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	/**
	 * Every key is consumed, so no key press reaches default handling, and the app is marked as
	 * not in front.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		app.frontRunning = false;
		return true;
	}

	/**
	 * Cancelling stops MyTask while paused. onStart builds a new Timer, since a cancelled
	 * java.util.Timer cannot schedule again.
	 */
	public void onPause() {
		if (timeroutTimer != null) {
			timeroutTimer.cancel();
		}
		app.frontRunning = false;
		iamfront = false;
		MobclickAgent.onPause(activity);// 统计时长
	}

	/**
	 * The null check covers a location manager that does not exist yet; onStart adds the GPS
	 * listener back.
	 */
	public void onStop() {
		if (app.getLocationManager() != null) {
			app.getLocationManager().removeGPSListener();
		}
	}

	public void onResume() {
		// With a stored login fashion of 3 or 0, the set-password prompt appears on every resume.
		if (app.isLogOut && app.isAllopatryLogin) {
			showAllopatryDialog(activity.getString(R.string.tip), "你的帐号已经在其他设备上登录");
		} else {
			if (Preferences.getLoginFashion() == 3
					|| Preferences.getLoginFashion() == 0) {
				showAddPasswordDialog("设置登录密码后,可以用本帐号在其它设备上登录",
						"立即设置",
						"下次再说");
			}
			if (!app.isNetWorkAvailable()) {
				Toast.makeText(activity, R.string.nonetwork, Toast.LENGTH_SHORT)
						.show();
			}
			moreView.init();
			iamfront = true;
			app.frontRunning = true;

			MobclickAgent.onResume(activity);// 统计时长
		}
	}

	/**
	 * Builds two clickable poster pages. Each is a LinearLayout holding a full-width image 40 dp
	 * high, and each opens AddDeviceActivity. pageViews is replaced, so pages from an earlier call
	 * are dropped, while AD_MARK still rises by 2.
	 */
	public void initPoster() {
		((Button) activity.findViewById(R.id.mapview_closeguide))
				.setVisibility(View.VISIBLE);

		pageViews = new ArrayList<View>();

		ImageView imageView = null;
		ImageView imageView2 = null;

		AbsListView.LayoutParams mParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, FuncUtils.dip2px(activity, 40.0F));
		LinearLayout viewLayout_1 = new LinearLayout(activity);

		if (imageView == null) {
			imageView = new ImageView(activity);
			imageView.setLayoutParams(mParams);
		}
		imageView.setBackgroundResource(R.drawable.image_1);
		viewLayout_1.addView(imageView);
		pageViews.add(viewLayout_1);
		viewLayout_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent_gps = new Intent(activity,
						AddDeviceActivity.class);
				activity.startActivity(intent_gps);
			}
		});
		AD_MARK++;

		LinearLayout viewLayout_2 = new LinearLayout(activity);

		if (imageView2 == null) {
			imageView2 = new ImageView(activity);
			imageView2.setLayoutParams(mParams);
		}
		imageView2.setBackgroundResource(R.drawable.image_2);
		viewLayout_2.addView(imageView2);
		pageViews.add(viewLayout_2);
		viewLayout_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent_gps = new Intent(activity,
						AddDeviceActivity.class);
				activity.startActivity(intent_gps);
			}
		});
		AD_MARK++;
	}

	/**
	 * Results other than RESULT_OK are ignored. extras stays null when data is null, and each
	 * branch checks before use.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Bundle extras = null;
			if (data != null)
				extras = data.getExtras();

			switch (requestCode) {

			case REQUEST_ACTIVITY_MEMBER_VIEW: // the new-chat picker: one friend opens the chat, several make a group
			{
				ArrayList<String> uids = extras == null ? null : extras.getStringArrayList("list");
				if (uids == null || uids.isEmpty())
					break;
				// One uid opens ChatActivity with friendPhone set. Two to 19 uids start the
				// progress bar and create a group. Twenty or more only show the limit toast.
				if (uids.size() == 1)
					activity.startActivity(new Intent(activity, ChatActivity.class).putExtra("friendPhone", uids.get(0)));
				else if (uids.size() < 20) {
					startProgressBar(activity.getString(R.string.group_creating));
					app.createMultiGroup(uids);
				} else
					showToastView(activity.getString(R.string.group_max_member_limited));
			}
				break;
			case REQUEST_ACTIVITY_EDIT_NICK:
			{
				if (extras != null) {
					String nick = extras.getString("content");
					// getBoolean returns false for a missing key, so the nick is applied only when
					// hasUpdate is true. updateMySetting gets 0 with the nick here and 1 with the
					// feeling below.
					Boolean nickUpdate = extras.getBoolean("hasUpdate");
					if (nickUpdate) {// 标记用户是否更新了自己的昵称
						app.getUser_2().setNickName(nick);
						moreView.updateMySetting(0, nick);
					}
				}
			}
				break;
			case REQUEST_ACTIVITY_EDIT_FEELIING:
			{
				if (extras != null) {
					String feeling = extras.getString("content");
					Boolean feelingUpdate = extras.getBoolean("hasUpdate");
					if (feelingUpdate) {
						app.getUser_2().setFeeling(feeling);
						moreView.updateMySetting(1, feeling);
					}
				}
			}
				break;
			case REQUEST_SUGGESTION: {
				if (extras != null) {
					String suggestion = extras.getString("content");
					Boolean suggestionUpdate = extras.getBoolean("hasUpdate");
					if (suggestionUpdate) {
						app.commitSuggestion(suggestion);
					}

				}
			}
				break;
			// Request 11 reads the chosen image from the result's data Uri, and request 12 reads
			// it from the temporary file. Both pass 100, 100, 100 to getImageBytes. On null bytes
			// each shows a toast and returns without touching the icon.
			case 11:
				if (data != null) {
					final byte[] pickedPhotoBytes = FileUtil.getImageBytes(
							activity, data.getData(), 100, 100, 100);
					if (null == pickedPhotoBytes) {
						Toast.makeText(activity, R.string.loadpicerror, Toast.LENGTH_LONG)
								.show();
						return;
					}
					moreView.updateMyIcon(pickedPhotoBytes);
				}

				break;
			case 12:

				final byte[] takenPhotoBytes = FileUtil.getImageBytes(activity,
						Uri.fromFile(FileUtil.getTmpFile()), 100, 100, 100);
				if (null == takenPhotoBytes) {
					Toast.makeText(activity, "加载图像失败", Toast.LENGTH_LONG).show();
					return;
				}
				moreView.updateMyIcon(takenPhotoBytes);
				break;
			}
		}
	}

	public void bindPhone(View view) {
		moreView.bindPhone();
	}

	/**
	 * The request code brings the edited text back through onActivityResult. The nick prompt
	 * passes 10 and 1; the feeling prompt passes 70 and 0.
	 */
	public void editMyNick(View view) {
		moreView.showInputDialog(activity.getString(R.string.mynick), app
				.getUser_2().getNickName(), 10, 1,
				REQUEST_ACTIVITY_EDIT_NICK);
	}

	public void editMyFeeling(View view) {
		moreView.showInputDialog(activity.getString(R.string.myfeeling), app
				.getUser_2().getFeeling(), 70, 0,
				REQUEST_ACTIVITY_EDIT_FEELIING);

	}

	public void gotoSetting() {

		btnMore.setChecked(true);
	}

	public void changeIcon(View view) {
		moreView.changeIcon(view);
	}

	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected; it holds the row whose menu
	 * was last opened.
	 */
	AdapterView.AdapterContextMenuInfo selectedInfo;

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// get the selected item

		selectedInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(activity.getString(R.string.operateoption));

		menu.add(0, 0, 0, activity.getString(R.string.deleteremindmsg));

	}

	/**
	 * The no-network toast is shown and handling carries on. Item 0 takes the remind id from the
	 * row's phone TextView and opens the delete confirmation dialog with it.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		if (!app.isNetWorkAvailable()) {
			Toast.makeText(activity.getBaseContext(),
					activity.getString(R.string.nonetwork), Toast.LENGTH_SHORT)
					.show();
		}

		View view = selectedInfo.targetView;

		switch (item.getItemId()) {

		case 0:
			TextView remTV = (TextView) view
					.findViewById(R.id.remindlistitem_phone);
			String remindID = remTV.getText().toString();
			showDeleteRemindDialog(remindID);
			break;
		}
		return true;
	}

	/**
	 * Serves pageViews directly: instantiateItem adds the stored view to the pager and returns
	 * that view as the key. isViewFromObject is therefore an identity check, and destroyItem
	 * removes the same view. No state is saved or restored.
	 */
	class GuidePageAdapter extends PagerAdapter {
		public int getCount() {
			return pageViews.size();
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(pageViews.get(arg1));
		}

		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(pageViews.get(arg1));
			return pageViews.get(arg1);
		}

		public void startUpdate(View arg0) {
		}

		public void finishUpdate(View arg0) {
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Only records the selected page index in arg, which MyTask reads.
	 */
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageSelected(int arg0) {
			arg = arg0;
		}
	}

	/**
	 * Runs on the Timer's thread and only posts handler messages: 9 while page 1 is selected, 0
	 * while page 0 is selected, and none for any other index.
	 */
	class MyTask extends TimerTask {

		@Override
		public void run() {
			if (arg == 1) {
				handler.sendEmptyMessage(9);
			} else if (arg == 0) {
				handler.sendEmptyMessage(0);
			}
		}

	}
}

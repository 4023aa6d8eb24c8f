/*
 * Drives the main screen. init inflates R.layout.main, builds the map, contact and reminder views,
 * creates the more view and wires the tab bar so the checked menu button shows its tab. The other
 * methods show badges, confirmation dialogs and the shared progress dialog, download missing icons
 * and open other screens. Changes to friend data end in refreshLists, which rebuilds Maps before
 * the contact list and map bar read it. As the cache callback, refresh parses reminder HTTP
 * replies and redraws the reminder tab and its badge.
 */
package com.valdalia.client.model;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valdalia.client.ValdaliaProtocol;
import com.valdalia.client.activity.FindFriendActivity;
import com.valdalia.client.activity.FriendExtendActivity;
import com.valdalia.client.activity.LoginActivity;
import com.valdalia.client.activity.R;
import com.valdalia.client.activity.RemindLogActivity;
import com.valdalia.client.activity.SetupPasswordActivity;
import com.valdalia.client.beans.Maps;
import com.valdalia.client.beans.ValdaliaNotification;
import com.valdalia.client.cache.CacheCallback;
import com.valdalia.client.cache.DataItem;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.cache.Response;
import com.valdalia.client.cache.ResponseException;
import com.valdalia.client.events.IOnTaskFinish;
import com.valdalia.client.json.RemindJson;
import com.valdalia.client.net.GetIconTask;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.view.ContactView;
import com.valdalia.client.view.MoreView;
import com.valdalia.client.view.RemindView;
import com.valdalia.client.widget.DialogBase;
import com.valdalia.client.widget.ZuProcess;

import java.util.ArrayList;

/**
 * Main screen views: sets R.layout.main, builds the four tabs and switches them from the tab bar,
 * and holds the badges, dialogs, the progress dialog and the reminder HTTP callback.
 */
public class UICursorHandler extends ActivityModel implements CacheCallback {
	/**
	 * MENUS[i] pairs with TABS[i]: checking menu_remind shows tab_remind and hides the other
	 * three.
	 */
	private static final int[] MENUS = { R.id.menu_position, R.id.menu_contact, R.id.menu_remind, R.id.menu_more };
	private static final int[] TABS = { R.id.tab_map, R.id.tab_contact, R.id.tab_remind, R.id.tab_more };

	protected ContactView contactView;
	protected MapBaseView mapView;
	protected RemindView remindView;
	protected MoreView moreView;
	protected CompoundButton btnMap;
	protected CompoundButton btnRemind;
	protected CompoundButton btnMore;
	protected NotificationManager notificationManager;
	/**
	 * One progress dialog for the whole screen; every startProgressBar variant and stopProgressBar
	 * act on it.
	 */
	private ZuProcess process;

	/**
	 * Rebuilds the friend rows and redraws the contact list and the map friends bar.
	 */
	private IOnTaskFinish refreshLists = new IOnTaskFinish() {
		public void taskFinished(Object data) {
			// Maps is rebuilt from the friend list first, because the contact list and the map
			// friends bar are drawn from it.
			Maps.update(app.getFriendDataItemList());
			contactView.updateView();
			mapView.initMapFriendsView();
		}
	};

	public UICursorHandler(IBaseActivity a) {
		super(a);
		process = new ZuProcess(activity);
	}

	@Override
	public boolean init() {
		super.init();
		// The layout is set before any findViewById below, which would otherwise return null.
		activity.setContentView(R.layout.main);
		mapView = iActivity.createMapView();
		mapView.init();
		contactView = new ContactView(activity, app);
		contactView.init();
		remindView = new RemindView(activity, app);
		remindView.init();
		// MoreView.init runs in onResume.
		moreView = new MoreView(iActivity, app);
		viewPager = (ViewPager) activity.findViewById(R.id.guidePages);
		// viewPager and closePage are inherited fields; the close button hides both together.
		closePage = (Button) activity.findViewById(R.id.mapview_closeguide);
		closePage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewPager.setVisibility(View.GONE);
				closePage.setVisibility(View.GONE);
			}
		});
		activity.findViewById(R.id.tabmap_chakan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapView.showFriendListDialog();
			}
		});
		btnMap = (CompoundButton) activity.findViewById(R.id.menu_position);
		btnRemind = (CompoundButton) activity.findViewById(R.id.menu_remind);
		btnMore = (CompoundButton) activity.findViewById(R.id.menu_more);
		((RadioGroup) activity.findViewById(R.id.tabmenu_buttons))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						for (int i = 0; i < TABS.length; i++)
							activity.findViewById(TABS[i]).setVisibility(
									MENUS[i] == checkedId ? View.VISIBLE : View.GONE);
					}
				});
		notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		return true;
	}

	public void startProgressBar(String text) {
		process.startProgressBar(text);
	}

	/**
	 * The dialog always belongs to this screen's activity.
	 */
	public void startProgressBar(Activity a, String text) {
		process.startProgressBar(text);
	}

	public void stopProgressBar() {
		process.stopProgressBar();
	}

	public void setProgressBarText(String text) {
		process.setProgressBar(text);
	}

	/**
	 * Downloads the user's icon when it is not stored yet, then shows it.
	 */
	public void loadSingleIcon(final String icon) {
		// Nothing happens for an empty icon or one already stored, so then the setup image is not
		// reloaded here.
		fetchIcon(icon, new IOnTaskFinish() {
			public void taskFinished(Object data) {
				((ImageView) activity.findViewById(R.id.setup_icon))
						.setImageBitmap(FileUtil.getImageFromLocal(icon, 2, false));
				refreshLists.taskFinished(data);
			}
		});
	}

	/**
	 * Downloads every friend icon not stored yet; each finished download refreshes the lists.
	 */
	public void loadIcon() {
		ArrayList<DataItem> list = app.getFriendDataItemList();
		if (list != null)
			for (DataItem item : list)
				fetchIcon(((FriendDataItem) item).getIcon(), refreshLists);
	}

	private void fetchIcon(String icon, IOnTaskFinish done) {
		// Null, empty and already stored icons are skipped; the check uses the same second
		// argument, 2, that loadSingleIcon uses to read the image back.
		if (icon != null && !"".equals(icon) && !FileUtil.isImageExit(icon, 2))
			new GetIconTask(done).execute(icon);
	}

	public void showMessageNumberTip(int count) {
		showTip(R.id.message_tip, count);
	}

	/**
	 * A negative count is read again from the reminder cache.
	 */
	public void showRemindNumberTip(int count) {
		if (count < 0)
			count = app.getCacheManager().requestInt(ValdaliaProtocol.LOCAL_DB_REMIND_GET_TOTAL_UNREAD);
		showTip(R.id.menu_remind_tip, count);
	}

	private void showTip(int id, int count) {
		TextView tip = (TextView) activity.findViewById(id);
		tip.setText(String.valueOf(count));
		// A count of 0 or less hides the badge, while 3 shows "3".
		tip.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	private String nameOf(String uid) {
		String name = app.getLocalNameByPhone(uid);
		// An empty local name falls back to the uid itself.
		return "".equals(name) ? uid : name;
	}

	/**
	 * The friend agreed to open their position (packet 36); OK shows it on the map.
	 */
	public void showAgreeDialog(final String uid) {
		new DialogBase(activity) {
			@Override
			protected void PositiveHandle(DialogInterface dialog, int which) {
				// Checking the map button switches the visible tab to the map before the friend's
				// positions are fetched.
				btnMap.setChecked(true);
				mapView.getPositonsByHttp(uid);
				mapView.setTip(uid);
			}
		}.createDialog(activity.getString(R.string.tip), nameOf(uid) + "同意了您的位置公开邀请，是否查看？",
				activity.getString(R.string.cancel), activity.getString(R.string.ok)).show();
	}

	/**
	 * The friend asks for my position (packet 35). Request code 7 agrees and 8 refuses, as in
	 * FriendExtendActivity; agreeing opens my side locally: share 0 becomes 1, 2 becomes 3.
	 */
	public void showRequestDialog(final String uid) {
		new DialogBase(activity) {
			@Override
			protected void negativeHandle(DialogInterface dialog, int which) {
				app.requestOpen((byte) 8, uid);
			}

			@Override
			protected void PositiveHandle(DialogInterface dialog, int which) {
				app.requestOpen((byte) 7, uid);
				FriendDataItem friend = app.getFriendDataItem(uid);
				// Only the even values move, 0 to 1 and 2 to 3, so agreeing twice does not raise
				// the share value again.
				if (friend != null && (friend.getShare() == 0 || friend.getShare() == 2)) {
					friend.setShare(friend.getShare() + 1);
					refreshLists.taskFinished(null);
				}
			}
		}.createDialog(activity.getString(R.string.tip), nameOf(uid) + "请求您对其公开位置", "拒绝",
				activity.getString(R.string.agree)).show();
	}

	public void showInviteDialog(final String uid) {
		new DialogBase(activity) {
			@Override
			protected void PositiveHandle(DialogInterface dialog, int which) {
				startProgressBar("正在发送邀请，请稍候...");
				app.requestOpen((byte) 6, uid);
			}
		}.createDialog(R.string.tip, R.string.askinvite, R.string.cancel, R.string.ok).show();
	}

	/**
	 * Logged in elsewhere or the password changed: OK signs out and opens the login screen.
	 */
	public void showAllopatryDialog(String title, String msg) {
		// The dialog has a single button, and its click is handled through the overridden
		// negativeHandle, which signs out.
		new DialogBase(activity) {
			@Override
			protected void negativeHandle(DialogInterface dialog, int which) {
				signOutToLogin();
			}
		}.createSingleButtonDialog(title, msg, activity.getString(R.string.ok)).show();
	}

	public void showExitDialog() {
		new DialogBase(activity) {
			@Override
			protected void PositiveHandle(DialogInterface dialog, int which) {
				// Only this activity is finished; no sign-out happens here.
				activity.finish();
			}
		}.createDialog(R.string.exit, R.string.asktoexit, R.string.cancel, R.string.ok).show();
	}

	public void showAddPasswordDialog(String msg, String positive, String negative) {
		new DialogBase(activity) {
			@Override
			protected void PositiveHandle(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(activity, SetupPasswordActivity.class));
			}
		}.createDialog(activity.getString(R.string.tip), msg, negative, positive).show();
	}

	public void showDeleteRemindDialog(final String id) {
		new DialogBase(activity) {
			@Override
			protected void PositiveHandle(DialogInterface dialog, int which) {
				Bundle bundle = new Bundle();
				// The id must be numeric; a non-numeric one throws NumberFormatException when OK
				// is clicked.
				bundle.putInt("id", Integer.parseInt(id));
				bundle.putString("url", "http://api.locator.example/R/?action=delete&rid=" + id);
				// This handler is the callback, so the reply comes back through refresh's
				// DELETE_REMIND branch together with this bundle.
				app.getCacheManager().request(ValdaliaProtocol.DELETE_REMIND, bundle, UICursorHandler.this);
			}
		}.createDialog(R.string.tip, R.string.deleteremindmsg, R.string.cancel, R.string.ok).show();
	}

	/**
	 * Shows the position requests queued while the app was in the background.
	 */
	public void checkNotification() {
		ValdaliaNotification notice;
		// The loop ends only when the queue hands back null; notices of other types are taken
		// without any dialog.
		while ((notice = app.getFirstChaMaoMaoNotifications()) != null)
			if (notice.getType() == ValdaliaNotification.NOTIFICATION_REQUEST_OPEN)
				showRequestDialog(notice.getFriendPhone());
	}

	public void gotoRemindLogActivity(int id) {
		Intent intent = new Intent(activity, RemindLogActivity.class);
		intent.putExtra("id", id);
		activity.startActivity(intent);
	}

	public void checkNewVersion(boolean showTip) {
		moreView.checkNewVersion(showTip);
	}

	public void onlogoff() {
		new DialogBase(activity) {
			@Override
			protected void PositiveHandle(DialogInterface dialog, int which) {
				signOutToLogin();
			}
		}.createDialog(activity.getString(R.string.onlogout), "注销后需要重新登录，确定注销吗？",
				activity.getString(R.string.cancel), activity.getString(R.string.ok)).show();
	}

	private void signOutToLogin() {
		// The elsewhere-login flag is cleared before signing out, so the login screen starts
		// without it.
		app.isAllopatryLogin = false;
		app.signOut(true);
		activity.startActivity(new Intent(activity, LoginActivity.class));
		// finish closes the main screen, so back from the login screen does not return here.
		activity.finish();
	}

	/**
	 * v is a contact row; its contactitem_phone holds the friend's uid.
	 */
	public void gotoExtendActivity(View v) {
		Intent intent = new Intent(activity, FriendExtendActivity.class);
		intent.putExtra("friendPhone", ((TextView) v.findViewById(R.id.contactitem_phone)).getText().toString());
		activity.startActivity(intent);
	}

	public void jiaHaoYou(View v) {
		activity.startActivity(new Intent(activity, FindFriendActivity.class));
	}

	/**
	 * Reminder profile, list and delete replies, as ValdaliaApp.RemindListCallback, then the
	 * reminder tab and its badge are redrawn. A reply that comes after sign-out is dropped.
	 */
	@Override
	public void refresh(String protocol, String key, Response response, Bundle extra) {
		if (response == null || app.getUser_2() == null)
			return;
		try {
			String ret = response.getString();
			if (protocol.equals(ValdaliaProtocol.HTTP_REMIND_GET_PROFILE)) {
				RemindJson.parseRemindProfile(app, ret);
				// Only a profile request made with "enter" set opens the log screen, for the "rid"
				// carried in the same bundle.
				if (extra.getBoolean("enter"))
					gotoRemindLogActivity(extra.getInt("rid"));
			} else if (protocol.equals(ValdaliaProtocol.HTTP_REMIND_GET_REMIND_LIST)) {
				// When the list parse reports at least one entry, TRUE is cached under the list
				// protocol key.
				if (RemindJson.parseRemindList(app, ret, this) >= 1)
					app.getCacheManager().cache(ValdaliaProtocol.HTTP_REMIND_GET_REMIND_LIST, Boolean.TRUE);
			} else if (protocol.equals(ValdaliaProtocol.DELETE_REMIND)) {
				RemindJson.parseRemindDelete(app, ret, extra);
			}
			// The redraw runs after any branch, even for an unknown protocol;
			// showRemindNumberTip(-1) reads the total unread again from the cache.
			remindView.updateView();
			showRemindNumberTip(-1);
		} catch (ResponseException e) {
			// A null body ends here without redrawing the reminder tab.
			e.printStackTrace();
		}
	}
}

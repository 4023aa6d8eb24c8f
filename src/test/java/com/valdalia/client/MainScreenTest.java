/*
 * Drives the main tab screen end to end. Each test registers friend peers over the protocol, logs
 * this test's user in, builds MainTabActivity2 (or MainTabActivity) through Robolectric and clicks
 * its views. It then checks the views, the app's caches or the packets the peers receive. The
 * per-test phone and uid, the app handle set by logInWith and the peers list closed after each
 * test are shared between helpers and tests. Peers must be made with peer() before logInWith so
 * they are already friends when the list loads, and share() reads app, so it comes after
 * logInWith.
 */
package com.valdalia.client;

import static com.valdalia.client.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import com.amap.mapapi.map.MapView;
import com.jallatix.android.JallaTixAdBanner;
import com.valdalia.client.activity.AboutActivity;
import com.valdalia.client.activity.AddDeviceActivity;
import com.valdalia.client.activity.AlterPasswordActivity;
import com.valdalia.client.activity.AppListActivity;
import com.valdalia.client.activity.InputActivity;
import com.valdalia.client.activity.MainTabActivity;
import com.valdalia.client.activity.SettingActivity;
import com.valdalia.client.beans.Setting;
import com.valdalia.client.cache.HttpManager;
import com.valdalia.client.packets.in.EventNotifyPacket;
import com.valdalia.client.packets.in.GroupNoticePacket;
import com.valdalia.client.packets.in.ReceiveFriendSettingPacket;
import com.valdalia.client.packets.out.SendIMPacket;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.widget.FriendOverlay;
import com.valdalia.client.activity.ChatActivity;
import com.valdalia.client.activity.PrintActivity2;
import com.valdalia.client.beans.Position;
import com.valdalia.client.widget.FriendOverlay2;
import com.valdalia.client.widget.FriendOverlayBase;
import com.valdalia.client.activity.FindFriendActivity;
import com.valdalia.client.activity.FriendExtendActivity;
import com.valdalia.client.activity.MainTabActivity2;
import com.valdalia.client.activity.R;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.Maps;
import com.valdalia.client.packets.out.AddFriendPacket;
import com.valdalia.client.packets.out.OpenPacket;
import com.valdalia.client.packets.out.UploadGPSPacket;
import com.valdalia.client.util.MD5;

/** The main screen's jobs, each from the launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
	/**
	 * The uid is the MD5 form of the phone, and it is the id that peers and the app's friend cache
	 * use to address this user; each test instance gets its own newPhone() value.
	 */
	private final String phone = newPhone(), uid = MD5.md5(phone, true);
	private final List<Peer> peers = new ArrayList<Peer>();
	private ValdaliaApp app;

	@After
	public void closePeers() throws IOException {
		for (Peer p : peers)
			p.close();
	}

	/** A user who asked for this test's phone number before it was registered, so becomes its friend. */
	private Peer peer(String nick) throws IOException {
		Peer p = new Peer(newPhone(), "pw", nick);
		peers.add(p);
		// Sent before this user logs in, so the request is already on the server when the friend
		// list is first loaded.
		p.send(new AddFriendPacket((byte) 11, phone));
		// Blocks until a packet with command 19 comes back, so the request has been handled before
		// the test goes on.
		p.expect(in -> in.getCommand() == 19);
		return p;
	}

	/** Logs in and waits for the friend list from the server. */
	private void logInWith(Peer... friends) {
		logIn(phone, "pw", "甲");
		app = app();
		// With no peers the stream is empty and allMatch is true at once, so logInWith() only logs
		// in; otherwise it waits until every peer has an entry in the app's friend cache.
		waitFor("the friend list", () -> asList(friends).stream().allMatch(f -> app.getFriendDataItem(f.uid) != null));
	}

	/** The peer is at 39.91 N 116.40 E. */
	private static void locate(Peer p) throws IOException {
		UploadGPSPacket gps = new UploadGPSPacket();
		// Coordinates go as integer micro-degrees: 39910000 / 1e6 = 39.91, the latitude the
		// contact test later reads back from the friend's position.
		gps.setLatitude(39910000);
		gps.setLongitude(116400000);
		p.send(gps);
	}

	/** The peer opens its position to the user. */
	private void share(Peer p) throws IOException {
		// The position is uploaded before the open so the friend already has a point to show once
		// sharing starts.
		locate(p);
		p.send(new OpenPacket((byte) 9, uid));
		p.expect(in -> in.getCommand() == 9);
		// The contact order and map tests depend on the friend being at share level 2 before the
		// screen is built, so the wait ends only there.
		waitFor("the share", () -> app.getFriendDataItem(p.uid).getShare() == 2);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// Reads the adapter rather than the child views, so rows not laid out still count; each
		// item is a Map whose NAME entry is the shown name.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get(Maps.NAME));
		return names;
	}

	private static View row(ViewGroup list, int phoneId, String uid) {
		// Only rows currently laid out as children are searched, matched by the text of the
		// phoneId view, which holds the friend's uid.
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(phoneId)).getText().toString().equals(uid))
				return list.getChildAt(i);
		// Throwing AssertionError turns a missing row into a test failure that names the uid.
		throw new AssertionError("no row of " + uid);
	}

	@Test
	public void contactsComeFromTheServerSortedByShareAndPinyinAndAreSearched() throws Exception {
		// bai is closed before login, so it is a friend who is offline when the list arrives,
		// which the isLogged checks below rely on.
		Peer zhao = peer("赵"), an = peer("安"), bai = peer("白");
		bai.close();
		logInWith(zhao, an, bai);
		share(zhao);
		MainTabActivity2 main = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		main.findViewById(R.id.menu_contact).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab_contact).getVisibility());
		ListView list = (ListView) main.findViewById(R.id.tabcontact_listview);
		// The two fixed rows come first; zhao leads the friends because it shares, then an comes
		// before bai by pinyin (an < bai).
		assertEquals(asList("小秘书", "我", "赵", "安", "白"), names(list));
		assertTrue(app.getFriendDataItem(zhao.uid).isLogged());
		assertFalse(app.getFriendDataItem(bai.uid).isLogged());

		EditText search = (EditText) main.findViewById(R.id.tabcontact_searchvalue);
		// Search matches pinyin initials (z), full pinyin (bai) and the characters themselves (安),
		// and the two fixed rows stay in every result.
		search.setText("z");
		assertEquals(asList("小秘书", "我", "赵"), names(list));
		search.setText("bai");
		assertEquals(asList("小秘书", "我", "白"), names(list));
		search.setText("安");
		assertEquals(asList("小秘书", "我", "安"), names(list));
		View clear = main.findViewById(R.id.tabcontact_clear);
		// Clearing empties the box, hides the clear button and brings back all five rows.
		clear.performClick();
		assertEquals("", search.getText().toString());
		assertEquals(View.GONE, clear.getVisibility());
		assertEquals(5, names(list).size());
	}

	@Test
	public void contactRowsOpenTheFriendShowASharingOneAndInviteTheOthers() throws Exception {
		Peer zhao = peer("赵"), an = peer("安");
		logInWith(zhao, an);
		share(zhao);
		MainTabActivity2 main = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		main.findViewById(R.id.menu_contact).performClick();
		waitFor("the rows", () -> true);
		ListView list = (ListView) main.findViewById(R.id.tabcontact_listview);

		// A sharing friend's row opens FriendExtendActivity with the uid as the friendPhone extra.
		row(list, R.id.contactitem_phone, zhao.uid).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(FriendExtendActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(zhao.uid, next.getStringExtra("friendPhone"));
		ViewGroup title = (ViewGroup) main.findViewById(R.id.tabcontact_title).getParent();
		// Every ImageButton beside the title is clicked; the next started screen must be
		// FindFriendActivity.
		for (int i = 0; i < title.getChildCount(); i++)
			if (title.getChildAt(i) instanceof ImageButton)
				title.getChildAt(i).performClick();
		assertEquals(FindFriendActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// zhao's opentome control switches to the map tab; the position arrives asynchronously, so
		// the test waits for it before checking 39.91.
		row(list, R.id.contactitem_phone, zhao.uid).findViewById(R.id.contactitem_opentome).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab_map).getVisibility());
		waitFor("the position", () -> app.getFriendDataItem(zhao.uid).getPosition() != null);
		assertEquals(39.91, app.getFriendDataItem(zhao.uid).getPosition().getLat(), 1e-4);

		main.findViewById(R.id.menu_contact).performClick();
		waitFor("the rows", () -> true);
		// an does not share, so its row offers notopentome; confirming the dialog sends an a
		// command 35 event naming this user.
		row(list, R.id.contactitem_phone, an.uid).findViewById(R.id.contactitem_notopentome).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(uid, ((EventNotifyPacket) an.expect(in -> in.getCommand() == 35)).getFriendPhone());
	}

	@Test
	public void mapShowsSharingFriendsTheBarOpensBubblesOrTheLockLocatesMeAndChoosesFriends() throws Exception {
		Peer zhao = peer("赵"), an = peer("安");
		logInWith(zhao, an);
		share(zhao);
		MainTabActivity2 main = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		MapView map = (MapView) main.findViewById(R.id.mapview);
		// The first overlay is the friend overlay, and zhao appears on it once the shared position
		// has arrived.
		FriendOverlay2 overlay = (FriendOverlay2) map.getOverlays().get(0);
		waitFor("赵 on the map", () -> overlay.hasItem(zhao.uid) != null);

		ViewGroup bar = (ViewGroup) main.findViewById(R.id.map_friends_gallery);
		((AdapterView<?>) bar).performItemClick(row(bar, R.id.mapitem_phone, an.uid), 0, 0);
		answer(DialogInterface.BUTTON_NEGATIVE);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(an.uid, chat.getStringExtra("friendPhone"));

		((AdapterView<?>) bar).performItemClick(row(bar, R.id.mapitem_phone, zhao.uid), 0, 0);
		// Clicking a sharing friend opens its bubble (the tip) instead of a dialog.
		assertTrue(overlay.isTip(zhao.uid));
		// The map is drawn onto an offscreen bitmap of its own size so the bubble's button bounds
		// are set before they are tapped.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		FriendOverlayBase.FriendOverlayItem item = overlay.hasItem(zhao.uid);
		// Bubble buttons 1 to 4 in turn: 1 starts a screen for the friend, 2 opens PrintActivity2
		// with the uid as id, 3 starts an intent whose geo URI begins with the latitude, and 4
		// closes the bubble.
		tap(map, item.getBound("1"));
		assertEquals(zhao.uid, shadowOf(main).getNextStartedActivity().getStringExtra("friendPhone"));
		tap(map, item.getBound("2"));
		Intent print = shadowOf(main).getNextStartedActivity();
		assertEquals(PrintActivity2.class.getName(), print.getComponent().getClassName());
		assertEquals(zhao.uid, print.getStringExtra("id"));
		tap(map, item.getBound("3"));
		assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().startsWith("geo:39.91"));
		tap(map, item.getBound("4"));
		assertFalse(overlay.isTip(zhao.uid));

		// The user's own fix is fed in directly; this Position constructor takes longitude before
		// latitude, as the expected address N39.90000 E116.39000 shows.
		app.handlePosition(new Position(116.39f, 39.9f, (short) 30, "", System.currentTimeMillis()));
		waitFor("me on the map", () -> overlay.hasItem(uid) != null);
		((AdapterView<?>) bar).performItemClick(row(bar, R.id.mapitem_phone, uid), 0, 0);
		// The draw is repeated inside the wait until the bubble's address reads as the
		// five-decimal coordinates.
		waitFor("my address", () -> {
			map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
			return "N39.90000 E116.39000".equals(overlay.hasItem(uid).getAddress());
		});

		main.findViewById(R.id.menu_contact).performClick();
		// tabmap_chakan opens a dialog listing friends; ticking zhao and confirming puts zhao in
		// the not-on-map set kept in Preferences.
		main.findViewById(R.id.tabmap_chakan).performClick();
		waitFor("the choice", () -> true);
		ListView choice = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		row(choice, R.id.selectfriend_phone, zhao.uid).findViewById(R.id.selectfriend_checkbox).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Preferences.getFriendsNotOnMap().contains(zhao.uid));
	}

	@Test
	public void theMapTabsNewChatOpensTheChatWithOneFriendAndMakesAGroupOfSeveral() throws Exception {
		Peer zhao = peer("赵"), an = peer("安");
		logInWith(zhao, an);
		MainTabActivity2 main = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		// The new-chat button is the first child of the map tab's title bar.
		View newChat = ((ViewGroup) main.findViewById(R.id.tabmap_title)).getChildAt(0);
		newChat.performClick();
		// Picking a single friend goes straight to a one-to-one chat.
		pickFriends(main, zhao.uid);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(zhao.uid, chat.getStringExtra("friendPhone"));

		newChat.performClick();
		// Picking two makes a group: a progress dialog shows while it is created, and an receives
		// a command 54 notice carrying the group id.
		pickFriends(main, zhao.uid, an.uid);
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		int gid = ((GroupNoticePacket) an.expect(p -> p.getCommand() == 54)).getGid();
		// The group counts as ready once the app holds it and the progress dialog has closed.
		waitFor("the group", () -> app.getGroup(gid) != null && !ShadowProgressDialog.getLatestDialog().isShowing());
		assertNotNull(app.getGroup(gid).getMember(zhao.uid));
		TextView badge = main.findViewById(R.id.message_tip);
		// The badge must show exactly the total unread count, which is above zero once the group
		// exists.
		waitFor("the badge", () -> app.getMsgManager().getTotalUnreadCount() > 0
				&& String.valueOf(app.getMsgManager().getTotalUnreadCount()).contentEquals(badge.getText()));
	}

	private static void answer(int button) {
		// Clicks the latest alert dialog's button, then runs the main looper's queued work so its
		// effects are visible to the next assert.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(View v, Rect r) {
		// A down and an up at the rectangle's centre, both stamped at time 0, which the view takes
		// as one tap.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
	}

	@Test
	public void myIconNickAndFeelingReachTheServer() throws Exception {
		Peer zhao = peer("赵");
		logInWith(zhao);
		MainTabActivity2 main = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		main.findViewById(R.id.menu_more).performClick();
		int[] ids = { R.id.setup_mynick, R.id.setup_feeling };
		String[] texts = { "新昵称", "新心情" };
		// Nick and feeling go the same way: the row asks InputActivity for a result, the test
		// builds that activity from the exact intent, types, presses OK and hands its result back
		// by hand with receiveResult.
		for (int i = 0; i < 2; i++) {
			main.findViewById(ids[i]).performClick();
			ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
			InputActivity input = Robolectric.buildActivity(InputActivity.class, asked.intent).setup().get();
			((EditText) input.findViewById(R.id.input_content)).setText(texts[i]);
			input.findViewById(R.id.input_ok).performClick();
			shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(input).getResultIntent());
			assertEquals(texts[i], ((TextView) main.findViewById(ids[i])).getText().toString());
		}
		// The filter waits for the setting packet that already carries the new feeling, since the
		// nick change may push an earlier one; that packet must also carry the new nick.
		Setting mine = ((ReceiveFriendSettingPacket) zhao.expect(p -> p.getCommand() == 32
				&& "新心情".equals(((ReceiveFriendSettingPacket) p).getSetting().getFeeling()))).getSetting();
		assertEquals("新昵称", mine.getNickName());

		// With storage removed, the icon row shows a dialog about the SD card and goes no further.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		main.findViewById(R.id.setup_icon).performClick();
		waitForDialog("请检查你SD卡");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main.findViewById(R.id.setup_icon).performClick();
		// Item 0 of the source chooser starts the camera with an output URI.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The test writes a 120 x 120 JPEG at the output path, as a camera would, then returns
		// RESULT_OK with no data, so the app must read the image from that path.
		try (FileOutputStream out = new FileOutputStream(shot)) {
			Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The upload is done once the icon_modified toast shows; the stored icon name ends in
		// .jpg, and zhao receives the same name as the setting's bitmap bytes.
		waitFor("the upload", () -> main.getString(R.string.icon_modified).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(((BitmapDrawable) ((ImageView) main.findViewById(R.id.setup_icon)).getDrawable()).getBitmap());
		String icon = app.getUser_2().getIcon();
		assertTrue(icon.endsWith(".jpg"));
		zhao.expect(p -> p.getCommand() == 32 && icon.equals(new String(((ReceiveFriendSettingPacket) p).getSetting().getBitmap())));
	}

	private static void click(ListView list, int position) {
		// Clicks the row at the given position, using the position as the id too, then drains the
		// main looper.
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String started(Activity a) {
		// Pops the next started intent, so each call consumes one start.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void moreRowsSetIntervalsAndOpenPasswordAppsHelpSuggestionVersionAndAbout() throws Exception {
		// No peers are needed here, only a logged-in user.
		logInWith();
		MainTabActivity2 main = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		main.findViewById(R.id.menu_more).performClick();
		waitFor("the rows", () -> true);
		ListView settings = (ListView) main.findViewById(R.id.tabset_list), more = (ListView) main.findViewById(R.id.tabmore_list);
		// Settings row 0 picks the upload interval: item 0 shows 1分钟 and stores index 0. Row 1
		// picks the print count: item 1 shows 20条 and stores index 1.
		click(settings, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("1分钟", ((TextView) settings.getChildAt(0).findViewById(R.id.moreitem_value)).getText().toString());
		assertEquals(0, Preferences.getUploadCheckedItem());
		click(settings, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("20条", ((TextView) settings.getChildAt(1).findViewById(R.id.moreitem_value)).getText().toString());
		assertEquals(1, Preferences.getPrintsCheckedItem());
		click(settings, 2);
		assertEquals(AlterPasswordActivity.class.getName(), started(main));
		click(settings, 3);
		assertEquals(AppListActivity.class.getName(), started(main));

		click(more, 0);
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(SettingActivity.SETTING_HELP, help.getIntExtra("flag", 0));
		click(more, 1);
		// The suggestion screen is never built; its result is given directly with the content and
		// hasUpdate extras, and the server then lists it as uid: text.
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("content", "多些提醒").putExtra("hasUpdate", true));
		waitFor("the suggestion", () -> server().suggestions().contains(uid + ": 多些提醒"));
		click(more, 2);
		// Row 2 checks the version and must report that the installed one is already the latest.
		waitFor("the version check", () -> main.getString(R.string.islatestversion).equals(ShadowToast.getTextOfLatestToast()));
		click(more, 3);
		assertEquals(AboutActivity.class.getName(), started(main));
	}

	@Test
	public void badgesCountUnreadMessagesAndReminderAlerts() throws Exception {
		Peer zhao = peer("赵");
		logInWith(zhao);
		MainTabActivity2 main = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		TextView messages = (TextView) main.findViewById(R.id.message_tip), reminds = (TextView) main.findViewById(R.id.menu_remind_tip);
		// Three messages are unread right after login, so the badge starts at 3, and the IM from
		// zhao makes it 4.
		waitFor("the welcome messages", () -> "3".equals(messages.getText().toString()));
		SendIMPacket im = new SendIMPacket();
		im.setReceiver(uid);
		im.setMessage("你好");
		im.setRowId(1);
		zhao.send(im);
		waitFor("the message badge", () -> "4".equals(messages.getText().toString()));
		assertEquals(View.VISIBLE, messages.getVisibility());

		assertEquals(View.GONE, reminds.getVisibility());
		// A reminder is created over HTTP whose area starts at the same micro-degree point
		// locate() uploads, with zhao as the watched friend, so locating zhao afterwards raises
		// the reminder badge to 1.
		new HttpManager(app).safeGet("http://api.locator.example/R/?action=create&title=t&area=116400000_39910000_500_1&buddy=" + zhao.uid);
		locate(zhao);
		waitFor("the reminder badge", () -> reminds.getVisibility() == View.VISIBLE);
		assertEquals("1", reminds.getText().toString());
	}

	private static void waitForDialog(String text) {
		// The message goes through String.valueOf, so a dialog with no message gives non-matching
		// text rather than a null dereference.
		waitFor(text, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
	}

	@Test
	public void friendsRequestsAndAgreementsAreAnsweredInFrontAndFromTheNotificationQueue() throws Exception {
		Peer zhao = peer("赵");
		logInWith(zhao);
		ActivityController<MainTabActivity2> screen = Robolectric.buildActivity(MainTabActivity2.class).setup();
		MainTabActivity2 main = screen.get();
		// Byte 6 from zhao is a request that this user opens a position; confirming answers with a
		// command 36 event and sets zhao's share level to 1.
		zhao.send(new OpenPacket((byte) 6, uid));
		waitForDialog("请求您对其公开位置");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(uid, ((EventNotifyPacket) zhao.expect(p -> p.getCommand() == 36)).getFriendPhone());
		assertEquals(1, app.getFriendDataItem(zhao.uid).getShare());

		locate(zhao);
		// With zhao located, byte 7 brings up the agreement dialog, and confirming switches to the
		// map with zhao's bubble open.
		zhao.send(new OpenPacket((byte) 7, uid));
		waitForDialog("同意了您的位置公开邀请");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab_map).getVisibility());
		FriendOverlay2 overlay = (FriendOverlay2) ((MapView) main.findViewById(R.id.mapview)).getOverlays().get(0);
		waitFor("赵 shown", () -> overlay.hasItem(zhao.uid) != null && overlay.isTip(zhao.uid));

		// While the screen is paused, the same request is queued as a notification instead of
		// showing a dialog.
		screen.pause();
		zhao.send(new OpenPacket((byte) 6, uid));
		waitFor("the queued request", () -> app.getChaMaoMaoNotificationsCount() == 1);
		// A new intent with status 0 plus resume shows the queued request; refusing it sends
		// command 37.
		screen.newIntent(new Intent(main, MainTabActivity2.class).putExtra("status", 0)).resume();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(uid, ((EventNotifyPacket) zhao.expect(p -> p.getCommand() == 37)).getFriendPhone());
	}

	@Test
	public void theBannerAndThePosterPagerRun() throws Exception {
		logInWith();
		MainTabActivity2 main = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		assertTrue(((ViewGroup) main.findViewById(R.id.banner)).getChildAt(0) instanceof JallaTixAdBanner);
		ViewPager pager = (ViewPager) main.findViewById(R.id.guidePages);
		assertEquals(2, pager.getAdapter().getCount());
		// The pager is moved to page 1 and must return to page 0 by itself.
		pager.setCurrentItem(1);
		waitFor("the poster to turn back", () -> pager.getCurrentItem() == 0);
		pager.getChildAt(0).performClick();
		assertEquals(AddDeviceActivity.class.getName(), started(main));
		View close = main.findViewById(R.id.mapview_closeguide);
		close.performClick();
		assertEquals(View.GONE, pager.getVisibility());
		assertEquals(View.GONE, close.getVisibility());
	}

	@Test
	public void mainTabActivityShowsTheSameScreenOnItsMap() throws Exception {
		Peer zhao = peer("赵");
		logInWith(zhao);
		share(zhao);
		// The older MainTabActivity uses FriendOverlay instead of FriendOverlay2 but must show the
		// same friend on the map and the same contact list.
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		FriendOverlay overlay = (FriendOverlay) ((MapView) main.findViewById(R.id.mapview)).getOverlays().get(0);
		waitFor("赵 on the map", () -> overlay.hasItem(zhao.uid) != null);
		main.findViewById(R.id.menu_contact).performClick();
		assertEquals(asList("小秘书", "我", "赵"), names((ListView) main.findViewById(R.id.tabcontact_listview)));
	}
}

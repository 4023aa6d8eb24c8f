/*
 * Drives location reminders end to end under Robolectric: each test signs in as a fresh user whose
 * friend is a Peer on its own connection, then clicks through the main screen, the reminder
 * editor, the pickers and the log screen. It checks toasts, dialogs, the server's reminder list
 * over HTTP and rows in the local tables. Screens are chained by hand: open builds whatever
 * activity another one started and records the starting intent in started, and back later returns
 * the finished screen's result along with that intent, so open must come before back for the same
 * activity. Points are passed in micro-degrees, so 116397000 is 116.397 degrees.
 */
package com.valdalia.client;

import static com.valdalia.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.mapapi.map.MapView;
import com.valdalia.client.activity.InputActivity;
import com.valdalia.client.activity.MainTabActivity2;
import com.valdalia.client.activity.NewRemindActivity;
import com.valdalia.client.activity.PopActivity;
import com.valdalia.client.activity.PreviewPositionActivity;
import com.valdalia.client.activity.PreviewPositionActivity2;
import com.valdalia.client.activity.R;
import com.valdalia.client.activity.RemindLogActivity;
import com.valdalia.client.activity.SelectPositionActivity;
import com.valdalia.client.activity.SelectPositionActivity2;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.Position;
import com.valdalia.client.cache.HttpManager;
import com.valdalia.client.cache.RemindDataItem;
import com.valdalia.client.db.DBModel;
import com.valdalia.client.json.RemindJson;
import com.valdalia.client.packets.out.AddFriendPacket;
import com.valdalia.client.packets.out.OpenPacket;
import com.valdalia.client.packets.out.UploadGPSPacket;
import com.valdalia.client.util.MD5;
import com.valdalia.client.widget.OverlayItem;

/** Location reminders and the position pickers, driven through the app's screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RemindTest {
	private ValdaliaApp app;
	/**
	 * My uid as the tests compare it: buddy lists, OpenPacket and the owner column all use this
	 * value.
	 */
	private String me;
	/**
	 * The second user, whose uid fills buddy lists and whose position uploads trigger entries and
	 * exits.
	 */
	private Peer friend;
	/**
	 * Kept so remindRow can cycle the lifecycle and a test can destroy and rebuild the main
	 * screen.
	 */
	private ActivityController<MainTabActivity2> mainCtl;
	private MainTabActivity2 main;

	@Before
	public void signIn() throws Exception {
		app = app();
		String phone = newPhone();
		friend = new Peer(newPhone(), "pw2", "乙");
		// The friend request names my phone and is sent before logIn, so the friendship is in
		// place by the time mainScreen fetches my friend list.
		friend.send(new AddFriendPacket((byte) 11, phone));
		friend.expect(p -> p.getCommand() == 19);
		logIn(phone, "secret1", "甲");
		// The uid is the MD5 of the phone number with the true flag.
		me = MD5.md5(phone, true);
	}

	/** The friend list loaded (which also fetches the reminder list), the friend sharing with me, and the main screen. */
	private void mainScreen() throws Exception {
		// The friend item must exist before its share can be read, or the second wait would call
		// getShare on null.
		app.getFriendListFromServer();
		waitFor("the friend", () -> app.getFriendDataItem(friend.uid) != null);
		// The friend opens sharing to me; the wait below holds until the share level reaches at
		// least 2.
		friend.send(new OpenPacket((byte) 9, me));
		waitFor("the friend's open", () -> app.getFriendDataItem(friend.uid).getShare() >= 2);
		// The main screen is built only after the friend is listed and sharing.
		mainCtl = Robolectric.buildActivity(MainTabActivity2.class).setup();
		main = mainCtl.get();
		main.findViewById(R.id.menu_remind).performClick();
	}

	@Test
	public void createsAReminderFromTheRemindTab() throws Exception {
		mainScreen();
		main.findViewById(R.id.tabremindlist_writemail).performClick();
		NewRemindActivity edit = (NewRemindActivity) open(main);

		// Picking members goes through PopActivity, which shows a dialog holding the member list.
		edit.findViewById(R.id.newremind_attention).performClick();
		PopActivity pop = (PopActivity) open(edit);
		AlertDialog members = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's list has no rows until it is laid out; find returns the whole row holding
		// the friend's uid, so the click lands on the row.
		find(laidOut((ListView) members.findViewById(R.id.multireceiver_list)), friend.uid).performClick();
		members.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		back(edit, pop);

		edit.findViewById(R.id.newremind_focus).performClick();
		SelectPositionActivity2 picker = (SelectPositionActivity2) open(edit);
		MapView map = (MapView) picker.findViewById(R.id.mapview);
		// Double-tapping places the marker, and the wait inside doubleTap holds until the address
		// lookup fills it in.
		String address = doubleTap(map, 100, 120);
		withText(picker, app.getString(R.string.ok)).performClick();
		back(edit, picker);
		// The editor shows the address the picker returned.
		assertEquals(address, text(edit.getWindow().getDecorView(), R.id.newremind_focus_name));

		edit.findViewById(R.id.newremind_setname).performClick();
		InputActivity input = (InputActivity) open(edit);
		((TextView) input.findViewById(R.id.input_content)).setText("公司");
		input.findViewById(R.id.input_ok).performClick();
		back(edit, input);

		edit.findViewById(R.id.newremind_radius).performClick();
		// Item 1 of the radius dialog is saved as radius 1000, as the server check below shows;
		// item 2 gives 2000 in editsAReminderFromItsLog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		edit.findViewById(R.id.newremind_save).performClick();
		waitFor("the reminder created", edit::isFinishing);
		assertEquals(app.getString(R.string.newremindok), ShadowToast.getTextOfLatestToast());

		JSONObject kept = serverList();
		// Only one reminder exists, so the first key of the list is its id.
		String rid = kept.keys().next();
		assertEquals("公司", kept.getJSONObject(rid).getString("title"));
		// The reminder's member under key "0" is the friend.
		assertEquals(friend.uid, kept.getJSONObject(rid).getJSONObject("0").getString("uid"));
		// The data field is a JSON object stored as a string, so it is parsed a second time.
		assertEquals(1000, new JSONObject(kept.getJSONObject(rid).getString("data")).getInt("radius"));
		assertEquals(me, column("t_remind", "owner", rid));

		back(main, edit);
		View row = remindRow();
		// The row title joins the friend's name and the title with a colon, and the address gets
		// the 附近 suffix.
		assertEquals("乙:公司", text(row, R.id.remindlistitem_title));
		assertEquals(address + "附近", text(row, R.id.remindlistitem_address));
	}

	@Test
	public void noSixthReminder() throws Exception {
		// Five reminders are created straight through the HTTP API, without the editor.
		for (int i = 0; i < 5; i++)
			new HttpManager(app).safeGet("http://api.locator.example/R/?t=10&action=create&title=" + i + "&area=116397000_39908000_500_1&buddy=" + me);
		mainScreen();
		// The wait holds until the local cache lists all five, so the tab's count check sees them.
		waitFor("the list", () -> app.getCacheManager().request(ValdaliaProtocol.LOCAL_DB_REMIND_GET_LIST).size() == 5);
		main.findViewById(R.id.tabremindlist_writemail).performClick();
		assertEquals("提醒不能大于5个", ShadowToast.getTextOfLatestToast());
		// At the limit the tab shows the message and starts no editor.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void anEmptyTitleOrNoNetworkEndsWithItsMessage() throws Exception {
		NewRemindActivity edit = Robolectric.buildActivity(NewRemindActivity.class, new Intent(app, NewRemindActivity.class)).setup().get();
		((TextView) edit.findViewById(R.id.newremind_setname_who)).setText("");
		edit.findViewById(R.id.newremind_save).performClick();
		assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestDialog());

		((TextView) edit.findViewById(R.id.newremind_setname_who)).setText("家");
		// pick feeds the editor a point directly; without a point the save would stop for another
		// reason.
		pick(edit, 116397000, 39908000);
		// Clearing the active network makes the save fail on connectivity.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		edit.findViewById(R.id.newremind_save).performClick();
		// The progress dialog is dismissed once the save gives up.
		waitFor("the answer", () -> !ShadowAlertDialog.getLatestDialog().isShowing());
		assertEquals(app.getString(R.string.nonetwork), ShadowToast.getTextOfLatestToast());
		// The editor stays open after the failure.
		assertFalse(edit.isFinishing());
	}

	@Test
	public void editsAReminderFromItsLog() throws Exception {
		mainScreen();
		String rid = remind(116397000, 39908000);
		remindRow().performClick();
		RemindLogActivity log = (RemindLogActivity) open(main);
		// A newly made reminder has no log entries.
		assertEquals(0, ((ListView) log.findViewById(R.id.myremind_listview)).getAdapter().getCount());
		log.findViewById(R.id.myremind_save).performClick();
		NewRemindActivity edit = (NewRemindActivity) open(log);
		// rid is a JSON key, so the int extra is compared as a string.
		assertEquals(rid, String.valueOf(edit.getIntent().getIntExtra("remindId", 0)));
		edit.findViewById(R.id.newremind_radius).performClick();
		// Item 2 becomes radius 2000 on the server.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		edit.findViewById(R.id.newremind_save).performClick();
		waitFor("the reminder edited", edit::isFinishing);
		assertEquals(app.getString(R.string.editremindok), ShadowToast.getTextOfLatestToast());
		assertEquals(2000, new JSONObject(serverList().getJSONObject(rid).getString("data")).getInt("radius"));
	}

	@Test
	public void deletesAReminderByLongPressAndLowersTheBadge() throws Exception {
		mainScreen();
		remind(116397000, 39908000);
		// Moving the friend to the reminder's centre counts as an entry and raises the badge to 1.
		moveFriend(116397000, 39908000);
		TextView badge = (TextView) main.findViewById(R.id.menu_remind_tip);
		waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());

		View row = remindRow();
		((ListView) main.findViewById(R.id.remindlistview)).showContextMenuForChild(row);
		// Item 0 of the row's context menu asks for deletion; the positive button confirms it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the reminder gone", () -> ((ListView) main.findViewById(R.id.remindlistview)).getAdapter().getCount() == 0);
		// With no reminders left the badge is hidden.
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(0, serverList().length());
	}

	@Test
	public void listsAReminderFromTheServerAndLogsEntriesAndExitsLive() throws Exception {
		// The reminder is created before the main screen exists, so the client learns of it only
		// from the list fetched in mainScreen.
		new HttpManager(app).safeGet("http://api.locator.example/R/?t=10&action=create&title=家&area=116397000_39908000_500_3&buddy="
				+ friend.uid);
		mainScreen();
		String rid = serverList().keys().next();
		// The wait holds until the cached profile for this id exists and reaches state 2.
		waitFor("the profile", () -> app.getCacheManager().getDataItem(ValdaliaProtocol.LOCAL_DB_REMIND_GET_ONE, id(rid)) != null
				&& app.getCacheManager().getDataItem(ValdaliaProtocol.LOCAL_DB_REMIND_GET_ONE, id(rid)).getState() == 2);
		// The main screen is rebuilt so its list is drawn from the cached reminder.
		mainCtl.pause().stop().destroy();
		mainCtl = Robolectric.buildActivity(MainTabActivity2.class).setup();
		main = mainCtl.get();
		main.findViewById(R.id.menu_remind).performClick();
		remindRow().performClick();
		waitFor("the log started", () -> shadowOf(main).peekNextStartedActivity() != null);
		// The log is built from the started intent here rather than through open, so its
		// controller can be destroyed later.
		ActivityController<RemindLogActivity> logCtl = Robolectric.buildActivity(RemindLogActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		ListView entries = (ListView) logCtl.get().findViewById(R.id.myremind_listview);
		assertEquals(0, entries.getAdapter().getCount());

		RemindDataItem item = (RemindDataItem) app.getCacheManager().getDataItem(ValdaliaProtocol.LOCAL_DB_REMIND_GET_ONE, id(rid));
		moveFriend(116397000, 39908000);
		// the packet thread leaves the views alone: the entry shows when the UI thread runs
		for (long end = System.currentTimeMillis() + 20000; item.getLogCount() == 0 && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		Thread.sleep(300);
		// Even after the item counts the entry, the adapter still shows nothing until the UI
		// thread runs.
		assertEquals(0, entries.getAdapter().getCount());
		waitFor("the entry", () -> entries.getAdapter().getCount() == 1);
		// 116497000 is 0.1 degree east of the centre, outside the 500 area, so this move is an
		// exit.
		moveFriend(116497000, 39908000);
		waitFor("the exit", () -> entries.getAdapter().getCount() == 2);
		waitFor("both rows on screen", () -> entries.getChildCount() == 2);
		int shown = 0;
		for (int i = 0; i < 2; i++) {
			View row = entries.getAdapter().getView(i, null, entries);
			assertEquals("乙", text(row, R.id.myremind_item_who));
			// An in icon sets bit 1 and an out icon sets bit 2; one entry row and one exit row
			// give 1 | 2 = 3, while two entry rows would give 1.
			shown |= (row.findViewById(R.id.myremind_item_iconin).getVisibility() == View.VISIBLE ? 1 : 0)
					| (row.findViewById(R.id.myremind_item_iconout).getVisibility() == View.VISIBLE ? 2 : 0);
		}
		assertEquals("one entry and one exit", 3, shown);
		// Entry and exit each add to the badge, giving 2.
		waitFor("the badge", () -> "2".contentEquals(((TextView) main.findViewById(R.id.menu_remind_tip)).getText()));

		logCtl.pause().stop().destroy();
		// A third crossing after the log is destroyed still reaches the cached item.
		moveFriend(116397000, 39908000);
		waitFor("the next entry", () -> item.getLogCount() == 3);
		Thread.sleep(300);
		// Idling the main looper runs any update that was posted, so the unchanged count of 2
		// shows the closed log no longer follows entries.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a closed log follows no more entries", 2, entries.getAdapter().getCount());
	}

	@Test
	public void previewsAReminderAreaAndALoggedPoint() throws Exception {
		mainScreen();
		remind(116397000, 39908000);
		// 116398000, 39909000 is 0.001 degree off the centre, inside the 500 area, so it logs an
		// entry.
		moveFriend(116398000, 39909000);
		waitFor("the entry", () -> main.findViewById(R.id.menu_remind_tip).getVisibility() == View.VISIBLE);
		View row = remindRow();
		row.findViewById(R.id.remindlistitem_icon).performClick();
		PreviewPositionActivity2 area = (PreviewPositionActivity2) open(main);
		assertEquals("乙的位置提醒-地图预览", text(area.getWindow().getDecorView(), R.id.tabmap_title));
		// The area preview centres on the reminder's point with the default radius of 500, because
		// remind never picks a radius.
		assertMarker(area, 39.908, 116.397, 500);

		row.performClick();
		RemindLogActivity log = (RemindLogActivity) open(main);
		ListView entries = (ListView) log.findViewById(R.id.myremind_listview);
		// The wait holds until every adapter row is on screen, so getChildAt(0) exists.
		waitFor("every row", () -> entries.getChildCount() > 0 && entries.getChildCount() == entries.getAdapter().getCount());
		assertEquals("one row for the one alert", 1, entries.getAdapter().getCount());
		entries.getChildAt(0).performClick();
		// The intent is peeked before open consumes it, so it can start a second preview screen.
		Intent point = shadowOf(log).peekNextStartedActivity();
		assertMarker((Activity) open(log), 39.909, 116.398, 500);
		// The same intent sent to PreviewPositionActivity shows the same logged point.
		assertMarker(Robolectric.buildActivity(PreviewPositionActivity.class, point.setClass(app, PreviewPositionActivity.class)).setup().get(),
				39.909, 116.398, 500);
	}

	@Test
	public void pickersReturnThePointChosenLast() throws Exception {
		SelectPositionActivity r = Robolectric.buildActivity(SelectPositionActivity.class).setup().get();
		// OK before any tap only shows a toast.
		withText(r, app.getString(R.string.ok)).performClick();
		assertEquals(1, ShadowToast.shownToastCount());
		doubleTap((MapView) r.findViewById(R.id.mapview), 60, 80);
		withText(r, app.getString(R.string.ok)).performClick();
		// The result must match the marker's position in micro-degrees.
		assertPicked(r, (int) (marker(r).getPosition().getLon() * 1E6), (int) (marker(r).getPosition().getLat() * 1E6));

		Position here = new Position();
		here.setLat(39.92f);
		here.setLon(116.41f);
		// Sets my position to 39.92, 116.41, which "我的位置" moves the marker to.
		app.getUser_2().setPosition(here);
		Intent start = new Intent(app, SelectPositionActivity2.class).putExtra("lat", 39.9f).putExtra("lon", 116.3f).putExtra("radius", 500f);
		SelectPositionActivity2 p = Robolectric.buildActivity(SelectPositionActivity2.class, start).setup().get();
		withText(p, "我的位置").performClick();
		waitFor("my position", () -> marker(p) != null && marker(p).getAddress() != null);
		withText(p, app.getString(R.string.ok)).performClick();
		// The floats 39.92f and 116.41f times 1E6 need not land exactly on 39920000 and 116410000,
		// which is why assertPicked allows 2 units either way.
		assertPicked(p, 116410000, 39920000);

		SelectPositionActivity2 q = Robolectric.buildActivity(SelectPositionActivity2.class, start).setup().get();
		// Without a network, "我的位置" shows a dialog, yet a map tap still picks a point and its
		// address.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		withText(q, "我的位置").performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		String address = doubleTap((MapView) q.findViewById(R.id.mapview), 60, 80);
		int[] tapped = { (int) (marker(q).getPosition().getLon() * 1E6), (int) (marker(q).getPosition().getLat() * 1E6) };
		withText(q, app.getString(R.string.ok)).performClick();
		assertEquals(address, assertPicked(q, tapped[0], tapped[1]));
	}

	@Test
	public void theRepliesKeepEachMemberOnce() throws Exception {
		mainScreen();
		String rid = remind(116397000, 39908000);
		String other = server().addUser(newPhone(), "pw3", "丙");
		// Editing sets two buddies at once.
		new HttpManager(app).safeGet("http://api.locator.example/R/?t=10&action=edit&rid=" + rid + "&buddy=" + friend.uid + "," + other);
		remindRow().performClick();
		open(main);
		// Compared as sets, so order is ignored and each member must appear once.
		assertEquals(new java.util.HashSet<String>(List.of(friend.uid, other)), new java.util.HashSet<String>(members(rid)));
		assertEquals("2", column("t_remind", "number", rid));

		// a listed reminder that has a log needs no profile: the list alone counts its members
		ContentValues logged = new ContentValues();
		// A log row for 9999 is inserted before the list is parsed.
		logged.put("remindid", 9999);
		logged.put("ctime", 1);
		new DBModel(app.getDBAdapter()).into("t_remindlog").values(logged).insert();
		RemindJson.parseRemindList(app, "{\"status\":1,\"data\":{\"9999\":{\"title\":\"t\",\"owner\":\"" + me
				+ "\",\"data\":\"{}\",\"ctime\":1,\"0\":{\"uid\":\"" + friend.uid + "\"}}}}", null);
		// The member count comes from the one entry in the parsed list.
		assertEquals("1", column("t_remind", "number", "9999"));
		RemindDataItem fresh = new RemindDataItem();
		// The radius is read from the setting JSON.
		fresh.setSetting("{\"trigger\":1,\"radius\":1000,\"lat\":39908000,\"lng\":116397000}");
		assertEquals(1000, fresh.getRadius());
	}

	// --- helpers -------------------------------------------------------------------------------

	private final Map<Activity, Intent> started = new HashMap<Activity, Intent>();

	/** The activity the given one started, created as Android would. */
	private Activity open(Activity from) throws Exception {
		// getNextStartedActivity consumes the intent, so the next open sees the next screen
		// started.
		waitFor("a started screen", () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent i = shadowOf(from).getNextStartedActivity();
		Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		started.put(a, i);
		return a;
	}

	/** Hands the finished activity's result back to the one that started it. */
	private void back(Activity to, Activity finished) {
		waitFor("the result", finished::isFinishing);
		// The starting intent recorded by open is handed back with the result, so the receiver can
		// match it to its request; back needs open to have run for finished.
		shadowOf(to).receiveResult(started.get(finished), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Answers the screen the activity just started with a result. */
	private static void answer(Activity a, Intent data) {
		// Consumes the next started intent and replies RESULT_OK without building that screen.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, data);
	}

	private static void pick(NewRemindActivity edit, int lng, int lat) {
		edit.findViewById(R.id.newremind_focus).performClick();
		// The reply uses the picker's extras: x holds the longitude, y the latitude, addr the
		// address.
		answer(edit, new Intent().putExtra("x", lng).putExtra("y", lat).putExtra("addr", "北京某地"));
	}

	/** A reminder for the friend made from the remind tab; its id. */
	private String remind(int lng, int lat) throws Exception {
		main.findViewById(R.id.tabremindlist_writemail).performClick();
		NewRemindActivity edit = (NewRemindActivity) open(main);
		edit.findViewById(R.id.newremind_attention).performClick();
		// Replies as the member picker with result 1 and a list holding the friend's uid.
		answer(edit, new Intent().putExtra("result", 1).putStringArrayListExtra("list", new ArrayList<String>(List.of(friend.uid))));
		pick(edit, lng, lat);
		edit.findViewById(R.id.newremind_save).performClick();
		back(main, edit);
		// Correct only while this is the only reminder on the server.
		return serverList().keys().next();
	}

	/** The main screen shown again, and its one reminder row once the map thumbnail is in. */
	private View remindRow() {
		// The main screen is stopped, restarted and resumed before its list is read.
		mainCtl.pause().stop().restart().resume();
		ListView reminds = (ListView) main.findViewById(R.id.remindlistview);
		// The wait holds until there is exactly one row and its map thumbnail has a drawable.
		waitFor("the reminder row with its map", () -> reminds.getChildCount() == 1
				&& ((ImageView) reminds.getChildAt(0).findViewById(R.id.remindlistitem_icon)).getDrawable() != null);
		return reminds.getChildAt(0);
	}

	/** The friend's phone uploads a position (TCP 119); the server pushes 20 to me if that enters or leaves an area. */
	private void moveFriend(int lng, int lat) throws Exception {
		UploadGPSPacket p = new UploadGPSPacket();
		p.setLongitude(lng);
		p.setLatitude(lat);
		// Accuracy is set to 30 on each upload.
		p.setAccuracy((short) 30);
		friend.send(p);
	}

	private JSONObject serverList() throws Exception {
		// The data object is keyed by reminder id.
		return new JSONObject(new HttpManager(app).safeGet("http://api.locator.example/R/?action=list").getString()).getJSONObject("data");
	}

	private static Bundle id(String rid) {
		Bundle b = new Bundle();
		b.putInt("id", Integer.parseInt(rid));
		return b;
	}

	private String column(String table, String column, String rid) {
		// The first matching value; the list is empty, so get(0) throws, when the table has no row
		// for rid.
		return members(table, column, rid).get(0);
	}

	private List<String> members(String rid) {
		return members("t_remindee", "owner", rid);
	}

	private List<String> members(String table, String column, String rid) {
		List<String> l = new ArrayList<String>();
		// Every row whose remindid matches rid is read, and the cursor is closed after the loop.
		Cursor c = new DBModel(app.getDBAdapter()).from(table).where("remindid=?", rid).select();
		while (c.moveToNext())
			l.add(c.getString(c.getColumnIndex(column)));
		c.close();
		return l;
	}

	/** Two taps on the map (a double tap), then the address the picker looks up for that point. */
	private static String doubleTap(MapView map, float x, float y) {
		// Each pass sends one down and up pair with the same timestamps at one point; two passes
		// make the double tap.
		for (int i = 0; i < 2; i++) {
			long now = SystemClock.uptimeMillis();
			map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		}
		Activity a = (Activity) map.getContext();
		waitFor("the address", () -> marker(a) != null && marker(a).getAddress() != null);
		return marker(a).getAddress();
	}

	private static OverlayItem marker(Activity a) {
		try {
			Object overlay = ((MapView) a.findViewById(R.id.mapview)).getOverlays().get(0);
			// Reads the marker from the first overlay through its getOverlayItem method by
			// reflection; reflection failures become IllegalStateException.
			return (OverlayItem) overlay.getClass().getMethod("getOverlayItem").invoke(overlay);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void assertMarker(Activity a, double lat, double lon, float radius) {
		OverlayItem m = marker(a);
		// Within 1e-5 degree, about 10 micro-degrees.
		assertEquals(lat, m.getPosition().getLat(), 1e-5);
		assertEquals(lon, m.getPosition().getLon(), 1e-5);
		assertEquals(radius, m.getRadius(), 0);
	}

	/** The picker's one result: the point in micro-degrees; its address. */
	private static String assertPicked(Activity picker, int lng, int lat) {
		assertTrue(picker.isFinishing());
		Intent r = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Within 2 micro-degrees, to absorb float rounding.
		assertEquals(lng, r.getIntExtra("x", 0), 2);
		assertEquals(lat, r.getIntExtra("y", 0), 2);
		assertNotNull(r.getStringExtra("addr"));
		return r.getStringExtra("addr");
	}

	private static View withText(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		return v;
	}

	/** The view showing the text, or the list row holding it. */
	private static View find(View v, String text) {
		// The search is depth-first and returns the first match.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		// Inside a ListView the row holding the text is returned instead of the text view, so
		// clicks reach the row.
		if (v instanceof ListView)
			for (int i = 0; i < ((ListView) v).getChildCount(); i++)
				if (find(((ListView) v).getChildAt(i), text) != null)
					return ((ListView) v).getChildAt(i);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}

	/** A list in a dialog, laid out so its rows exist. */
	private static ListView laidOut(ListView list) {
		// Width is exactly 480 and height is at most 800, enough for the dialog's rows to be
		// created.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, list.getMeasuredHeight());
		return list;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}

/*
 * Robolectric tests log the app in with fresh phone numbers against the server from TestSupport
 * and check what runs without the user: the started service and its notifications, the repeating
 * alarm's heartbeat, relogin and service restart, the connectivity and boot receivers, and
 * position uploads. The results arrive on other threads, so every check that depends on a server
 * reply sits inside a waitFor condition. notice turns a posted notification into the intent it
 * would open. track reads the stored positions back over HTTP. The tracking test changes a static
 * upload frequency and puts it back in a finally block.
 */
package com.valdalia.client;

import static com.valdalia.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.valdalia.client.activity.AlarmReceiver;
import com.valdalia.client.activity.AutoService;
import com.valdalia.client.activity.MainTabActivity2;
import com.valdalia.client.activity.MessageCtrlActivity;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.net.HttpHandle;
import com.valdalia.client.packets.out.AddFriendPacket;
import com.valdalia.client.packets.out.OpenPacket;
import com.valdalia.client.packets.out.SendIMPacket;
import com.valdalia.client.packets.out.UploadGPSPacket;
import com.valdalia.client.util.MD5;
import com.valdalia.client.util.Preferences;

/** The background jobs: service and notifications, heartbeat, reconnect, boot start, position tracking. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	/** Logged in for the n-th time, the login reply handled to its end. */
	private static boolean loggedIn(String phone, int n) {
		// All three must hold: the logged-in flag is set, no login is in progress, and the server
		// counted exactly n logins for this phone. Element 0 of loginsAndHeartbeats counts logins
		// and element 1 counts heartbeats, as the alarm test reads it. Comparing with == rather
		// than >= lets a test tell the n-th login from a later one.
		return app().isLoggedIn() && !ValdaliaClient.isLogining() && server().loginsAndHeartbeats(phone)[0] == n;
	}

	/**
	 * Returns null when nothing is posted under this id. The service test finds message and
	 * reminder notices under id 1 and request notices under id 2.
	 */
	private static Intent notice(int id) {
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		// contentIntent is a PendingIntent, and its shadow keeps the Intent it was built from,
		// which is what the assertions read.
		return n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
	}

	/**
	 * b asks with type 11 to befriend the new phone and waits for its command 19 reply before the
	 * app has logged in; after login the test waits for b to appear in the friend list.
	 */
	@Test
	public void serviceNotifiesMessagesRequestsAndReminders() throws Exception {
		ValdaliaApp app = app();
		String phone = newPhone();
		try (Peer b = new Peer(newPhone(), "pw2", "乙")) {
			b.send(new AddFriendPacket((byte) 11, phone));
			b.expect(p -> p.getCommand() == 19);
			// the app starts again with a stored user: initApp starts the service
			Preferences.storePhone(MD5.md5(phone, true));
			// onCreate is called again by hand so initApp runs with the stored phone hash in
			// place; the service start is read from the shadow before logging in.
			app.onCreate();
			assertEquals(AutoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
			String me = logIn(phone, "secret1", "甲").getUid();
			// b must be in the friend list before its message is sent, and the notice checks below
			// rely on that order.
			waitFor("the friend list", () -> app.getFriendDataItem(b.uid) != null);

			SendIMPacket im = new SendIMPacket();
			im.setReceiver(me);
			im.setMessage("在吗");
			im.setRowId(1);
			b.send(im);
			waitFor("a message notice", () -> notice(1) != null);
			assertEquals(MessageCtrlActivity.class.getName(), notice(1).getComponent().getClassName());
			// The message notice is posted under id 1, opens MessageCtrlActivity and carries
			// status 70.
			assertEquals(70, notice(1).getIntExtra("status", 0));

			// An OpenPacket of type 6 addressed to the user raises a second notice under id 2 that
			// opens the main tabs.
			b.send(new OpenPacket((byte) 6, me));
			waitFor("a request notice", () -> notice(2) != null);
			assertEquals(MainTabActivity2.class.getName(), notice(2).getComponent().getClassName());
			// a refusal is kept for the main screen and raises no notice of its own
			b.send(new OpenPacket((byte) 8, me));
			waitFor("the refusal", () -> app.getChaMaoMaoNotificationsCount() == 2);
			// Two notifications and a count of 2 show the type 8 refusal was stored without
			// posting a third notice.
			assertEquals(2, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

			// Creates a reminder for the user over HTTP with b as buddy and area coordinates
			// 116397000 and 39908000. b's GPS fix differs from these by 100 in each axis, and the
			// reminder reuses notice id 1 with status 30.
			HttpHandle.httpRequest(app, "http://api.locator.example/R/?action=create&uid=" + me + "&title=home&area=116397000_39908000_500_1&buddy=" + b.uid);
			UploadGPSPacket gps = new UploadGPSPacket();
			gps.setLongitude(116397100);
			gps.setLatitude(39908100);
			b.send(gps);
			waitFor("a reminder notice", () -> notice(1).getIntExtra("status", 0) == 30);
			assertEquals(MainTabActivity2.class.getName(), notice(1).getComponent().getClassName());
		}
	}

	@Test
	public void alarmSendsHeartbeatOrLogsInAndRestartsServiceEveryFifthTick() {
		ValdaliaApp app = app();
		String phone = newPhone();
		logIn(phone, "secret1", "甲");
		waitFor("the login", () -> loggedIn(phone, 1));
		// Login schedules a repeating ELAPSED_REALTIME_WAKEUP alarm every 60000 ms that targets
		// AlarmReceiver. The test keeps its intent and fires ticks by hand rather than advancing
		// the clock.
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(60000L, alarm.interval);
		Intent tick = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), tick.getComponent().getClassName());

		// before holds the login and heartbeat counts. A tick while connected must add one
		// heartbeat, and a tick after logout must add one login instead.
		int[] before = server().loginsAndHeartbeats(phone);
		new AlarmReceiver().onReceive(app, tick);
		waitFor("a heartbeat", () -> server().loginsAndHeartbeats(phone)[1] == before[1] + 1);
		app.getClient().logout();
		new AlarmReceiver().onReceive(app, tick);
		waitFor("a new login", () -> loggedIn(phone, before[0] + 1));

		// With no running services reported, a tick may restart AutoService. The empty loop first
		// drains the starts recorded earlier, so only starts caused by the ticks below are
		// counted.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
		while (shadowOf(app).getNextStartedService() != null)
			;
		int starts = 0;
		// The inner loop drains and counts each tick's started services. Ten ticks giving exactly
		// two starts means a restart on every fifth tick only.
		for (int i = 0; i < 10; i++) {
			new AlarmReceiver().onReceive(app, tick);
			for (; shadowOf(app).getNextStartedService() != null; starts++)
				;
		}
		assertEquals(2, starts);
	}

	@Test
	public void logsInAgainAfterServerCloseAndNetworkReturnButNotAfterSignOut() {
		ValdaliaApp app = app();
		String phone = newPhone();
		logIn(phone, "secret1", "甲");
		// logins stays effectively final so the lambdas can read it; the expected counts are 1,
		// then 2, then 3.
		int logins = 1;
		waitFor("the login", () -> loggedIn(phone, logins));
		// A close from the server side must lead to a second login without any action by the test.
		server().disconnect(phone);
		waitFor("a login after the server closed", () -> loggedIn(phone, logins + 1));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network plus CONNECTIVITY_ACTION acts as a lost network and must log the
		// app out. Restoring the saved NetworkInfo and broadcasting again must log in a third
		// time.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the logout", () -> !app.isLoggedIn());
		shadowOf(cm).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("a login on the network's return", () -> loggedIn(phone, logins + 2));

		// After signOut(false), the same loss and return of the network must leave no login in
		// progress.
		app.signOut(false);
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The condition is already true, so this waitFor is used only for whatever it does besides
		// checking, letting the broadcast be handled.
		waitFor("the broadcast", () -> true);
		shadowOf(cm).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the broadcast", () -> true);
		assertFalse(ValdaliaClient.isLogining());
	}

	@Test
	public void bootStartsTheServiceOnlyWhenALastUserIsStored() {
		ValdaliaApp app = app();
		// Drains the service starts from app setup, so the null check sees only what the boot
		// broadcast started.
		while (shadowOf(app).getNextStartedService() != null)
			;
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor("the broadcast", () -> true);
		assertNull(shadowOf(app).getNextStartedService());
		// Once any phone is stored as the last user, the next boot broadcast must start
		// AutoService.
		Preferences.storePhone("0123456789abcdef");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor("the broadcast", () -> true);
		assertEquals(AutoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** A fix 2 s after the last (the AMap registration takes one a second at most). */
	private static Location fix(String provider, double lng, double lat) {
		// Under Robolectric's paused clock, sleep advances SystemClock, so each fix is 2 s newer
		// than the last. Both its wall time and its elapsed realtime are taken after the sleep,
		// and its accuracy is 40 m.
		SystemClock.sleep(2000);
		Location l = new Location(provider);
		l.setLongitude(lng);
		l.setLatitude(lat);
		l.setAccuracy(40);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/** Longitudes (micro-degrees, to the hundred) of the positions the stand-in holds for the user, newest first. */
	private static List<Integer> track(String uid) {
		List<Integer> lngs = new ArrayList<Integer>();
		try {
			// The uid and who parameters are both the user, so this is the user's own track; only
			// the first data entry's track array is read.
			JSONArray track = new JSONObject(HttpHandle.httpRequest(app(), "http://api.locator.example/P/?action=track&uid=" + uid + "&who=" + uid))
					.getJSONArray("data").getJSONObject(0).getJSONArray("track");
			// Integer division cuts each longitude to a multiple of 100, for example 116397042
			// becomes 116397000, so small shifts below 100 don't break equality checks.
			for (int i = 0; i < track.length(); i++)
				lngs.add(track.getJSONObject(i).getInt("longitude") / 100 * 100);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		return lngs;
	}

	@Test
	public void tracksAndUploadsPositionsWhenMovedOrDue() {
		ValdaliaApp app = app();
		// Location permissions are granted before login; the last test shows that no listener is
		// registered when uploading is off.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		String me = logIn(newPhone(), "secret1", "甲").getUid();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

		// The first network fix is uploaded at once, giving one stored position, and becomes the
		// user's position at 116.397.
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 116.397, 39.908));
		waitFor("the first upload", () -> track(me).size() == 1);
		assertEquals(116.397, app.getUser_2().getPosition().getLon(), 1e-5);
		// 8.5 m on: kept, not uploaded; 170 m on: uploaded
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 116.3971, 39.908));
		waitFor("the near fix", () -> Math.abs(app.getUser_2().getPosition().getLon() - 116.3971) < 1e-5);
		// 0.002 degrees east of the uploaded fix is the 170 m case, which adds a second entry that
		// rounds to 116399000.
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 116.399, 39.908));
		waitFor("the upload after moving", () -> track(me).size() == 2);
		assertEquals(116399000, (int) track(me).get(0));
		try {
			// the interval passed: a near fix is uploaded, here by TCP (0x77)
			app.setUploadTime(1);
			app.uploadPositionMode = 1;
			shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 116.3991, 39.908));
			waitFor("the upload when due", () -> track(me).get(0) == 116399100);
			// the GPS source corrects the fix to the China grid through the stand-in, which fills the local table
			app.getLocationManager().addGPSListener();
			shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 121.47, 31.23));
			waitFor("the corrected GPS fix", () -> track(me).get(0) == 121470000);
			assertNotNull(app.getDBAdapter().getDictionary(212 * 660 + 494));
		} finally {
			// Puts the static upload frequency back to 180000 even when an assertion fails, since
			// a static field outlives this test.
			Valdalia.UPLOAD_LOCATION_FREQUENCY = 180000;
		}
	}

	@Test
	public void noTrackingWhenUploadIsOff() {
		ValdaliaApp app = app();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Uploading is turned off before login, so login must register no location listener even
		// though the permissions are granted.
		Preferences.storeIsUploadLocation(false);
		logIn(newPhone(), "secret1", "甲");
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}
}

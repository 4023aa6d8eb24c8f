/*
 * Drives the settings pages, About, GPS device adding, the app list and the ad pages through
 * Robolectric while the client exchanges packets with a server that TestSupport's server() can
 * seed with users. Each test logs in a fresh phone number, builds the activity under test from an
 * Intent or from the Intent a list click started, then checks views, dialogs, toasts and packets
 * seen by a second account. Server replies arrive asynchronously, so results are polled with
 * waitFor instead of being read right after a click. The helpers at the end pick an icon, edit a
 * field through InputActivity and fetch the last started Intent.
 */
package com.valdalia.client;

import static com.valdalia.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.jallatix.android.JallaTixActivity;
import com.jallatix.android.JallaTixAdBanner;
import com.valdalia.client.activity.AboutActivity;
import com.valdalia.client.activity.AddDeviceActivity;
import com.valdalia.client.activity.AppListActivity;
import com.valdalia.client.activity.DeviceaWebActivity;
import com.valdalia.client.activity.FindFriendActivity;
import com.valdalia.client.activity.GetCodeActivity;
import com.valdalia.client.activity.InputActivity;
import com.valdalia.client.activity.MainTabActivity2;
import com.valdalia.client.activity.R;
import com.valdalia.client.activity.SettingActivity;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.net.HttpHandle;
import com.valdalia.client.packets.in.GetStrangerInfoReplyPacket;
import com.valdalia.client.packets.out.GetStrangerInfoPacket;
import com.valdalia.client.packets.out.OpenPacket;
import com.valdalia.client.util.Preferences;

/** The settings screen by flag, About, GPS devices, the app list and the ad landing page, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The back key raises a save dialog; confirming starts the commit, which finishes the activity
	 * only after the server replies, so isFinishing is still false right after the click. A second
	 * account then asks for the master uid's stranger info and waits for command 22, proving that
	 * nick, mood and an uploaded icon path reached the server.
	 */
	@Test
	public void mySetupSavesNickFeelingAndIconThroughTheServer() throws Exception {
		String phone = newPhone();
		logIn(phone, "secret1", "甲");
		ValdaliaApp app = app();
		SettingActivity s = setting(SettingActivity.SETTING_MY_SETTUP);
		assertEquals(phone, ((TextView) s.findViewById(R.id.setup_phone)).getText().toString());
		// The bind-phone row must start GetCodeActivity.
		s.findViewById(R.id.setup_bindphone).performClick();
		assertEquals(GetCodeActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		input(s, R.id.setup_mynick, "新名字");
		input(s, R.id.setup_feeling, "好心情");
		assertEquals("好心情", ((TextView) s.findViewById(R.id.setup_feeling)).getText().toString());

		pickIcon(s);

		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(s.isFinishing());
		waitFor("the 0x0b reply", s::isFinishing);
		assertEquals(s.getString(R.string.editsuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("新名字", app.getUser_2().getNickName());
		try (Peer peer = new Peer(newPhone(), "secret2", "乙")) {
			peer.send(new GetStrangerInfoPacket(app.getMasterUid()));
			GetStrangerInfoReplyPacket me = (GetStrangerInfoReplyPacket) peer.expect(p -> p.getCommand() == 22);
			assertEquals("新名字", me.getNick());
			assertEquals("好心情", me.getMood());
			assertTrue(me.getIcon(), me.getIcon().contains("/upload/"));
		}
	}

	/**
	 * Pointing http.proxyPort at port 1 makes the icon upload fail; the commit must then end with
	 * the failure toast and a closed progress dialog while the activity stays open. The finally
	 * block puts the old port back so later tests reach the server again.
	 */
	@Test
	public void aFailedIconUploadEndsTheCommitAtOnce() throws Exception {
		logIn(newPhone(), "secret1", "甲");
		SettingActivity s = setting(SettingActivity.SETTING_MY_SETTUP);
		pickIcon(s);
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1"); // nothing listens there: the upload fails
		try {
			// updateMyEdit is called directly with null instead of going through the back-key
			// dialog.
			s.updateMyEdit(null);
			waitFor("the failure toast", () -> s.getString(R.string.editfailure).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		waitFor("the progress dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(s.isFinishing());
	}

	/**
	 * The peer becomes a friend first, then sends an OpenPacket of type 6 to the master uid while
	 * a settings page is in front. The client shows a dialog, and confirming it must send command
	 * 36 back and set the friend's share value to 1.
	 */
	@Test
	public void answersAFriendsRequestToSeeMyPosition() throws Exception {
		logIn(newPhone(), "secret1", "甲");
		ValdaliaApp app = app();
		try (Peer peer = new Peer(newPhone(), "secret2", "乙")) {
			app.addFriend((byte) 21, peer.uid);
			waitFor("the friend", () -> app.getFriendDataItem(peer.uid) != null);
			setting(SettingActivity.SETTING_HELP);
			peer.send(new OpenPacket((byte) 6, app.getMasterUid()));
			waitFor("the request dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			peer.expect(p -> p.getCommand() == 36);
			assertEquals(1, app.getFriendDataItem(peer.uid).getShare());
		}
	}

	/**
	 * Row 0 of the More tab opens the help page, which must show one expandable group per entry of
	 * the helptitle array.
	 */
	@Test
	public void helpIsWhatTheMoreTabOpens() throws Exception {
		MainTabActivity2 main = mainScreen();
		((ListView) main.findViewById(R.id.tabmore_list)).performItemClick(null, 0, 0);
		SettingActivity help = Robolectric.buildActivity(SettingActivity.class, next(main)).setup().get();
		ExpandableListView list = (ExpandableListView) help.findViewById(R.id.help_list);
		assertEquals(help.getResources().getStringArray(R.array.helptitle).length, list.getExpandableListAdapter().getGroupCount());
	}

	/**
	 * An empty suggestion only toasts suggestionisblank; a filled one finishes the page once the
	 * server answers, with the commitsuccess toast.
	 */
	@Test
	public void suggestionIsSentAndBlankOnesAreNot() throws Exception {
		logIn(newPhone(), "secret1", "甲");
		SettingActivity s = setting(SettingActivity.SETTING_SUGGESTION);
		s.findViewById(R.id.suggestion__save).performClick();
		assertEquals(s.getString(R.string.suggestionisblank), ShadowToast.getTextOfLatestToast());
		((EditText) s.findViewById(R.id.suggestion_content)).setText("多加些功能");
		s.findViewById(R.id.suggestion__save).performClick();
		waitFor("the 21 reply", s::isFinishing);
		assertEquals(s.getString(R.string.commitsuccess), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opening the version-check page stores a check time in Preferences once the answer arrives;
	 * zero means no answer yet.
	 */
	@Test
	public void checkVersionAsksTheServer() throws Exception {
		logIn(newPhone(), "secret1", "甲");
		setting(SettingActivity.SETTING_CHECK_NEW_VERSION);
		waitFor("the version answer", () -> Preferences.getLatesVersionCheckTime() > 0);
	}

	@Test
	public void aboutShowsVersionAndLink() throws Exception {
		MainTabActivity2 main = mainScreen();
		((ListView) main.findViewById(R.id.tabmore_list)).performItemClick(null, 3, 3);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(main)).setup().get();
		for (Activity a : new Activity[] { about, setting(SettingActivity.SETTING_ABOUT_US) }) {
			assertTrue(((TextView) a.findViewById(R.id.about_version)).getText().toString().endsWith(Valdalia.VERSION));
			Spanned text = (Spanned) ((TextView) a.findViewById(R.id.aboutme_copryright1)).getText();
			URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
			assertEquals(a.getString(R.string.httpurl), link.getURL());
			assertEquals(link.getURL(), text.subSequence(text.getSpanStart(link), text.length()).toString());
		}
	}

	/**
	 * addUser registers a device account on the server. Row 3 of find-friend leads to
	 * AddDeviceActivity, whose vendor button opens DeviceaWebActivity with the master uid as the
	 * URL fragment.
	 */
	@Test
	public void addsAGpsDeviceFromTheVendorPage() throws Exception {
		logIn(newPhone(), "secret1", "甲");
		ValdaliaApp app = app();
		String device = server().addUser(newPhone(), "pw1234", "定位手表");
		FindFriendActivity find = Robolectric.buildActivity(FindFriendActivity.class).setup().get();
		((ListView) find.findViewById(R.id.findfriend_list)).performItemClick(null, 3, 3);
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, next(find)).setup().get();
		add.findViewById(R.id.add_gps_xinxiangsui).performClick();
		DeviceaWebActivity web = Robolectric.buildActivity(DeviceaWebActivity.class, next(add)).setup().get();
		WebView view = (WebView) web.findViewById(R.id.devicea_webview);
		String page = shadowOf(view).getLastLoadedUrl();
		assertTrue(page, page.endsWith("#" + app.getMasterUid()));

		// The down button opens a second web page that lists devices through displayDevices.php.
		web.findViewById(R.id.devicea_web_down).performClick();
		DeviceaWebActivity list = Robolectric.buildActivity(DeviceaWebActivity.class, next(web)).setup().get();
		assertTrue(shadowOf((WebView) list.findViewById(R.id.devicea_webview)).getLastLoadedUrl().contains("displayDevices.php"));

		// A JavaScript confirm must appear as a native AlertDialog titled tip with an ok button.
		shadowOf(view).getWebChromeClient().onJsConfirm(view, page, "确定?", new JsResult(null));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(web.getString(R.string.tip), shadowOf(confirm).getTitle().toString());
		assertEquals(web.getString(R.string.ok), confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		// The page is fetched with HttpHandle, and the first href carrying uid=<device> is taken;
		// &amp; is turned back into & so the link can be loaded. shouldOverrideUrlLoading returns
		// false so the WebView loads it, and after onPageStarted for that link the device must
		// appear as a friend and the page must finish.
		Matcher m = Pattern.compile("href=\"([^\"]*uid=" + device + "[^\"]*)\"").matcher(HttpHandle.httpRequest(app, page));
		assertTrue(m.find());
		String link = m.group(1).replace("&amp;", "&");
		WebViewClient client = shadowOf(view).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(view, link));
		client.onPageStarted(view, link, null);
		waitFor("the device as a friend", () -> app.getFriendDataItem(device) != null);
		assertTrue(web.isFinishing());
	}

	@Test
	public void appListShowsIconsAndDownloadsTheApp() throws Exception {
		MainTabActivity2 main = mainScreen();
		waitFor("the start's version check", () -> Preferences.getLatesVersionCheckTime() > 0);
		ListView settings = (ListView) main.findViewById(R.id.tabset_list);
		// Unlike the other tests, this click passes a real row view from the adapter; row 3 of the
		// settings list opens AppListActivity.
		settings.performItemClick(settings.getAdapter().getView(3, null, settings), 3, 3);
		AppListActivity apps = Robolectric.buildActivity(AppListActivity.class, next(main)).setup().get();
		ListView list = (ListView) apps.findViewById(R.id.app_list);
		// Icons load asynchronously, and each row map's "img" value becomes a Drawable once
		// loaded.
		waitFor("the icons", () -> list.getAdapter() != null
				&& ((Map<?, ?>) list.getAdapter().getItem(0)).get("img") instanceof Drawable);
		View row = list.getAdapter().getView(0, null, list);
		String apk = ((TextView) row.findViewById(R.id.app_link)).getText().toString();
		// Clicking the row and confirming downloads the APK and starts an installer Intent with
		// the package-archive MIME type.
		row.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The one-element array lets the lambda keep the Intent it polled, since lambdas may only
		// capture effectively final locals.
		Intent[] install = new Intent[1];
		waitFor("the installer", () -> (install[0] = shadowOf(apps).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The downloaded file holds "client " plus the link text after "client-" (7 characters),
		// e.g. a link ending client-1.2.apk yields "client 1.2.apk".
		assertEquals("client " + apk.substring(apk.lastIndexOf("client-") + 7),
				new String(Files.readAllBytes(new File(install[0].getData().getPath()).toPath()), "UTF-8"));
	}

	@Test
	public void adBannerLandingPageAndVideoAd() throws Exception {
		// The banner is the first child of R.id.banner and must have a nonzero height. Clicking it
		// starts JallaTixActivity, whose WebView loads the "lpg" extra.
		MainTabActivity2 main = mainScreen();
		View banner = ((ViewGroup) main.findViewById(R.id.banner)).getChildAt(0);
		assertTrue(banner instanceof JallaTixAdBanner && banner.getHeight() > 0);
		banner.performClick();
		Intent ad = next(main);
		assertEquals(JallaTixActivity.class.getName(), ad.getComponent().getClassName());
		JallaTixActivity page = Robolectric.buildActivity(JallaTixActivity.class, ad).setup().get();
		assertEquals(ad.getStringExtra("lpg"), shadowOf((WebView) content(page).getChildAt(0)).getLastLoadedUrl());
		Menu menu = new RoboMenu(page);
		page.onCreateOptionsMenu(menu);
		// The options menu has three items with icons, and selecting item 2 finishes the page.
		assertEquals(3, menu.size());
		for (int i = 0; i < 3; i++)
			assertNotNull(menu.getItem(i).getIcon());
		page.onOptionsItemSelected(menu.getItem(2));
		assertTrue(page.isFinishing());

		// The type "vad" builds a video layout: a VideoView first, then a countdown TextView.
		ActivityController<JallaTixActivity> vad = Robolectric.buildActivity(JallaTixActivity.class, new Intent().putExtra("type", "vad")
				.putExtra("lpg", "http://service.example/ad/clip.mp4").putExtra("pid", "p1").putExtra("adid", "a1")
				.putExtra("adgroupid", "g1").putExtra("token", "t1")).setup();
		ViewGroup root = (ViewGroup) content(vad.get()).getChildAt(0);
		VideoView video = (VideoView) root.getChildAt(0);
		TextView countdown = (TextView) root.getChildAt(1);
		ShadowVideoView player = shadowOf(video);
		assertEquals("http://service.example/ad/clip.mp4", player.getVideoPath());
		// A duration of 30000 ms and a seek to 12000 ms leave 18 seconds on the countdown. On
		// completion, the log line under JallaTixTrackModule must start with "2009 " and carry
		// ct=12 and wt=30, the seek position and duration in whole seconds, plus the ad id.
		player.setDuration(30000);
		video.seekTo(12000);
		waitFor("the countdown", () -> "18 秒".equals(countdown.getText().toString()));
		player.getOnCompletionListener().onCompletion(null);
		String report = ShadowLog.getLogsForTag("JallaTixTrackModule").get(0).msg;
		assertTrue(report, report.startsWith("2009 ") && report.contains("ct=12") && report.contains("wt=30") && report.contains("AdID=a1"));
		vad.destroy();
	}

	private static ViewGroup content(Activity a) {
		// The activity's content root, whose first child is the view a page builds in code.
		return (ViewGroup) a.findViewById(android.R.id.content);
	}

	private static MainTabActivity2 mainScreen() {
		// Callers rely on the login done here as well as on the built main screen.
		logIn(newPhone(), "secret1", "甲");
		MainTabActivity2 main = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		// the screen's reminder list request answers through a static handler: let it land in this test
		waitFor("the reminder list", () -> app().getCacheManager().cache(ValdaliaProtocol.HTTP_REMIND_GET_REMIND_LIST) != null);
		return main;
	}

	private static SettingActivity setting(int flag) {
		// The "flag" extra chooses which page SettingActivity shows.
		return Robolectric.buildActivity(SettingActivity.class, new Intent().putExtra("flag", flag)).setup().get();
	}

	/** The last activity a screen started. */
	private static Intent next(Activity a) {
		// This drains the queue of started activities and keeps only the last, so a later call
		// sees only new starts; it returns null when nothing was started.
		Intent last = null;
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;)
			last = i;
		return last;
	}

	/** Chooses a picture from the gallery for the setup icon. */
	private static void pickIcon(SettingActivity s) throws Exception {
		// The icon row opens a chooser dialog, and item 1 must launch an ACTION_GET_CONTENT pick.
		s.findViewById(R.id.setup_icon).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// A real 20×20 PNG is written to the cache directory and returned as the pick result
		// through its file Uri.
		File png = new File(s.getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
	}

	/** Edits a setup field through InputActivity and hands its result back. */
	private static void input(SettingActivity s, int field, String text) {
		// The field click starts InputActivity for a result; its result code and Intent are handed
		// back to the setup page, which must then display the text.
		s.findViewById(field).performClick();
		IntentForResult edit = shadowOf(s).getNextStartedActivityForResult();
		InputActivity in = Robolectric.buildActivity(InputActivity.class, edit.intent).setup().get();
		((EditText) in.findViewById(R.id.input_content)).setText(text);
		in.findViewById(R.id.input_ok).performClick();
		shadowOf(s).receiveResult(edit.intent, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
		assertEquals(text, ((TextView) s.findViewById(field)).getText().toString());
	}
}

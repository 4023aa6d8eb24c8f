/*
 * Runs the account screens under Robolectric against the server from TestSupport's server(), which
 * holds registered users and the codes it has sent. Each test builds activities directly, fills
 * their fields with type, clicks their buttons and then checks toasts, dialogs or the activity
 * started next. The next helper waits until a screen asks to start another, consumes that intent
 * and checks its target, so a test can build the following screen from the same intent and keep
 * its extras. Checks made locally in a screen are asserted at once, while answers from the server
 * are awaited with labelled waitFor calls.
 */
package com.valdalia.client;

import static com.valdalia.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.valdalia.client.activity.AlterPasswordActivity;
import com.valdalia.client.activity.ApproveActivity;
import com.valdalia.client.activity.AutoService;
import com.valdalia.client.activity.BindPhoneActivity;
import com.valdalia.client.activity.GetCodeActivity;
import com.valdalia.client.activity.GoBackPasswordActivity;
import com.valdalia.client.activity.GuideActivity;
import com.valdalia.client.activity.InviteFriendOpenActivity;
import com.valdalia.client.activity.LoginActivity;
import com.valdalia.client.activity.MainTabActivity2;
import com.valdalia.client.activity.R;
import com.valdalia.client.activity.RegisterActivity;
import com.valdalia.client.activity.SetupPasswordActivity;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.packets.out.LoginPacket;
import com.valdalia.client.util.MD5;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.util.WebPort;

/** Start and accounts: launch, log in, register, guide, phone binding, passwords, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * Peeks first so the poll leaves the pending intent in place, then takes it with
	 * getNextStartedActivity; since that consumes it, a second call checks the activity started
	 * after it. The comparison uses the full class name.
	 */
	private static Intent next(Activity a, Class<?> expected) {
		waitFor(expected.getSimpleName(), () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * The cast fails with ClassCastException if the id names a view that is not an EditText.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void launchOpensLoginWithoutUserAndMainScreenWithOne() {
		app();
		// With nobody signed in, the main screen starts the login screen and finishes itself.
		MainTabActivity2 first = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		next(first, LoginActivity.class);
		assertTrue(first.isFinishing());
		logIn(newPhone(), "pw1234", "甲");
		// After logIn, the same screen stays open and starts nothing.
		MainTabActivity2 main = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void logsInWithAccountAndPasswordThenGuide() {
		ValdaliaApp app = app();
		String phone = newPhone();
		// The account exists on the server before the screen is built, so the login below is
		// accepted.
		server().addUser(phone, "pw1234", "乙");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_accounts_et, phone);
		type(login, R.id.login_password_et, "pw1234");
		login.findViewById(R.id.login_login).performClick();
		next(login, GuideActivity.class);
		assertTrue(app.getUser_2().isLogged());
		assertEquals(phone, app.getUser_2().getPhone());
	}

	@Test
	public void loginShowsWrongPasswordAndEmptyField() {
		app();
		String phone = newPhone();
		server().addUser(phone, "pw1234", "丙");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Both fields are empty, so the toast is checked at once; only the server-side checks
		// further down need waitFor.
		login.findViewById(R.id.login_login).performClick();
		assertEquals(login.getString(R.string.acctisnull), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_accounts_et, phone);
		login.findViewById(R.id.login_login).performClick();
		assertEquals(login.getString(R.string.passwordisnull), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_password_et, "wrong1");
		login.findViewById(R.id.login_login).performClick();
		waitFor("wrong password", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A fresh number never added to the server gives the not-registered toast.
		type(login, R.id.login_accounts_et, newPhone());
		type(login, R.id.login_password_et, "pw1234");
		login.findViewById(R.id.login_login).performClick();
		waitFor("not registered", () -> "该账号未注册".equals(ShadowToast.getTextOfLatestToast()));
		// None of the four failed attempts started another screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registersActivatesAndLogsInToTheGuide() {
		ValdaliaApp app = app();
		String phone = newPhone();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The privacy link opens a dialog whose message is the last entry of the helpchild array.
		reg.findViewById(R.id.register_privacy).performClick();
		String[] help = reg.getResources().getStringArray(R.array.helpchild);
		assertEquals(help[help.length - 1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		type(reg, R.id.register_phone, phone);
		CheckBox agree = reg.findViewById(R.id.register_agreecheck);
		// With the agreement unchecked the register button only shows a toast, checked at once.
		agree.setChecked(false);
		reg.findViewById(R.id.register_regbtn).performClick();
		assertEquals(reg.getString(R.string.notagreepprivacy), ShadowToast.getTextOfLatestToast());
		agree.setChecked(true);
		reg.findViewById(R.id.register_regbtn).performClick();
		waitFor("confirm dialog", () -> reg.getString(R.string.phoneConfirm).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The intent the register screen started is passed to the builder, so ApproveActivity sees
		// the same extras.
		ApproveActivity approve = Robolectric.buildActivity(ApproveActivity.class, next(reg, ApproveActivity.class)).setup().get();
		// The nickname and password contain a space and an ampersand; the later assertion expects
		// the nickname back unchanged after the server round trip.
		type(approve, R.id.approve_nikename, "新 人&");
		type(approve, R.id.approve_password, "p&w 12");
		approve.findViewById(R.id.approve_commitbutton).performClick();
		next(approve, GuideActivity.class);
		assertTrue(app.getUser_2().isLogged());
		assertEquals("新 人&", app.getUser_2().getNickName());
		assertEquals(phone, app.getUser_2().getPhone());
	}

	@Test
	public void approveChecksItsFieldsAndCodeAndIgnoresLoginsItDidNotStart() {
		app();
		// The code extra is set to a value the server does not accept, which the last check of
		// this test relies on.
		ApproveActivity approve = Robolectric.buildActivity(ApproveActivity.class, new Intent().putExtra("code", "bad")).setup().get();
		approve.findViewById(R.id.approve_commitbutton).performClick();
		assertEquals(approve.getString(R.string.nickisnull), ShadowToast.getTextOfLatestToast());
		type(approve, R.id.approve_nikename, "癸");
		// A three-character password is refused with the passwordless4big10 toast before anything
		// is sent.
		type(approve, R.id.approve_password, "abc");
		approve.findViewById(R.id.approve_commitbutton).performClick();
		assertEquals(approve.getString(R.string.passwordless4big10), ShadowToast.getTextOfLatestToast());
		type(approve, R.id.approve_password, "pw1234");
		approve.findViewById(R.id.approve_commitbutton).performClick();
		// With both fields valid, the request reaches the server, which rejects the code.
		waitFor("wrong code", () -> "验证码错误，请重试".equals(ShadowToast.getTextOfLatestToast()));
		// A login the approve screen did not start must not move it on or close it.
		logIn(newPhone(), "pw1234", "癸");
		assertNull(shadowOf(approve).getNextStartedActivity());
		assertFalse(approve.isFinishing());
	}

	/** The phone book the guide reads: one number. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so the test can set it and the instance Robolectric creates can read it; it must
		 * be set before the provider is queried.
		 */
		static String number;

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

		/**
		 * Projection, selection and sort order are ignored, so every query returns exactly one row
		 * with this number and a fixed name.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { Phone.NUMBER, Phone.DISPLAY_NAME });
			c.addRow(new Object[] { number, "友" });
			return c;
		}
	}

	/** The last guide page's button. */
	private static void startUse(GuideActivity guide) {
		// Page index 4 is the fifth and last page; the test below asserts the adapter holds five.
		ViewPager pager = guide.findViewById(R.id.guidePages);
		pager.setCurrentItem(4);
		// Idling the main looper lets the pager create the newly selected page before its views
		// are searched.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> found = new ArrayList<View>();
		// found.get(0) throws IndexOutOfBoundsException if no view with that text exists in the
		// pager.
		pager.findViewsWithText(found, "开始使用", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** The invite list's footer button. */
	private static void skip(InviteFriendOpenActivity invite) {
		// The last adapter position is the footer; getView with a null convertView inflates it
		// fresh, and its first child is the button that is clicked.
		ListView list = invite.findViewById(R.id.guide_friend_list);
		((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0).performClick();
	}

	@Test
	public void guideShowsItsPagesUploadsContactsAndLeadsOn() {
		ValdaliaApp app = app();
		String friend = newPhone();
		server().addUser(friend, "pw1234", "友");
		// The stored number carries a country prefix and a dash, yet the wait below looks the
		// friend up by the MD5 of the bare number, so the upload is expected to match it without
		// them.
		Contacts.number = "+86-" + friend;
		// Registering under the contacts authority sends the guide's contact queries to Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		logIn(newPhone(), "pw1234", "丁");
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertEquals(5, ((ViewPager) guide.findViewById(R.id.guidePages)).getAdapter().getCount());
		waitFor("the contact as friend", () -> app.getFriendDataItem(MD5.md5(friend, true)) != null);
		startUse(guide);
		// The guide leads to two invite screens in a row; skipping both ends on the main screen.
		InviteFriendOpenActivity invite = Robolectric.buildActivity(InviteFriendOpenActivity.class, next(guide, InviteFriendOpenActivity.class)).setup().get();
		skip(invite);
		invite = Robolectric.buildActivity(InviteFriendOpenActivity.class, next(invite, InviteFriendOpenActivity.class)).setup().get();
		skip(invite);
		next(invite, MainTabActivity2.class);
	}

	@Test
	public void forgottenPasswordFromLoginAndFromChangePassword() {
		app();
		String phone = newPhone();
		logIn(phone, "pw1234", "己");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The forgot-password link opens GoBackPasswordActivity.
		login.findViewById(R.id.login_getpassword).performClick();
		GoBackPasswordActivity back = Robolectric.buildActivity(GoBackPasswordActivity.class, next(login, GoBackPasswordActivity.class)).setup().get();
		type(back, R.id.backpass_accountsview, phone);
		back.findViewById(R.id.backpass_send).performClick();
		// Server answers on this screen appear as dialog messages, not toasts.
		waitFor("sent", () -> "密码已发送到您的手机，请查收".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		type(back, R.id.backpass_accountsview, newPhone());
		back.findViewById(R.id.backpass_send).performClick();
		waitFor("unknown", () -> "该账号未注册".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

		// The change-password screen reaches the same forgot-password screen through its own link.
		AlterPasswordActivity alter = Robolectric.buildActivity(AlterPasswordActivity.class).setup().get();
		alter.findViewById(R.id.alter_getpassword).performClick();
		next(alter, GoBackPasswordActivity.class);
	}

	@Test
	public void bindsAPhoneFromTheMainScreen() throws Exception {
		ValdaliaApp app = app();
		logIn(newPhone(), "pw1234", "庚");
		MainTabActivity2 main = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		main.findViewById(R.id.setup_bindphone).performClick();
		GetCodeActivity get = Robolectric.buildActivity(GetCodeActivity.class, next(main, GetCodeActivity.class)).setup().get();
		// An empty phone field is refused locally, so the toast is checked at once.
		get.findViewById(R.id.getcode_button).performClick();
		assertEquals(get.getString(R.string.phoneisnull), ShadowToast.getTextOfLatestToast());
		String phone = newPhone();
		type(get, R.id.getcode_ET, phone);
		get.findViewById(R.id.getcode_button).performClick();
		BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class, next(get, BindPhoneActivity.class)).setup().get();
		// While its countdown runs, the back button starts nothing.
		bind.findViewById(R.id.bindphone_backbutton).performClick();
		assertNull(shadowOf(bind).getNextStartedActivity());
		type(bind, R.id.bindphone_ET, "000000");
		bind.findViewById(R.id.bindphone_button).performClick();
		// A wrong code is asserted without waiting, so it is rejected before any server reply.
		assertEquals("验证码错误！", ShadowToast.getTextOfLatestToast());
		// The right code is read from the server's record of codes sent to this number.
		type(bind, R.id.bindphone_ET, server().codesSentTo(phone).get(0));
		String port = System.getProperty("http.proxyPort");
		// The setting is restored in the finally block so every later request goes through the
		// earlier port again.
		System.setProperty("http.proxyPort", "1"); // nothing listens there: no answer
		try {
			bind.findViewById(R.id.bindphone_button).performClick();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// With no answer the screen stays open; the second click, with the port restored, succeeds
		// and finishes it.
		assertFalse(bind.isFinishing());
		bind.findViewById(R.id.bindphone_button).performClick();
		assertTrue(bind.isFinishing());
		assertEquals(phone, app.getUser_2().getPhone());
		assertTrue(app.getUser_2().isVerifyStatus());

		// Opening the screen with a phone extra starts the back button's countdown.
		BindPhoneActivity again = Robolectric.buildActivity(BindPhoneActivity.class, new Intent().putExtra("phone", phone)).setup().get();
		Button backButton = again.findViewById(R.id.bindphone_backbutton);
		waitFor("the first tick", () -> backButton.getText().toString().equals("返回(58)"));
		// getDeclaredField throws NoSuchFieldException if the activity has no field named timing.
		Field timing = BindPhoneActivity.class.getDeclaredField("timing");
		timing.setAccessible(true);
		timing.setInt(again, 1); // the 59 s countdown, shortened
		waitFor("the countdown", () -> backButton.getText().toString().equals("返回(0)"));
		// The click is repeated inside the poll until the screen finishes, since it only takes
		// effect once the countdown has reached zero.
		waitFor("back", () -> {
			backButton.performClick();
			return again.isFinishing();
		});
		// Back from the binding screen returns to GetCodeActivity.
		next(again, GetCodeActivity.class);
	}

	/** The platform's list of running services, which Robolectric leaves empty: the AutoService runServices made is running. */
	private static void clickRow(ListView list, int position) {
		// Draws a fresh row for the position with getView and reports it to the list's item click
		// listener, passing the position as both position and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void setsAPasswordAfterAQQLoginThenChangesIt() throws Exception {
		ValdaliaApp app = app();
		// Prefixing a new phone number gives an open id no other test uses.
		String openid = "qq" + newPhone();
		Preferences.storeAccounts(openid);
		// The password is the data field of the server's answer to a bind request for this open
		// id.
		Preferences.storepassword(WebPort.getObject(WebPort.getRegUrl() + "&action=bind&from=2&uid=" + openid).getString("data"));
		Preferences.storeLoginFashion(4);
		// The preferences are stored before the service starts and login runs, which is the order
		// this path needs.
		app.startAutoService();
		runServices();
		app.login();
		waitFor("QQ login", () -> app.getUser_2() != null && app.getUser_2().isLogged());
		MainTabActivity2 main = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		ListView settings = main.findViewById(R.id.tabset_list);
		// Row 2 opens SetupPasswordActivity here, and the same row opens AlterPasswordActivity
		// once a password is set.
		clickRow(settings, 2);
		SetupPasswordActivity setup = Robolectric.buildActivity(SetupPasswordActivity.class, next(main, SetupPasswordActivity.class)).setup().get();
		// Three characters are refused, as are eleven further down, while six are accepted.
		type(setup, R.id.setpass_password_et, "abc");
		setup.findViewById(R.id.setpass_save).performClick();
		assertEquals(setup.getString(R.string.passwordless4big10), ShadowToast.getTextOfLatestToast());
		type(setup, R.id.setpass_password_et, "pw9876");
		setup.findViewById(R.id.setpass_save).performClick();
		assertEquals(setup.getString(R.string.setuppasswordsucceed), ShadowToast.getTextOfLatestToast());
		assertTrue(setup.isFinishing());

		clickRow(settings, 2);
		AlterPasswordActivity alter = Robolectric.buildActivity(AlterPasswordActivity.class, next(main, AlterPasswordActivity.class)).setup().get();
		type(alter, R.id.initiaPassword_ET, "pw0000");
		type(alter, R.id.newPassword_ET, "p&w 54");
		alter.findViewById(R.id.alterpassword_button).performClick();
		// The old password is checked by the server, so the toast is awaited.
		waitFor("wrong old password", () -> alter.getString(R.string.initpasswordwrong).equals(ShadowToast.getTextOfLatestToast()));
		type(alter, R.id.initiaPassword_ET, "pw9876");
		type(alter, R.id.newPassword_ET, "p&w 5432109");
		alter.findViewById(R.id.alterpassword_button).performClick();
		assertEquals(alter.getString(R.string.passwordless4big10), ShadowToast.getTextOfLatestToast());
		type(alter, R.id.newPassword_ET, "p&w 54");
		alter.findViewById(R.id.alterpassword_button).performClick();
		waitFor("changed", alter::isFinishing);
		// The changed password is also stored locally.
		assertEquals("p&w 54", Preferences.getPassword());
	}

	@Test
	public void logsOffLogsInAgainWithTheFriendListAndExitsFromTheMenu() {
		ValdaliaApp app = app();
		// Friends are keyed by the MD5 of their phone, which is the value the later lookups use.
		String phone = newPhone(), friendPhone = newPhone(), friend = MD5.md5(friendPhone, true);
		server().addUser(friendPhone, "pw1234", "友");
		logIn(phone, "pw1234", "辛");
		// Uploading the friend's number as a contact makes them a friend of this user.
		app.uploadContacts(friendPhone, "");
		waitFor("the friend", () -> app.getFriendDataItem(friend) != null);
		MainTabActivity2 main = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		// Waits until the main screen's initial loading is over before logging out.
		waitFor("the map's positions", () -> main.findViewById(R.id.map_progress).getVisibility() != View.VISIBLE);
		main.findViewById(R.id.more_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(main, LoginActivity.class)).setup().get();
		assertTrue(main.isFinishing());
		// Logging out clears the friend data.
		assertNull(app.getFriendDataItem(friend));
		long later = System.currentTimeMillis() + 4000; // the main screen's reminder fetch (3 s) answers while signed out
		waitFor("a while on the login screen", () -> System.currentTimeMillis() > later);
		MainTabActivity2 relaunched = Robolectric.buildActivity(MainTabActivity2.class).setup().get(); // Back, then the launcher
		next(relaunched, LoginActivity.class);
		assertTrue(relaunched.isFinishing());
		// The wait above lets any late reply arrive; it must not have raised the
		// logged-in-elsewhere dialog.
		assertFalse("你的帐号已经在其他设备上登录".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		type(login, R.id.login_accounts_et, phone);
		type(login, R.id.login_password_et, "pw1234");
		login.findViewById(R.id.login_login).performClick();
		next(login, GuideActivity.class);
		// Signing in again reloads the friend list.
		waitFor("the friend list again", () -> app.getFriendDataItem(friend) != null);

		MainTabActivity2 again = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		// Menu item 1 asks for confirmation and then closes the main screen.
		shadowOf(again).clickMenuItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("exit", again::isFinishing);
	}

	@Test
	public void signsOutWhenLoggedInElsewhereOrThePasswordChanged() throws Exception {
		ValdaliaApp app = app();
		String phone = newPhone();
		logIn(phone, "pw1234", "壬");
		MainTabActivity2 main = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		logInElsewhere(phone);
		// The login from the other socket ends this session before the dialog is answered.
		assertFalse(app.getUser_2() != null && app.getUser_2().isLogged());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		next(main, LoginActivity.class);

		logIn(phone, "pw1234", "壬");
		// The main screen is stopped when the other login arrives, so its dialog is only expected
		// after it resumes.
		ActivityController<MainTabActivity2> stopped = Robolectric.buildActivity(MainTabActivity2.class).setup().pause().stop();
		logInElsewhere(phone);
		// Counting shown dialogs lets the test check that resuming adds exactly one.
		int shown = ShadowDialog.getShownDialogs().size();
		stopped.restart().resume(); // the user comes back to the screen
		assertFalse(stopped.get().isFinishing());
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertEquals("你的帐号已经在其他设备上登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		next(stopped.get(), LoginActivity.class);

		logIn(phone, "pw1234", "壬");
		MainTabActivity2 again = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		// Changes the password through the web interface; status 1 is the value the test expects
		// for success.
		assertEquals(1, WebPort.getStatus(WebPort.getRegUrl() + "&action=pwd&pwd=pw1234&newpwd=pw4321&userid=" + app.getMasterUid()));
		// Logging in again with the old saved password brings up the password-changed dialog.
		app.login();
		waitFor("the password dialog", () -> "当前帐号的密码已被更改，请重新登陆。".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(app.getUser_2() != null && app.getUser_2().isLogged());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		next(again, LoginActivity.class);
	}

	/** Logs in as this user from another device and waits for the main screen's dialog. */
	private static void logInElsewhere(String phone) throws Exception {
		// A raw TCP connection to the server acts as the second device.
		try (Socket other = new Socket("127.0.0.1", server().getTcpPort())) {
			// The packet is written into a 512-byte little-endian buffer, and only the bytes up to
			// its position are sent; a packet larger than the buffer would throw
			// BufferOverflowException.
			ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
			new LoginPacket("000000000000000", (byte) 1, phone, "pw1234", (byte) 1).fill(b);
			other.getOutputStream().write(b.array(), 0, b.position());
			// Waiting inside the try keeps the second connection open until the dialog is showing.
			waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& "你的帐号已经在其他设备上登录".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		}
	}
}

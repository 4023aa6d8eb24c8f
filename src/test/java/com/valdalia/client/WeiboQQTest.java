/*
 * Drives the Sina Weibo and QQ screens against StandInServer. The server's OAuth authorize pages
 * answer with a redirect whose fragment carries the token. signInOnPage hands that redirect to the
 * WebView client, while account() parses it directly and can bind the result to an app account.
 * next() waits for an activity start and checks the class it targets, and row() lays out a friend
 * list to find a row by name. The tests cover sign-in from LoginActivity, friend lists, posting
 * with and without a position, and expired tokens sending the user back to sign-in.
 */
package com.valdalia.client;

import static com.valdalia.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.tauth.TAuthView;
import com.valdalia.client.activity.GuideActivity;
import com.valdalia.client.activity.LoginActivity;
import com.valdalia.client.activity.QQFriendActivity;
import com.valdalia.client.activity.R;
import com.valdalia.client.activity.SendQQWeiboActivity;
import com.valdalia.client.activity.SendSinaWeiboActivity;
import com.valdalia.client.activity.SinaWeiboFriendActivity;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.activity.WeiboActivity;
import com.valdalia.client.beans.Position;
import com.valdalia.client.net.HttpHandle;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.util.WebPort;

/** Sina Weibo and QQ: sign-in and bind, friend lists, sharing, expired tokens. */
@RunWith(RobolectricTestRunner.class)
public class WeiboQQTest {
	private static Intent next(Activity a, Class<?> expected) {
		// peek waits without consuming, so the get below takes the same intent; the class check
		// fails on any other activity.
		waitFor(expected.getSimpleName(), () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/** LoginActivity's Sina or QQ button: the WeiboActivity it starts (the login screen finishes, and the platform ends it). */
	private static WeiboActivity fromLogin(int button) {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		login.get().findViewById(button).performClick();
		Intent i = next(login.get(), WeiboActivity.class);
		assertTrue(login.get().isFinishing());
		// The login screen is taken through pause, stop and destroy here before the WeiboActivity
		// is built from the recorded intent.
		login.pause().stop().destroy();
		return Robolectric.buildActivity(WeiboActivity.class, i).setup().get();
	}

	/** Where the stand-in's authorize page sends the browser. */
	private static String redirect(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// With redirects off, the Location header is returned instead of followed; getHeaderField
		// sends the request.
		c.setInstanceFollowRedirects(false);
		return c.getHeaderField("Location");
	}

	/** The WebView's sign-in: the page the activity loaded answers with a redirect, which the platform hands its client. */
	private static void signInOnPage(WeiboActivity weibo) throws Exception {
		WebView web = (WebView) weibo.findViewById(R.id.webView);
		String callback = redirect(shadowOf(web).getLastLoadedUrl());
		// true means the activity's client took the callback URL itself instead of letting the
		// page load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
	}

	/** An account that signed in on the stand-in's authorize page, bound to an app account as WeiboActivity binds: {id, token}. */
	private static String[] account(boolean sina, String name, boolean bind) throws Exception {
		String page = sina ? "https://api.weibo.com/oauth2/authorize?redirect_uri=http://www.mapapp.example/weibo_callback"
				: "https://graph.qq.com/oauth2.0/authorize?redirect_uri=tencentauth://auth.qq.com";
		// The fragment is reattached as the query of a bare URI so getQueryParameter can read
		// access_token and uid from it.
		Uri answer = Uri.parse("x:/?" + Uri.parse(redirect(page + "&userId=" + name)).getEncodedFragment());
		String token = answer.getQueryParameter("access_token"), id = answer.getQueryParameter("uid");
		if (!sina) {
			String me = HttpHandle.httpRequest(app(), "https://graph.qq.com/oauth2.0/me?access_token=" + token);
			// The QQ me answer wraps its JSON in other text, so only the span from the first { to
			// the last } is parsed.
			id = new JSONObject(me.substring(me.indexOf('{'), me.lastIndexOf('}') + 1)).getString("openid");
		}
		if (bind)
			assertEquals(1, WebPort.getObject(WebPort.getRegUrl() + "&action=bind&uid=" + id + "&icon=http://api.app.example/avatar/" + id
					+ ".png&name=" + name + "&client=1&from=" + (sina ? 1 : 2)).getInt("status"));
		return new String[] { id, token };
	}

	/** The list's row showing that name, once the list has rows. */
	private static View row(Activity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.weibofriend_list);
		// A 4000 px tall layout leaves room for every row these tests look for; rows below it are
		// not created.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++)
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.multiweibofrienditem_name)).getText().toString()))
				return list.getChildAt(i);
		// null until the list has a row with that name, so waitFor keeps polling.
		return null;
	}

	@Test
	public void logsInWithSinaThroughTheOAuthRedirectThenGuide() throws Exception {
		ValdaliaApp app = app();
		WeiboActivity weibo = fromLogin(R.id.login_weibologin);
		signInOnPage(weibo);
		// The Sina path gives logintype 2 and login fashion 2, and the user's nickname is "guest".
		assertEquals(2, next(weibo, GuideActivity.class).getIntExtra("logintype", 0));
		assertEquals(2, Preferences.getLoginFashion());
		assertTrue(app.getUser_2().isLogged());
		assertEquals("guest", app.getUser_2().getNickName());
	}

	@Test
	public void logsInWithQQThroughTAuthViewThenGuide() throws Exception {
		ValdaliaApp app = app();
		WeiboActivity weibo = fromLogin(R.id.login_qqlogin);
		Robolectric.buildActivity(TAuthView.class, next(weibo, TAuthView.class)).setup();
		// The QQ path gives logintype 3 and login fashion 4, and stores the QQ uid as the account.
		assertEquals(3, next(weibo, GuideActivity.class).getIntExtra("logintype", 0));
		assertEquals(4, Preferences.getLoginFashion());
		assertEquals(Preferences.getQQUid(), Preferences.getAccounts());
		assertTrue(app.getUser_2().isLogged());
		assertEquals("guest", app.getUser_2().getNickName());
	}

	@Test
	public void sinaFriendsListsThoseOnTheAppAndAddsOne() throws Exception {
		ValdaliaApp app = app();
		String p = newPhone();
		logIn(p, "pw1234", "甲");
		// Only the friend account is bound to the app, so only its row offers adding.
		String[] me = account(true, "sme" + p, false), friend = account(true, "sfriend" + p, true);
		Preferences.storeSinaWeiboUid(me[0]);
		Preferences.storeSinaWeiboToken(me[1]);
		SinaWeiboFriendActivity list = Robolectric.buildActivity(SinaWeiboFriendActivity.class).setup().get();
		waitFor("the friend's row", () -> row(list, "sfriend" + p) != null);
		View friendRow = row(list, "sfriend" + p);
		// The row's phone field holds the friend's app uid, used to look the new friend up.
		String friendUid = ((TextView) friendRow.findViewById(R.id.multiweibofrienditem_phone)).getText().toString();
		friendRow.findViewById(R.id.multiweibofriend_addfriend).performClick();
		waitFor("the open-to dialog", () -> list.getString(R.string.invitesucceed).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// The friend must arrive with a category other than 1.
		waitFor("the new friend", () -> app.getFriendDataItem(friendUid) != null && app.getFriendDataItem(friendUid).getCategory() != 1);
	}

	@Test
	public void qqFriendsListsThoseOnTheApp() throws Exception {
		String p = newPhone();
		logIn(p, "pw1234", "乙");
		String[] me = account(false, "qme" + p, false);
		account(false, "qfriend" + p, true);
		account(false, "qstranger" + p, false);
		Preferences.storeQQUid(me[0]);
		Preferences.storeQQToken(me[1]);
		QQFriendActivity list = Robolectric.buildActivity(QQFriendActivity.class).setup().get();
		waitFor("the friend's row", () -> row(list, "qfriend" + p) != null);
		// The QQ account that was never bound must not be listed.
		assertNull(row(list, "qstranger" + p));
	}

	@Test
	public void expiredTokensGoBackToSignInWhichReturnsToTheScreen() throws Exception {
		logIn(newPhone(), "pw1234", "丙");
		Preferences.storeSinaWeiboUid("1000000001");
		Preferences.storeSinaWeiboToken("expired");
		Intent again = next(Robolectric.buildActivity(SinaWeiboFriendActivity.class).setup().get(), WeiboActivity.class);
		// The friend list asks for return 1 and, after a new sign-in, is reopened with a fresh
		// token.
		assertEquals(1, again.getIntExtra("return", 0));
		WeiboActivity weibo = Robolectric.buildActivity(WeiboActivity.class, again).setup().get();
		signInOnPage(weibo);
		next(weibo, SinaWeiboFriendActivity.class);
		assertNotEquals("expired", Preferences.getSinaWeiboToken());

		Preferences.storeSinaWeiboToken("expired");
		again = next(Robolectric.buildActivity(SendSinaWeiboActivity.class).setup().get(), WeiboActivity.class);
		// The send screen asks for return 2 instead.
		assertEquals(2, again.getIntExtra("return", 0));

		Preferences.storeQQUid("ABC");
		Preferences.storeQQToken("expired");
		again = next(Robolectric.buildActivity(QQFriendActivity.class).setup().get(), WeiboActivity.class);
		// For QQ the intent carries loginType "qq", and sign-in runs through TAuthView.
		assertEquals("qq", again.getStringExtra("loginType"));
		weibo = Robolectric.buildActivity(WeiboActivity.class, again).setup().get();
		Robolectric.buildActivity(TAuthView.class, next(weibo, TAuthView.class)).setup();
		next(weibo, QQFriendActivity.class);
		assertNotEquals("expired", Preferences.getQQToken());
	}

	@Test
	public void sharesToSinaWithMyPosition() throws Exception {
		ValdaliaApp app = app();
		logIn(newPhone(), "pw1234", "丁");
		String[] me = account(true, "spost" + newPhone(), false);
		Preferences.storeSinaWeiboUid(me[0]);
		Preferences.storeSinaWeiboToken(me[1]);
		app.getUser_2().setPosition(new Position(116.4f, 39.9f, (short) 10, "", 0));
		SendSinaWeiboActivity send = Robolectric.buildActivity(SendSinaWeiboActivity.class).setup().get();
		((EditText) send.findViewById(R.id.faweibo_content)).setText("我在这里");
		send.findViewById(R.id.faweibo_send).performClick();
		waitFor("sent", () -> send.getString(R.string.sendweibosuccess).equals(ShadowToast.getTextOfLatestToast()));
		// Longitude 116.4 and latitude 39.9 appear in the post as " @39.9,116.4", latitude first.
		assertTrue(server().posts().contains("sina:" + me[0] + ": 我在这里 @39.9,116.4"));
		((CheckBox) send.findViewById(R.id.faweibo_CheckBox)).performClick();
		((EditText) send.findViewById(R.id.faweibo_content)).setText("不说在哪");
		send.findViewById(R.id.faweibo_send).performClick();
		waitFor("sent without position", () -> server().posts().contains("sina:" + me[0] + ": 不说在哪"));
	}

	@Test
	public void sharesToQQCuttingOnlyTheTrailingLink() throws Exception {
		app();
		String[] me = account(false, "qpost" + newPhone(), false);
		Preferences.storeQQUid(me[0]);
		Preferences.storeQQToken(me[1]);
		SendQQWeiboActivity send = Robolectric.buildActivity(SendQQWeiboActivity.class).setup().get();
		((EditText) send.findViewById(R.id.faweibo_content)).setText("hello http://www.app.example/sh");
		send.findViewById(R.id.faweibo_send).performClick();
		// Asserted straight after the click with no wait, so the QQ post must finish within the
		// click.
		assertEquals(send.getString(R.string.sendweibosuccess), ShadowToast.getTextOfLatestToast());
		assertTrue(server().posts().contains("qq:" + me[0] + ": 朋友定位 hello  http://www.app.example/"));
	}
}

/*
 * Robolectric tests that drive the client's friend screens against live peer sessions. Each test
 * logs the app user in, opens Peer connections for the other side, performs taps and checks what
 * follows: started intents, dialogs, toasts, cached friend fields and the push packets the peer
 * receives. The helpers share one order: log in, then create peers, then befriend before any
 * friend screen opens. Tests that open the main screen wait for the reminder list before they end,
 * so its late reply stays out of the next test. PhoneBook answers the contacts query that
 * ContactListFriendActivity makes.
 */
package com.valdalia.client;

import static com.valdalia.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.valdalia.client.activity.AddDeviceActivity;
import com.valdalia.client.activity.AddFriendActivity;
import com.valdalia.client.activity.ChatActivity;
import com.valdalia.client.activity.ContactListFriendActivity;
import com.valdalia.client.activity.FindFriendActivity;
import com.valdalia.client.activity.FriendExtendActivity;
import com.valdalia.client.activity.GuideActivity;
import com.valdalia.client.activity.InviteFriendOpenActivity;
import com.valdalia.client.activity.MainTabActivity2;
import com.valdalia.client.activity.MessageCtrlActivity;
import com.valdalia.client.activity.PrintActivity;
import com.valdalia.client.activity.PrintActivity2;
import com.valdalia.client.activity.QQFriendActivity;
import com.valdalia.client.activity.RecemmendActivity;
import com.valdalia.client.activity.SendQQWeiboActivity;
import com.valdalia.client.activity.SendSinaWeiboActivity;
import com.valdalia.client.activity.SinaWeiboFriendActivity;
import com.valdalia.client.activity.R;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.Position;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.in.EventNotifyPacket;
import com.valdalia.client.packets.out.AddFriendPacket;
import com.valdalia.client.packets.out.OpenPacket;
import com.valdalia.client.packets.out.UploadGPSPacket;
import com.valdalia.client.util.FuncUtils;

/** Friend detail, adding and finding friends, contacts, recommendations, invitations and footprints. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/** The app user adds the peer (mode 21) and waits for the friend in the cache. */
	private static FriendDataItem befriend(ValdaliaApp app, Peer peer) {
		// The result is read back from the app's cache, not from a reply packet, so the method
		// waits until the cache holds the uid; the second lookup then returns the item the wait
		// saw.
		app.addFriend((byte) 21, peer.uid);
		waitFor("friend added", () -> app.getFriendDataItem(peer.uid) != null);
		return app.getFriendDataItem(peer.uid);
	}

	/** The alert dialog with this message, once it shows. */
	private static AlertDialog dialog(String message) {
		// Only a showing dialog whose message equals the text ends the wait, so a stale dialog
		// from an earlier step with another message is not taken. String.valueOf turns a null
		// message into "null", so equals never throws.
		waitFor("a dialog saying " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Returns whatever the shadow reports as latest now, which relies on no other dialog
		// opening between the wait and this line.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog d) {
		// The click runs the button's listener; idling the main looper then runs anything it
		// posted, so callers see its effects, such as a finishing activity or a sent packet.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The main screen fetches the reminder list 3 s after it opens (when none is cached); waiting for it keeps that
	 * late reply, which goes to whatever cache manager is current, out of the next test.
	 */
	private static void reminderListFetched(ValdaliaApp app) {
		// Polls the cache slot keyed by HTTP_REMIND_GET_REMIND_LIST until it is non-null.
		waitFor("the reminder list", () -> app.getCacheManager().cache(ValdaliaProtocol.HTTP_REMIND_GET_REMIND_LIST) != null);
	}

	private static EventNotifyPacket push(Peer peer, int cmd) {
		// The matching packet is cast to EventNotifyPacket; a match of another class would throw
		// ClassCastException here.
		return (EventNotifyPacket) peer.expect(p -> p.getCommand() == cmd);
	}

	private static void clickRow(ListView list, int tag) {
		// Rows are maps, and the tag is compared as a string, so tag 4 matches the value "4" only.
		// The first matching row is clicked; if none matches, the test fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (String.valueOf(tag).equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("tag"))) {
				shadowOf(list).performItemClick(i);
				return;
			}
		fail("no row " + tag);
	}

	/**
	 * A depth-first, pre-order search: a view is tested before its children, so a matching group
	 * wins over a matching descendant. It returns null when nothing matches, and callers that
	 * click the result then fail with a NullPointerException.
	 */
	private static View find(View v, Predicate<View> match) {
		if (match.test(v))
			return v;
		// The instanceof test in the loop condition ends the loop at once for leaf views.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), match);
			if (found != null)
				return found;
		}
		return null;
	}

	private static void moveTo(Peer peer, int latE6, int lngE6) throws Exception {
		// Coordinates are millionths of a degree: 39908000 is 39.908. The wait for command 119
		// holds the caller until the upload has been answered.
		UploadGPSPacket gps = new UploadGPSPacket();
		gps.setLatitude(latE6);
		gps.setLongitude(lngE6);
		peer.send(gps);
		peer.expect(p -> p.getCommand() == 119);
	}

	/**
	 * Works through the friend detail rows by tag (0 chat, 2 ask to share, 1 map, 4 footprints, 5
	 * route), then the SMS invite and deletion. The share value goes 2, 3, 2, 3 across the steps.
	 */
	@Test
	public void friendDetail() throws Exception {
		ValdaliaApp app = app();
		logIn(newPhone(), "pw1234", "甲");
		// the friend list the app fetches 1 s after login (then the reminders): a late one would overwrite the share bits set below
		reminderListFetched(app);
		try (Peer peer = new Peer(newPhone(), "pw5678", "乙")) {
			FriendDataItem friend = befriend(app, peer);
			FriendExtendActivity a = Robolectric.buildActivity(FriendExtendActivity.class,
					new Intent().putExtra("friendPhone", peer.uid)).setup().get();
			ListView list = (ListView) a.findViewById(R.id.friendextend_list);

			clickRow(list, 0);
			// getNextStartedActivity consumes the intent, so each later check sees only starts
			// made after it.
			Intent chat = shadowOf(a).getNextStartedActivity();
			assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
			assertEquals(peer.uid, chat.getStringExtra("friendPhone"));

			// ask the friend to share: 6 → push 35 to the peer, who agrees (7) → push 36 here
			clickRow(list, 2);
			push(peer, 35);
			peer.send(new OpenPacket((byte) 7, app.getMasterUid()));
			dialog("乙同意了您的位置公开邀请");
			assertEquals(2, friend.getShare());

			// turn my sharing on: 9 → push 38 to the peer; then off: 10 → push 39
			Gallery onOff = (Gallery) a.findViewById(R.id.friendextend_grallery);
			// Gallery position 1 turns sharing on and position 0 turns it off; each step waits for
			// the saved toast before checking the share value.
			onOff.performItemClick(null, 1, 1);
			waitFor("sharing on", () -> "设置已保存".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(3, friend.getShare());
			push(peer, 38);
			// Without the reset, the second wait would pass at once on the first step's identical
			// toast.
			ShadowToast.reset();
			onOff.performItemClick(null, 0, 0);
			waitFor("sharing off", () -> "设置已保存".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(2, friend.getShare());
			push(peer, 39);

			// the peer asks me (35); I agree (7) → push 36 to the peer
			peer.send(new OpenPacket((byte) 6, app.getMasterUid()));
			ok(dialog("乙请求您对其公开位置"));
			push(peer, 36);
			assertEquals(3, friend.getShare());

			// locate on the map, footprints, route (the peer's position over HTTP)
			clickRow(list, 1);
			Intent map = shadowOf(a).getNextStartedActivity();
			assertEquals(MainTabActivity2.class.getName(), map.getComponent().getClassName());
			assertEquals(peer.uid, map.getStringExtra("uid"));
			clickRow(list, 4);
			Intent print = shadowOf(a).getNextStartedActivity();
			assertEquals(PrintActivity2.class.getName(), print.getComponent().getClassName());
			assertEquals(peer.uid, print.getStringExtra("id"));
			// The route check expects daddr=39.908,116.397, which is 39908000 and 116397000
			// divided by one million. The route therefore uses this uploaded position.
			moveTo(peer, 39908000, 116397000);
			clickRow(list, 5);
			// The route starts only after the position arrives, so the wait uses
			// peekNextStartedActivity, which doesn't consume the intent; the next line takes it.
			waitFor("the route", () -> shadowOf(a).peekNextStartedActivity() != null);
			assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("&daddr=39.908,116.397"));

			// SMS invite to the friend's number; with none known (friends from the friend list carry none), to no number
			View invite = find(a.getWindow().getDecorView(), v -> v instanceof Button && a.getString(R.string.inviteplay).equals(((Button) v).getText()));
			invite.performClick();
			assertEquals("smsto:" + peer.phone, shadowOf(a).getNextStartedActivity().getDataString());
			// Clearing the cached phone changes the next invite, so the button reads the number at
			// click time.
			friend.setPhone(null);
			invite.performClick();
			assertEquals("smsto:", shadowOf(a).getNextStartedActivity().getDataString());

			// delete: 0x10 → category 1, the screen closes
			a.findViewById(R.id.friendextend_deletefriend).performClick();
			ok(dialog(a.getString(R.string.isdeletefriendtip)));
			// Deletion ends with the activity finishing; the category is checked only after that.
			waitFor("the deletion", a::isFinishing);
			assertEquals(1, friend.getCategory());
		}
	}

	@Test
	public void addFriendByNumber() throws Exception {
		ValdaliaApp app = app();
		String me = newPhone(), stranger = newPhone();
		logIn(me, "pw1234", "甲");
		try (Peer peer = new Peer(newPhone(), "pw5678", "乙")) {
			AddFriendActivity a = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
			EditText number = (EditText) a.findViewById(R.id.addfriend_ET);
			View add = a.findViewById(R.id.addfriend_button);

			// registered: added, then the open-to dialog sends 9 → push 38 to the peer
			number.setText(peer.phone);
			add.performClick();
			ok(dialog(a.getString(R.string.dialogmassage_opento)));
			assertNotNull(app.getFriendDataItem(peer.uid));
			assertEquals(app.getMasterUid(), push(peer, 38).getFriendPhone());

			// already a friend: refused with the friend's name
			number.setText(peer.phone);
			add.performClick();
			// The refusal text is the friend's name followed by the friendexist string.
			dialog("乙" + a.getString(R.string.friendexist));

			// own number
			number.setText(me);
			add.performClick();
			// The toast is read right after the click, with no wait.
			assertEquals(a.getString(R.string.ismephone), ShadowToast.getTextOfLatestToast());

			// not registered: SMS invite to the number
			number.setText(stranger);
			add.performClick();
			ok(dialog(a.getString(R.string.noregisterm)));
			assertEquals("smsto:" + stranger, shadowOf(a).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void findFriendsHub() throws Exception {
		ValdaliaApp app = app();
		logIn(newPhone(), "pw1234", "甲");
		MainTabActivity2 main = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
		main.findViewById(R.id.menu_contact).performClick();
		// The add-friend button has no id to look up, so it is matched by the drawable resource it
		// was created from.
		find(main.findViewById(R.id.tab_contact), v -> v instanceof ImageButton
				&& shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId() == R.drawable.addfriend).performClick();
		Intent hub = shadowOf(main).getNextStartedActivity();
		assertEquals(FindFriendActivity.class.getName(), hub.getComponent().getClassName());

		FindFriendActivity a = Robolectric.buildActivity(FindFriendActivity.class, hub).setup().get();
		ListView list = (ListView) a.findViewById(R.id.findfriend_list);
		// List positions 0 to 3. The null entry marks the row that starts an SMS invite; its check
		// joins the data string and sms_body, so it expects "smsto:" with no recipient followed by
		// the invite body.
		Class<?>[] rows = { AddFriendActivity.class, ContactListFriendActivity.class, null, AddDeviceActivity.class };
		for (int i = 0; i < rows.length; i++) {
			shadowOf(list).performItemClick(i);
			Intent next = shadowOf(a).getNextStartedActivity();
			if (rows[i] != null)
				assertEquals(rows[i].getName(), next.getComponent().getClassName());
			else
				assertEquals("smsto:" + a.getString(R.string.invitebody), next.getDataString() + next.getStringExtra("sms_body"));
		}
		// buttons and screens are parallel arrays: each button must start the screen at the same
		// index.
		int[] buttons = { R.id.findfriend_weibo, R.id.findfriend_faweibo, R.id.findfriend_qq, R.id.findfriend_qqweibo };
		Class<?>[] screens = { SinaWeiboFriendActivity.class, SendSinaWeiboActivity.class, QQFriendActivity.class, SendQQWeiboActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		// This test opened the main screen, so it waits out the reminder fetch before ending.
		reminderListFetched(app);
	}

	/** The phone book the app reads through ContactsContract: rows inserted here come back from its phone query. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Each row holds the number, then the display name, the same order as the cursor columns
		 * built in query.
		 */
		private final List<Object[]> rows = new ArrayList<Object[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection, args and order are ignored: every inserted row comes back
			// with just these two columns.
			MatrixCursor c = new MatrixCursor(new String[] { Phone.NUMBER, Phone.DISPLAY_NAME });
			rows.forEach(c::addRow);
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(new Object[] { values.get(Phone.NUMBER), values.get(Phone.DISPLAY_NAME) });
			// The given uri is returned unchanged, not a per-row uri.
			return uri;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Goes through the app's content resolver, so the insert reaches whichever provider is
	 * registered for the ContactsContract authority.
	 */
	private static void contact(String name, String number) {
		ContentValues v = new ContentValues();
		v.put(Phone.DISPLAY_NAME, name);
		v.put(Phone.NUMBER, number);
		app().getContentResolver().insert(Phone.CONTENT_URI, v);
	}

	@Test
	public void phoneContacts() throws Exception {
		ValdaliaApp app = app();
		// The permission is granted before the activity is built, since that screen reads
		// contacts.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		// The provider must be registered before contact() inserts rows, or the inserts would not
		// reach PhoneBook.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		logIn(newPhone(), "pw1234", "甲");
		try (Peer peer = new Peer(newPhone(), "pw5678", "乙")) {
			// The peer's number is stored with a "+86-" prefix, and the second contact's number is
			// never registered. The screen still lists only the peer, so the prefixed number is
			// matched to its account.
			contact("乙", "+86-" + peer.phone);
			contact("丁", newPhone());
			ContactListFriendActivity a = Robolectric.buildActivity(ContactListFriendActivity.class).setup().get();
			ListView list = (ListView) a.findViewById(R.id.weibofriend_list);
			waitFor("registered contacts", () -> list.getChildCount() > 0);
			assertEquals(1, list.getAdapter().getCount());
			View row = list.getChildAt(0);
			assertEquals("乙", ((TextView) row.findViewById(R.id.multiweibofrienditem_name)).getText().toString());
			row.findViewById(R.id.multiweibofriend_addfriend).performClick();
			ok(dialog(a.getString(R.string.dialogmassage_opento)));
			assertEquals(app.getMasterUid(), push(peer, 38).getFriendPhone());
			assertNotNull(app.getFriendDataItem(peer.uid));
			// After the add, the same row's isfriend marker turns visible without the list being
			// reopened.
			assertEquals(View.VISIBLE, row.findViewById(R.id.multiweibofriend_isfriend).getVisibility());
		}
	}

	@Test
	public void recommendations() throws Exception {
		ValdaliaApp app = app();
		logIn(newPhone(), "pw1234", "甲");
		try (Peer friend = new Peer(newPhone(), "pw5678", "乙"); Peer other = new Peer(newPhone(), "pw9012", "丙")) {
			// The other peer befriends the app user's friend and waits for command 19, making it a
			// friend of a friend.
			other.send(new AddFriendPacket((byte) 21, friend.uid));
			other.expect(p -> p.getCommand() == 19);
			moveTo(other, 30500000, 114300000);
			befriend(app, friend);
			// Both positions share latitude 30.5 and lie 0.1° of longitude apart: 111.3 km × cos
			// 30.5° × 0.1 ≈ 9.6 km. That is the "距离9.6千米" checked below.
			app.handlePosition(new Position(114.4f, 30.5f, (short) 10, "", System.currentTimeMillis()));

			// the first run asks for recommendations (0x0d → 13); the message list shows them
			MainTabActivity2 main = Robolectric.buildActivity(MainTabActivity2.class).setup().get();
			waitFor("the recommendation", () -> app.getFriendDataItem(other.uid) != null);
			main.findViewById(R.id.tabmap_msgctrl).performClick();
			MessageCtrlActivity mail = Robolectric.buildActivity(MessageCtrlActivity.class, shadowOf(main).getNextStartedActivity())
					.setup().get();
			ListView mails = (ListView) mail.findViewById(R.id.maillistview);
			waitFor("the mail list", () -> mails.getChildCount() > 0);
			// The recommendation mail is the row whose category text reads "8"; the loop below
			// climbs from that text view to the list's direct child.
			View recommended = find(mails, v -> v.getId() == R.id.maillistitem_category && "8".equals(((TextView) v).getText().toString()));
			while (recommended.getParent() != mails) // its row, which the user taps
				recommended = (View) recommended.getParent();
			recommended.performClick();
			Intent open = shadowOf(mail).getNextStartedActivity();
			assertEquals(RecemmendActivity.class.getName(), open.getComponent().getClassName());
			RecemmendActivity a = Robolectric.buildActivity(RecemmendActivity.class, open).setup().get();
			ListView list = (ListView) a.findViewById(R.id.recemmend_list);
			waitFor("the recommendation row", () -> list.getChildCount() > 0);
			View row = list.getChildAt(0);
			assertEquals("丙", ((TextView) row.findViewById(R.id.recomm2_itemnick)).getText().toString());
			assertEquals("距离9.6千米", ((TextView) row.findViewById(R.id.recomm2_itempos)).getText().toString());

			row.findViewById(R.id.recemm_chat).performClick();
			assertEquals(other.uid, shadowOf(a).getNextStartedActivity().getStringExtra("friendPhone"));
			row.findViewById(R.id.recomm_and).performClick();
			ok(dialog(a.getString(R.string.dialogmassage_opento)));
			assertEquals(app.getMasterUid(), push(other, 38).getFriendPhone());
			// Once added, the recommended user leaves the list, so the adapter is empty.
			assertEquals(0, list.getAdapter().getCount());
			reminderListFetched(app);
		}
	}

	@Test
	public void inviteFriendsToOpen() throws Exception {
		ValdaliaApp app = app();
		logIn(newPhone(), "pw1234", "甲");
		try (Peer b = new Peer(newPhone(), "pw5678", "乙"); Peer c = new Peer(newPhone(), "pw9012", "丙")) {
			befriend(app, b);
			befriend(app, c);
			GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
			((ViewPager) guide.findViewById(R.id.guidePages)).setCurrentItem(4, false);
			// Idling applies the page switch so the start button is in the view tree before the
			// search.
			shadowOf(Looper.getMainLooper()).idle();
			find(guide.getWindow().getDecorView(), v -> v instanceof Button && "开始使用".equals(((Button) v).getText()))
					.performClick();

			// invite mode: the user unticks 丙; rebuilding the list (as an icon download does) keeps that
			InviteFriendOpenActivity a = Robolectric.buildActivity(InviteFriendOpenActivity.class,
					shadowOf(guide).getNextStartedActivity()).setup().get();
			ListView list = (ListView) a.findViewById(R.id.guide_friend_list);
			waitFor("the friends", () -> list.getChildCount() > 1);
			// Each CheckBox's grandparent is its row, whose uid text picks the box for c.
			find(list, v -> v instanceof CheckBox && c.uid.equals(
					((TextView) ((View) v.getParent().getParent()).findViewById(R.id.guidefrienditem_uid)).getText().toString()))
					.performClick();
			// The list is rebuilt, and the next lines check that an unticked box survives it.
			a.updateListView();
			shadowOf(Looper.getMainLooper()).idle();
			CheckBox tick = (CheckBox) find(list, v -> v instanceof CheckBox && !((CheckBox) v).isChecked());
			assertNotNull(tick);
			a.findViewById(R.id.guide_friend_submit).performClick();
			// Only the ticked friend is awaited for the invite push 35.
			assertEquals(app.getMasterUid(), push(b, 35).getFriendPhone());

			// open mode: both ticked; 9 to each, then the main screen
			Intent open = shadowOf(a).getNextStartedActivity();
			// After submitting, the same activity opens again with "open" set to true.
			assertTrue(open.getBooleanExtra("open", false));
			InviteFriendOpenActivity o = Robolectric.buildActivity(InviteFriendOpenActivity.class, open).setup().get();
			o.findViewById(R.id.guide_friend_submit).performClick();
			push(b, 38);
			// The first of 35 or 38 that c sees must be 38, which shows c got no invite after
			// being unticked.
			assertEquals(38, c.expect(p -> p.getCommand() == 35 || p.getCommand() == 38).getCommand());
			assertEquals(MainTabActivity2.class.getName(), shadowOf(o).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void footprints() throws Exception {
		ValdaliaApp app = app();
		logIn(newPhone(), "pw1234", "甲");
		try (Peer peer = new Peer(newPhone(), "pw5678", "乙")) {
			befriend(app, peer);
			// The peer sends 9 and waits for its own command 9 before uploading the two positions.
			peer.send(new OpenPacket((byte) 9, app.getMasterUid()));
			peer.expect(p -> p.getCommand() == 9);
			moveTo(peer, 39908000, 116397000);
			moveTo(peer, 39918000, 116407000);
			// The loop below needs the friend's share value to reach 2 first.
			waitFor("the friend's sharing", () -> app.getFriendDataItem(peer.uid).getShare() == 2);
			FriendExtendActivity detail = Robolectric.buildActivity(FriendExtendActivity.class,
					new Intent().putExtra("friendPhone", peer.uid)).setup().get();
			clickRow((ListView) detail.findViewById(R.id.friendextend_list), 4);
			Intent print = shadowOf(detail).getNextStartedActivity();
			for (Class<? extends Activity> screen : Arrays.asList(PrintActivity2.class, PrintActivity.class)) {
				// The one footprints intent is reused with each class via setClass, so both
				// screens go through the same checks.
				Activity a = Robolectric.buildActivity(screen, new Intent(print).setClass(app, screen)).setup().get();
				assertEquals("乙的足迹", ((TextView) a.findViewById(R.id.print_title)).getText().toString());
				ListView list = (ListView) a.findViewById(R.id.print_listview);
				// The wait ends only when the list holds exactly three rows.
				waitFor("the track", () -> list.getChildCount() == 3);
				// The first row's time is today's month and date, since both positions were
				// uploaded just before.
				assertEquals(FuncUtils.getMonthAndDate(System.currentTimeMillis()),
						((TextView) list.getChildAt(0).findViewById(R.id.print_time)).getText().toString());

				// packets still reach the listeners behind the screen's own
				List<InPacket> seen = new CopyOnWriteArrayList<InPacket>();
				// This listener is registered after the screen's own. The push 39 that the peer's
				// 10 causes must still reach it, showing the screen doesn't swallow packets.
				app.registerPacketArrivedListener(seen::add);
				peer.send(new OpenPacket((byte) 10, app.getMasterUid()));
				waitFor("the push behind the footprints", () -> seen.stream().anyMatch(p -> p.getCommand() == 39));

				// Tapping the third row makes the map draw the address of the first uploaded
				// position, to five decimals: N39.90800 E116.39700.
				list.getChildAt(2).performClick();
				View map = a.findViewById(R.id.mapview);
				waitFor("the address", () -> drawnText(map).contains("N39.90800 E116.39700"));
				// Step 10 above turned sharing off, so it is turned back on and confirmed before
				// the second screen's pass.
				peer.send(new OpenPacket((byte) 9, app.getMasterUid()));
				peer.expect(p -> p.getCommand() == 9);
			}
		}
	}

	private static String drawnText(View v) {
		// The shadow canvas records every text draw on this 480×480 bitmap; each draw call adds
		// one line to the result.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
			b.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
		return b.toString();
	}
}

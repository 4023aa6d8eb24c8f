/*
 * Tests one-to-one chat, the message list, group chat, photo and location messages, message
 * context-menu actions and the input screen under Robolectric. Most tests call friend(), which
 * signs the app in, stores it in the app field and returns a Peer from TestSupport; the test sends
 * packets through peer.send and awaits packets with given command numbers through peer.expect.
 * Screens are read by drawing list rows through their adapters with getView, then looking up views
 * by id or by text. Peers are opened in try-with-resources so each is closed when its test ends,
 * and network effects are awaited with labelled waitFor calls.
 */
package com.valdalia.client;

import static com.valdalia.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.valdalia.client.TestSupport.Peer;
import com.valdalia.client.activity.AddFriendActivity;
import com.valdalia.client.activity.ChatActivity;
import com.valdalia.client.activity.ImagePreViewActivity;
import com.valdalia.client.activity.InputActivity;
import com.valdalia.client.activity.MembersActivity;
import com.valdalia.client.activity.MessageCtrlActivity;
import com.valdalia.client.activity.MultiChatActivity;
import com.valdalia.client.activity.RecemmendActivity;
import com.valdalia.client.activity.PreviewPositionActivity2;
import com.valdalia.client.activity.R;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.DBMessage;
import com.valdalia.client.beans.Emotion;
import com.valdalia.client.packets.in.GroupNoticePacket;
import com.valdalia.client.packets.in.ReceiveGroupMessagePacket;
import com.valdalia.client.packets.in.ReceiveMessagePacket;
import com.valdalia.client.packets.out.AddFriendPacket;
import com.valdalia.client.packets.out.ExitGroupPacket;
import com.valdalia.client.packets.out.ReportMessageReadPacket;
import com.valdalia.client.packets.out.ReportWrittingPacket;
import com.valdalia.client.packets.out.SendGroupIMPacket;
import com.valdalia.client.packets.out.SendIMPacket;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.MD5;
import com.valdalia.client.widget.MessageEditText;

/** Chat, message list and group chat between the app's user and a peer of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
	/**
	 * Set by friend(); helpers such as chat and friend(nick) read it, so they need friend() to
	 * have run first.
	 */
	private ValdaliaApp app;

	/** Logs the app in (the main screen then reads the message counts) and returns a peer that is its friend. */
	private Peer friend() throws IOException {
		app = app();
		logIn(newPhone(), "pw1234", "甲");
		app.getMsgManager();
		// The second peer is made a friend of the signed-in user.
		return friend("乙");
	}

	/** A new peer, made the app user's friend. */
	private Peer friend(String nick) throws IOException {
		Peer peer = new Peer(newPhone(), "pw5678", nick);
		// The wait returns only once the friend is known to the app.
		app.addFriend((byte) 21, peer.uid);
		waitFor("friend", () -> app.getFriendDataItem(peer.uid) != null);
		return peer;
	}

	/**
	 * The friendPhone extra carries the uid, the MD5 key, not a phone number.
	 */
	private ChatActivity chat(String uid) {
		return Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("friendPhone", uid)).setup().get();
	}

	/** The view under root showing this text. */
	private static View text(View root, CharSequence text) {
		// Searches depth first in child order and returns the first match; comparing string forms
		// makes spans in the text irrelevant.
		if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = text(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	/** The last chat row, drawn by the list's adapter. */
	private static View lastRow(ListView list) {
		// A fresh row drawn from current data with a null convertView, detached from the visible
		// list.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private static String rowText(ListView list, int id) {
		TextView v = lastRow(list).findViewById(id);
		// Gives null when the row has no view with this id.
		return v == null ? null : v.getText().toString();
	}

	/**
	 * Null position and image make a plain text message; the row id is always 1.
	 */
	private static SendIMPacket im(String to, String text, String xy, String image) {
		SendIMPacket p = new SendIMPacket();
		p.setReceiver(to);
		p.setMessage(text);
		p.setPosition(xy);
		p.setImageName(image);
		p.setRowId(1);
		return p;
	}

	private static void send(Activity a) {
		// Finds the send button by its label; throws NullPointerException if no view shows that
		// text.
		text(a.getWindow().getDecorView(), a.getString(R.string.send)).performClick();
	}

	@Test
	public void chatsOneToOneWithMarksTypingAndFaces() throws Exception {
		try (Peer peer = friend()) {
			ChatActivity chat = chat(peer.uid);
			ListView list = chat.findViewById(R.id.bubblinglistview);
			MessageEditText input = chat.findViewById(R.id.dynamic_message);
			input.setText("你好");
			// The cursor sits after the two characters, so the face is inserted after the text, as
			// the expected body shows.
			input.setSelection(2);
			chat.findViewById(R.id.tools_biaoqing).performClick();
			GridView faces = chat.findViewById(R.id.biaoqing);
			// Picks face 0 with no view, which is all the listener needs here.
			faces.performItemClick(null, 0, 0);
			send(chat);
			// The peer gets the message as a command 30 packet, whose body is the text followed by
			// the face code.
			ReceiveMessagePacket got = (ReceiveMessagePacket) peer.expect(p -> p.getCommand() == 30);
			assertEquals("你好" + Emotion.faceCode[0], got.getMessage().getMsgbody());
			// Status text 2 after delivery, then 3 once the peer reports the message read.
			waitFor("delivered", () -> FuncUtils.getReceiveStatus(2).equals(rowText(list, R.id.bubbling_status)));
			ListView mails = Robolectric.buildActivity(MessageCtrlActivity.class).setup().get().findViewById(R.id.maillistview);
			// The message list shows the same status in brackets.
			assertEquals("[" + FuncUtils.getReceiveStatus(2) + "]", mailText(mails, peer.uid, 0, R.id.maillistitem_status));
			Spanned shown = (Spanned) ((TextView) lastRow(list).findViewById(R.id.bubbling_content)).getText();
			// The face code is drawn as exactly one ImageSpan.
			assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
			peer.send(new ReportMessageReadPacket(app.getMasterUid()));
			waitFor("read", () -> FuncUtils.getReceiveStatus(3).equals(rowText(list, R.id.bubbling_status)));

			peer.send(new ReportWrittingPacket(app.getMasterUid()));
			waitFor("typing tip", () -> chat.findViewById(R.id.tabdynamic_writing).getVisibility() == View.VISIBLE);
			peer.send(im(app.getMasterUid(), "在吗", null, null));
			waitFor("received row", () -> "在吗".equals(rowText(list, R.id.bubbling_content)));
			// A message arriving while the chat is open makes the app send command 42 to the peer.
			peer.expect(p -> p.getCommand() == 42);
		}
	}

	@Test
	public void notifiesOnlyWhileTheChatIsNotInFront() throws Exception {
		try (Peer peer = friend()) {
			ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
					new Intent(app, ChatActivity.class).putExtra("friendPhone", peer.uid)).setup();
			ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
			peer.send(im(app.getMasterUid(), "一", null, null));
			ListView list = chat.get().findViewById(R.id.bubblinglistview);
			waitFor("first row", () -> "一".equals(rowText(list, R.id.bubbling_content)));
			// No notification while the chat is in front; after pause and stop the next message
			// raises one.
			assertEquals(0, notes.size());
			chat.pause().stop();
			peer.send(im(app.getMasterUid(), "二", null, null));
			waitFor("notification", () -> notes.size() == 1);
		}
	}

	@Test
	public void showsEarlierMessagesFromTheListHeader() throws Exception {
		try (Peer peer = friend()) {
			// The wait expects 32 stored rows, one more than the 31 sent, so one row for this pair
			// is already stored before the loop.
			for (int i = 0; i < 31; i++)
				peer.send(im(app.getMasterUid(), "m" + i, null, null));
			waitFor("31 stored", () -> {
				List<DBMessage> stored = app.getDBAdapter().getChatMsgByPhone(app.getMasterUid(), peer.uid, 40);
				return stored != null && stored.size() == 32;
			});
			ChatActivity chat = chat(peer.uid);
			ListView list = chat.findViewById(R.id.bubblinglistview);
			// Position 0 is the header; clicking it adds one more message to the list and hides
			// it.
			View header = list.getAdapter().getView(0, null, list);
			assertEquals(View.VISIBLE, header.getVisibility());
			assertEquals(31, list.getCount());
			header.performClick();
			assertEquals(32, list.getCount());
			assertEquals(View.GONE, header.getVisibility());
		}
	}

	@Test
	public void sendsAndReceivesAPhotoThenPreviewsAndSavesIt() throws Exception {
		// Storage is reported mounted so the preview can save the picture.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (Peer peer = friend()) {
			ChatActivity chat = chat(peer.uid);
			chat.findViewById(R.id.tools_tupian).performClick();
			// Item 1 of the picture dialog starts the picker whose result is fed back below.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			File photo = new File(app.getCacheDir(), "photo.jpg");
			try (FileOutputStream out = new FileOutputStream(photo)) {
				// A 40 by 30 JPEG written to the cache acts as the picked photo.
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(photo)));
			String url = ((ReceiveMessagePacket) peer.expect(p -> p.getCommand() == 30)).getMessage().getImageUrl();
			// The peer receives an http URL for the uploaded picture.
			assertTrue(url, url.startsWith("http://"));

			// The peer sends the same URL back as an image message with empty text.
			peer.send(im(app.getMasterUid(), "", null, url));
			ListView list = chat.findViewById(R.id.bubblinglistview);
			waitFor("downloaded picture", () -> url.equals(rowText(list, R.id.bubbling_url))
					&& ((ImageView) lastRow(list).findViewById(R.id.bubbling_image)).getDrawable() != null);
			lastRow(list).findViewById(R.id.bubbling_image).performClick();
			Intent open = shadowOf(chat).getNextStartedActivity();
			assertEquals(url, open.getStringExtra("url"));
			ImagePreViewActivity preview = Robolectric.buildActivity(ImagePreViewActivity.class, open).setup().get();
			assertNotNull(((ImageView) preview.findViewById(R.id.imagepreview_image)).getDrawable());
			preview.findViewById(R.id.imagepreview_save).performClick();
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("已经保存到:"));
		}
	}

	@Test
	public void sendsALocationAndOpensAReceivedOne() throws Exception {
		try (Peer peer = friend()) {
			ChatActivity chat = chat(peer.uid);
			chat.findViewById(R.id.tools_weizhi).performClick();
			shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().putExtra("x", 116397000).putExtra("y", 39908000).putExtra("addr", "天安门"));
			DBMessage sent = ((ReceiveMessagePacket) peer.expect(p -> p.getCommand() == 30)).getMessage();
			assertEquals("天安门", sent.getMsgbody());
			assertEquals("1,116397000,39908000", sent.getXy());

			peer.send(im(app.getMasterUid(), "西湖", "1,120150000,30250000", null));
			ListView list = chat.findViewById(R.id.bubblinglistview);
			waitFor("location row", () -> "西湖".equals(rowText(list, R.id.bubbling_content)));
			lastRow(list).findViewById(R.id.bubbling_image).performClick();
			Intent open = shadowOf(chat).getNextStartedActivity();
			// The integers are divided by a million: 120150000 becomes 120.15 longitude and
			// 30250000 becomes 30.25 latitude.
			assertEquals(120.15f, open.getFloatExtra("lon", 0), 1e-4);
			assertEquals(30.25f, open.getFloatExtra("lat", 0), 1e-4);
			assertEquals("西湖", open.getStringExtra("addr"));
			Robolectric.buildActivity(PreviewPositionActivity2.class, open).setup();
		}
	}

	/** Long-presses a chat screen's last row and picks the context menu item with this title. */
	private static void longPress(Activity chat, ListView list, int title) {
		// Calls the long-click listener with the last row so the screen records it, then builds
		// the context menu by hand and selects every item whose title matches.
		int last = list.getAdapter().getCount() - 1;
		list.getOnItemLongClickListener().onItemLongClick(list, lastRow(list), last, last);
		ContextMenuBuilder menu = new ContextMenuBuilder(chat);
		chat.onCreateContextMenu(menu, list, null);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(chat.getString(title)))
				chat.onContextItemSelected(menu.getItem(i));
	}

	@Test
	public void resendsForwardsSharesCopiesAndDeletesAMessage() throws Exception {
		try (Peer friend = friend()) {
			// No peer exists for this number yet, so the first send is refused and its row shows
			// status -1.
			String phone = newPhone(), uid = MD5.md5(phone, true);
			ChatActivity chat = chat(uid);
			List<Integer> seen = new CopyOnWriteArrayList<Integer>();
			// Records the command of every packet the app reports to UI listeners; command 12 is
			// awaited as the reply to a send.
			app.registerUIUpdateListener(p -> seen.add((int) p.getCommand()));
			chat.findViewById(R.id.tools_weizhi).performClick();
			shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().putExtra("x", 116397000).putExtra("y", 39908000).putExtra("addr", "天安门"));
			ListView list = chat.findViewById(R.id.bubblinglistview);
			waitFor("refused send, its row shown", () -> seen.contains(12) && rowText(list, R.id.bubbling_status) != null);
			assertEquals(FuncUtils.getReceiveStatus(-1), rowText(list, R.id.bubbling_status));
			// Once a peer with that number exists, the resend reaches it with the same position.
			try (Peer peer = new Peer(phone, "pw4321", "己")) {
				longPress(chat, list, R.string.resend);
				DBMessage resent = ((ReceiveMessagePacket) peer.expect(p -> p.getCommand() == 30)).getMessage();
				assertEquals("1,116397000,39908000", resent.getXy());
			}
			waitFor("sent", () -> !FuncUtils.getReceiveStatus(-1).equals(rowText(list, R.id.bubbling_status)));

			longPress(chat, list, R.string.forward);
			// The forward dialog lists friends; clicking the row whose uid matches starts a chat
			// that sends the message on.
			ListView friends = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.multireceiver_list);
			for (int i = 0; i < friends.getAdapter().getCount(); i++) {
				View row = friends.getAdapter().getView(i, null, friends);
				if (friend.uid.equals(((TextView) row.findViewById(R.id.singlefrienditem_phone)).getText().toString()))
					row.performClick();
			}
			Robolectric.buildActivity(ChatActivity.class, shadowOf(chat).getNextStartedActivity()).setup();
			assertEquals("1,116397000,39908000", ((ReceiveMessagePacket) friend.expect(p -> p.getCommand() == 30)).getMessage().getXy());

			longPress(chat, list, R.string.shareto);
			// The share intent is wrapped in a chooser, so the text is read from its EXTRA_INTENT.
			Intent share = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("天安门", share.getStringExtra(Intent.EXTRA_TEXT));
			longPress(chat, list, R.string.copy);
			// The copy action puts the message text on the clipboard.
			assertEquals("天安门", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
			longPress(chat, list, R.string.deletethis);
			assertEquals(1, list.getAdapter().getCount());
		}
	}

	/** The message list's row for this uid or group id and category, drawn by its adapter. */
	private static View mailRow(ListView list, String id, int category) {
		// Matches on both id and category text; the tests use category 0 for people, 3 for groups
		// and 8 for recommendations.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (id.equals(((TextView) row.findViewById(R.id.maillistitem_phone)).getText().toString())
					&& String.valueOf(category).equals(((TextView) row.findViewById(R.id.maillistitem_category)).getText().toString()))
				return row;
		}
		return null;
	}

	private static String mailText(ListView list, String id, int category, int view) {
		View row = mailRow(list, id, category);
		return row == null ? null : ((TextView) row.findViewById(view)).getText().toString();
	}

	/** Long-presses the row and picks the context menu item with this title. */
	private static void longPress(MessageCtrlActivity mails, View row, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(mails);
		// The menu info always gives position 0 and id 0, whatever the row.
		mails.onCreateContextMenu(menu, row, new AdapterView.AdapterContextMenuInfo(row, 0, 0));
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(mails.getString(title)))
				mails.onContextItemSelected(menu.getItem(i));
	}

	@Test
	public void listsConversationsWithUnreadCountsStrangersAndRecommendations() throws Exception {
		try (Peer peer = friend(); Peer stranger = new Peer(newPhone(), "pw4321", "丙");
				Peer theirs = new Peer(newPhone(), "pw4321", "丁")) {
			// The third peer asks to befriend the first and waits for command 19, so a
			// recommendation can be requested next.
			theirs.send(new AddFriendPacket((byte) 21, peer.uid));
			theirs.expect(p -> p.getCommand() == 19);
			app.getClient().getRecommendFriend(2);
			peer.send(im(app.getMasterUid(), "一", null, null));
			peer.send(im(app.getMasterUid(), "二", null, null));
			stranger.send(im(app.getMasterUid(), "你好", null, null));
			ActivityController<MessageCtrlActivity> shown = Robolectric.buildActivity(MessageCtrlActivity.class).setup();
			ListView list = shown.get().findViewById(R.id.maillistview);
			MessageCtrlActivity mails = shown.get();
			// Two messages from the friend give an unread count of 2.
			waitFor("unread count", () -> "2".equals(mailText(list, peer.uid, 0, R.id.maillistitem_tip)));
			waitFor("stranger's nick", () -> "丙".equals(mailText(list, stranger.uid, 0, R.id.maillistitem_name)));
			waitFor("recommendation", () -> mailRow(list, theirs.uid, 8) != null);

			mailRow(list, theirs.uid, 8).performClick();
			assertEquals(RecemmendActivity.class.getName(), shadowOf(mails).getNextStartedActivity().getComponent().getClassName());
			mailRow(list, peer.uid, 0).performClick();
			Intent open = shadowOf(mails).getNextStartedActivity();
			assertEquals(peer.uid, open.getStringExtra("friendPhone"));
			peer.expect(p -> p.getCommand() == 42);
			longPress(mails, mailRow(list, peer.uid, 0), R.string.detail);
			assertEquals(peer.uid, shadowOf(mails).getNextStartedActivity().getStringExtra("friendPhone"));
			longPress(mails, mailRow(list, stranger.uid, 0), R.string.delete);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling runs the work the delete posts to the main looper before the row is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(mailRow(list, stranger.uid, 0));

			shown.pause().stop().destroy();
			peer.send(im(app.getMasterUid(), "三", null, null));
			waitFor("the next message", () -> app.getMsgManager().getFriendItems().stream().anyMatch(i -> "三".equals(i.getNewlyMsgBody())));
			// Sleeps and idles so a late update would have reached the destroyed list before the
			// last check.
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("a closed list follows no more messages", "二", mailText(list, peer.uid, 0, R.id.maillistitem_content));
		}
	}

	/** Creates a group chat with b and c from the message list, as its user does, and waits for its row there; returns the group id. */
	private static int group(MessageCtrlActivity mails, Peer b, Peer c) {
		// The write-mail button starts the friend picker that pickFriends drives.
		mails.findViewById(R.id.tabmaillist_writemail).performClick();
		pickFriends(mails, b.uid, c.uid);
		// The group id comes from the group notice, command 54, that b receives.
		int gid = ((GroupNoticePacket) b.expect(p -> p.getCommand() == 54)).getGid();
		waitFor("group row", () -> mailRow(mails.findViewById(R.id.maillistview), String.valueOf(gid), 3) != null);
		return gid;
	}

	@Test
	public void createsAGroupChatsInItInvitesAndLeaves() throws Exception {
		try (Peer b = friend(); Peer c = friend("丙"); Peer d = friend("丁")) {
			MessageCtrlActivity mails = Robolectric.buildActivity(MessageCtrlActivity.class).setup().get();
			int gid = group(mails, b, c);
			mailRow(mails.findViewById(R.id.maillistview), String.valueOf(gid), 3).performClick();
			MultiChatActivity group = Robolectric.buildActivity(MultiChatActivity.class, shadowOf(mails).getNextStartedActivity()).setup().get();
			ListView list = group.findViewById(R.id.bubblinglistview);
			((TextView) group.findViewById(R.id.dynamic_message)).setText("大家好");
			send(group);
			assertEquals("大家好", ((ReceiveGroupMessagePacket) c.expect(p -> p.getCommand() == 72)).getMessage().getMsgbody());
			// Status text 0 marks a sent group message.
			waitFor("sent mark", () -> FuncUtils.getReceiveStatus(0).equals(rowText(list, R.id.bubbling_status)));
			SendGroupIMPacket reply = new SendGroupIMPacket();
			reply.setReceiver(gid);
			reply.setMessage("好");
			c.send(reply);
			waitFor("member's row", () -> "好".equals(rowText(list, R.id.bubbling_content)) && "丙".equals(rowText(list, R.id.bubbling_name)));
			assertEquals("no notice for the group in front", 0,
					shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

			// After a disconnect the next group message must still reach c.
			app.disConnect();
			((TextView) group.findViewById(R.id.dynamic_message)).setText("又来了");
			send(group);
			c.expect(p -> p.getCommand() == 72 && "又来了".equals(((ReceiveGroupMessagePacket) p).getMessage().getMsgbody()));

			text(group.getWindow().getDecorView(), group.getString(R.string.showmember)).performClick();
			MembersActivity members = Robolectric.buildActivity(MembersActivity.class, shadowOf(group).getNextStartedActivity()).setup().get();
			// The title counts three members.
			assertTrue(((TextView) members.findViewById(R.id.groupmember_title)).getText().toString().contains("3"));
			text(members.getWindow().getDecorView(), members.getString(R.string.addgroupfriend)).performClick();
			pickFriends(members, d.uid);
			// The invited member receives notice type 2; when the app user leaves, b receives type
			// 4.
			assertEquals(2, ((GroupNoticePacket) d.expect(p -> p.getCommand() == 54)).getNoticeType());
			waitFor("new member", () -> app.getGroup(gid).getMember(d.uid) != null);
			c.send(new ExitGroupPacket(gid));
			waitFor("the leave notice", () -> "丙退出了群聊".equals(rowText(list, R.id.bubbling_content)));
			assertNotNull("the leaver's message stays", text(list, "好"));
			members.findViewById(R.id.groupmember_exitgroup).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			b.expect(p -> p.getCommand() == 54 && ((GroupNoticePacket) p).getNoticeType() == 4);
			// Status 1 marks a group the user has left.
			waitFor("left", () -> app.getGroup(gid).getStatus() == 1);
		}
	}

	/** The question whether to open one's position to the friend just added. */
	private void waitForOpenToQuestion() {
		waitFor("open-to question", () -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.invitesucceed)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
	}

	@Test
	public void repliesReachChatAndAddFriendAfterTheyComeBackToFront() throws Exception {
		try (Peer peer = friend(); Peer stranger = new Peer(newPhone(), "pw4321", "丙")) {
			stranger.send(im(app.getMasterUid(), "加我", null, null));
			ListView mails = Robolectric.buildActivity(MessageCtrlActivity.class).setup().get().findViewById(R.id.maillistview);
			waitFor("stranger row", () -> mailRow(mails, stranger.uid, 0) != null);
			ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
					new Intent(app, ChatActivity.class).putExtra("friendPhone", stranger.uid)).setup();
			// Cycling the chat through stop and resume checks that replies still reach it after it
			// returns to the front.
			chat.pause().stop().restart().resume();
			chat.get().findViewById(R.id.tabdynamic_addfriend).performClick();
			waitForOpenToQuestion();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Confirming the dialog sends command 38 to the stranger.
			stranger.expect(p -> p.getCommand() == 38);
			ListView list = chat.get().findViewById(R.id.bubblinglistview);
			waitFor("system row", () -> "你对TA公开了位置".equals(rowText(list, R.id.bubbling_content)));

			chat.pause().stop();
			// Clearing the latest dialog keeps the next wait from matching the one already
			// answered.
			ShadowAlertDialog.reset();
			ActivityController<AddFriendActivity> add = Robolectric.buildActivity(AddFriendActivity.class).setup();
			add.pause().stop().restart().resume();
			String phone = newPhone();
			server().addUser(phone, "pw", "戊");
			((TextView) add.get().findViewById(R.id.addfriend_ET)).setText(phone);
			add.get().findViewById(R.id.addfriend_button).performClick();
			waitForOpenToQuestion();
		}
	}

	@Test
	public void groupWithoutOtherMembersKeepsItsNoticeLocal() throws Exception {
		try (Peer b = friend(); Peer c = friend("丙")) {
			int gid = group(Robolectric.buildActivity(MessageCtrlActivity.class).setup().get(), b, c);
			b.send(new ExitGroupPacket(gid));
			c.send(new ExitGroupPacket(gid));
			// Both members left, so the group counts 0 members.
			waitFor("members left", () -> app.getGroup(gid) != null && app.getGroup(gid).getNumber() == 0);
			MultiChatActivity group = Robolectric.buildActivity(MultiChatActivity.class,
					new Intent(app, MultiChatActivity.class).putExtra("groupid", gid)).setup().get();
			ListView list = group.findViewById(R.id.bubblinglistview);
			((TextView) group.findViewById(R.id.dynamic_message)).setText("有人吗");
			send(group);
			waitFor("notice", () -> group.getString(R.string.novalidmember).equals(rowText(list, R.id.bubbling_content)));
			// A one-to-one message to b, awaited before the check, makes sure the group send
			// before it has been handled.
			app.im_send(b.uid, 0, "barrier", null, null, 0);
			b.expect(p -> p.getCommand() == 30);
			// The group message that found no member keeps send status -1 in storage.
			assertEquals(-1, app.getDBAdapter().getChatMsgByGroup(app.getMasterUid(), gid, 30).get(1).getSendStatus());
		}
	}

	@Test
	public void forwardsFromAGroupChatWithProgressAndIgnoresOtherSendReplies() throws Exception {
		try (Peer b = friend(); Peer c = friend("丙")) {
			int gid = group(Robolectric.buildActivity(MessageCtrlActivity.class).setup().get(), b, c);
			MultiChatActivity group = Robolectric.buildActivity(MultiChatActivity.class,
					new Intent(app, MultiChatActivity.class).putExtra("groupid", gid)).setup().get();
			List<Integer> seen = new CopyOnWriteArrayList<Integer>();
			app.registerUIUpdateListener(p -> seen.add((int) p.getCommand()));
			app.im_send(b.uid, 0, "别处", null, null, 0);
			// The reply to an unrelated send arrives while the group chat is open, which the group
			// chat must ignore.
			waitFor("the send reply, past the group chat", () -> seen.contains(12));
			longPress(group, (ListView) group.findViewById(R.id.bubblinglistview), R.string.forward);
			pickFriends(group, c.uid, app.getMasterUid());
			// The forwarded message is the group's join line, which the body check names.
			assertTrue(((ReceiveMessagePacket) c.expect(p -> p.getCommand() == 30)).getMessage().getMsgbody().contains("加入了群聊"));
			waitFor("progress closed", () -> !ShadowProgressDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void inputChecksItsLimitsAndCountsWhatIsLeft() {
		InputActivity input = Robolectric.buildActivity(InputActivity.class, new Intent(app(), InputActivity.class)
				.putExtra("oldContent", "旧").putExtra("title", "心情").putExtra("max", 5).putExtra("min", 1)).setup().get();
		TextView text = input.findViewById(R.id.input_content), remain = input.findViewById(R.id.input_remain);
		// With max 5 and a one-character old text, 4 remain; six characters give -1.
		assertEquals("4", remain.getText().toString());
		text.setText("");
		input.findViewById(R.id.input_ok).performClick();
		assertEquals(input.getString(R.string.nulllength), ShadowToast.getTextOfLatestToast());
		text.setText("123456");
		assertEquals("-1", remain.getText().toString());
		input.findViewById(R.id.input_ok).performClick();
		assertEquals(input.getString(R.string.overlength), ShadowToast.getTextOfLatestToast());
		text.setText(" 新 ");
		input.findViewById(R.id.input_ok).performClick();
		// The content is trimmed before it is returned.
		assertEquals("新", shadowOf(input).getResultIntent().getStringExtra("content"));
		assertTrue(shadowOf(input).getResultIntent().getBooleanExtra("hasUpdate", false));
	}
}

/*
 * Exercises local storage through MsgManager, DBAdapter and the cache manager, with no network
 * involved. One test saves a chat message that stays unsent until a hand-built reply 12 packet
 * marks it sent. Another switches between a friend chat and a group chat, and a third checks that
 * the friend list reloads from the database after a cache clear and disappears for the next user.
 * Before each test TestSupport.app() resets the singletons and setUser binds the uid me.
 */
package com.valdalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.DBMessage;
import com.valdalia.client.beans.Position;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.packets.PacketParser;
import com.valdalia.client.util.MD5;
import com.valdalia.client.util.MsgManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private ValdaliaApp app;
	/**
	 * Uids are MD5 of phone numbers with the true flag, the same way Peer derives its uid.
	 */
	private final String me = MD5.md5("13800000000", true), friend = MD5.md5("13800000001", true);

	@Before
	public void signIn() throws Exception {
		app = TestSupport.app();
		app.setUser(user(me), ValdaliaApp.SET_USER_BIND);
	}

	private static FriendDataItem user(String uid) {
		FriendDataItem item = new FriendDataItem();
		item.setUid(uid);
		return item;
	}

	@Test
	public void chatMessageStoredThenMarkedSentByReply12() throws Exception {
		DBMessage msg = new DBMessage();
		msg.setSenderUid(me);
		msg.setReceiverUid(friend);
		msg.setMsgbody("hi");
		msg.setCategory(1);
		// The returned row id is what the reply below must carry to find this message.
		int rowid = app.getMsgManager().saveMessage(msg);
		ArrayList<DBMessage> shown = app.getMsgManager().getChatMsgByPhone(me, friend, 30);
		// A freshly saved message reads back with send status -1 and counts as one failure until a
		// reply arrives.
		assertEquals(-1, shown.get(0).getSendStatus());
		assertEquals(1, app.getDBAdapter().getFailureMessage(me).size());

		// reply 12: status 1, rowid and message uid as 4 LE bytes each
		ByteBuffer reply = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
		// 15 bytes: command 12, a byte 1, short 0 (no confirm bit, which Peer.read looks for in
		// bytes 2–3), length 9 = status 1 + rowid 4 + uid 4, so 6 header bytes + 9 = 15.
		reply.put((byte) 12).put((byte) 1).putShort((short) 0).putShort((short) 9).put((byte) 1).putInt(rowid).putInt(77);
		// flip sets the limit to 15 and the position to 0 so the parser reads the whole frame.
		reply.flip();
		// The trigger is built here and call() runs it on the test thread, so the database is
		// updated before the assertions.
		PacketProcessTrigger<Object> trigger = new PacketProcessTrigger<Object>(app.getClient(), app, new Handler(Looper.getMainLooper()));
		trigger.add(new PacketParser().parseIncoming(reply));
		trigger.call();

		DBMessage stored = app.getDBAdapter().getChatMsgByPhone(me, friend, 30).get(1);
		assertEquals("hi", stored.getMsgbody());
		assertEquals(0, stored.getSendStatus());
		assertEquals(77, stored.getUuid());
		// The object MsgManager returned earlier shows status 0 too, so it is the same object the
		// reply updated.
		assertEquals(0, shown.get(0).getSendStatus());
		// With nothing failed getFailureMessage returns null rather than an empty list.
		assertNull(app.getDBAdapter().getFailureMessage(me));
	}

	@Test
	public void friendChatReopenedAfterAGroupChatShowsTheFriendsMessages() {
		DBMessage mine = new DBMessage();
		mine.setSenderUid(me);
		mine.setReceiverUid(friend);
		mine.setMsgbody("hi");
		mine.setCategory(1);
		app.getMsgManager().saveMessage(mine);
		DBMessage toGroup = new DBMessage();
		toGroup.setSenderUid(friend);
		toGroup.setMsgbody("大家好");
		toGroup.setUuid(5);
		// The group message is saved with uuid 5 and queried below under group 5.
		app.getDBAdapter().saveGroupMessage(toGroup, me);

		MsgManager chats = app.getMsgManager();
		// The friend chat is loaded first, then the group chat, then the friend chat again, which
		// must show the friend's message and not the group's.
		chats.getChatMsgByPhone(me, friend, 1);
		assertEquals("大家好", chats.getChatMsgByGroup(me, 5, 1).get(0).getMsgbody());
		assertEquals("hi", chats.getChatMsgByPhone(me, friend, 1).get(0).getMsgbody());
	}

	@Test
	public void friendListStoredReloadedAndDroppedOnSignOut() {
		FriendDataItem f = user(friend);
		f.setNickName("张三");
		f.setShare(3);
		f.setPosition(new Position(116.397128f, 39.916527f, (short) 30, "北京", 1700000000123L));
		// ADD_ONE puts the friend in the cache and in t_friend, which the reload below reads.
		app.getCacheManager().addDataItem(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_ADD_ONE, null, f);

		// sign-out clears the caches; the list then comes back from t_friend
		app.getCacheManager().clear();
		assertNotNull(app.getFriendDataItemList());
		FriendDataItem back = app.getFriendDataItem(friend);
		assertEquals("张三", back.getNickName());
		assertEquals(3, back.getShare());
		assertEquals(1700000000123L, back.getPosition().getTime());
		// Float coordinates are compared with a 1e-5 tolerance after their round trip through
		// storage.
		assertEquals(116.397128f, back.getPosition().getLon(), 1e-5);
		assertNotNull(app.getUser_2());

		app.signOut(false);
		// After sign-out a different user is bound, and the earlier user's friend must not come
		// back from t_friend.
		app.setUser(user(MD5.md5("13800000002", true)), ValdaliaApp.SET_USER_BIND);
		assertNull(app.getFriendDataItem(friend));
	}
}

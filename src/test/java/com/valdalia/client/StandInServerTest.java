/*
 * Checks StandInServer end to end through the app's own networking classes. One test checks that
 * it frees its ports on stop, one that it relays an instant message between the logged-in app and
 * a raw-socket Peer in both directions, and one that it answers the plain HTTP host lookup and an
 * HTTPS form post. The relay and HTTP tests share the per-sandbox server from TestSupport and
 * register every user under a fresh newPhone number, so repeated runs never collide on an account.
 */
package com.valdalia.client;

import static com.valdalia.client.TestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.net.HttpHandle;
import com.valdalia.client.net.HttpsClientPost;
import com.valdalia.client.packets.in.ReceiveMessagePacket;
import com.valdalia.client.packets.out.SendIMPacket;
import com.valdalia.client.util.Base64;
import com.valdalia.client.util.FuncUtils;

import standin.StandInServer;

/** The stand-in server driven through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {
	@Test
	public void startsAndStopsCleanly() throws Exception {
		StandInServer s = new StandInServer();
		s.start();
		// The ports are read while the server runs so they can be probed after stop.
		int[] ports = { s.getTcpPort(), s.getHttpPort() };
		s.stop();
		for (int port : ports) // both ports are free again
			new java.net.ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress()).close();
	}

	@Test
	public void relaysAMessageBetweenTwoLoggedInClients() throws Exception {
		ValdaliaApp app = app();
		logIn(newPhone(), "secret1", "甲");
		try (Peer peer = new Peer(newPhone(), "secret2", "乙")) {
			// logIn has made the app the user 甲 and the Peer constructor has logged 乙 in, so the
			// message goes from the app's socket to the peer's uid; the cast relies on command 30
			// being parsed as a ReceiveMessagePacket.
			app.im_send(peer.uid, 7, "你好", null, null, 1);
			ReceiveMessagePacket got = (ReceiveMessagePacket) peer.expect(p -> p.getCommand() == 30);
			assertEquals("你好", got.getMessage().getMsgbody());
			assertEquals(app.getMasterUid(), got.getMessage().getSenderUid());

			final java.util.List<String> received = new java.util.concurrent.CopyOnWriteArrayList<String>();
			// The list tolerates the listener and waitFor's polling running on different threads;
			// only ReceiveMessagePacket bodies are kept.
			app.registerPacketArrivedListener(p -> {
				if (p instanceof ReceiveMessagePacket)
					received.add(((ReceiveMessagePacket) p).getMessage().getMsgbody());
			});
			// The reply is built with the project's SendIMPacket and written on the Peer's raw
			// socket, so the server must route it to the app's uid.
			SendIMPacket back = new SendIMPacket();
			back.setReceiver(app.getMasterUid());
			back.setMessage("收到");
			back.setRowId(1);
			peer.send(back);
			waitFor("the reply", () -> received.contains("收到"));
		}
	}

	@Test
	public void answersHttpThroughHttpHandleAndHttpsThroughHttpsClientPost() throws Exception {
		Context context = app();
		// The host lookup must name the server's own TCP port in data[0], which is how the app
		// would find the socket server.
		JSONObject host = new JSONObject(HttpHandle.httpRequest(context, Valdalia.HOST_UTC_URL));
		assertEquals(1, host.getInt("status"));
		assertEquals(server().getTcpPort(), host.getJSONArray("data").getJSONObject(0).getInt("port"));

		String phone = newPhone();
		server().addUser(phone, "pw1234", "丙");
		ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("action", "uploadContacts"));
		form.add(new BasicNameValuePair("uid", server().addUser(newPhone(), "pw5678", "丁")));
		form.add(new BasicNameValuePair("type", "1"));
		// The c field is the phone's Base64 placed between two getRandomString values, all
		// Base64-encoded again; the reply must echo that phone in data[0].phone.
		form.add(new BasicNameValuePair("c", Base64.encodeBytes((FuncUtils.getRandomString("aWFtenVqaW1p")
				+ Base64.encodeBytes(phone.getBytes()) + FuncUtils.getRandomString("cGVuZ3lvdWRpbmd3ZWk=")).getBytes())));
		// The HTTPS host is reached through the JVM proxy settings that app() applies via
		// configureJvm.
		JSONObject reply = HttpsClientPost.ObjectToPost(form, "https://api.contacts.example/U/");
		assertEquals(1, reply.getInt("status"));
		assertEquals(phone, reply.getJSONArray("data").getJSONObject(0).getString("phone"));
	}
}

/*
 * Checks the client's wire protocol against a plain ServerSocket the test controls. @Before points
 * Preferences at it, logs in and reads the login frame off the accepted socket; each test then
 * writes server frames into out and reads client frames from in. Client frames carry a 4-byte
 * header (command, sequence, little-endian u16 body length), and server frames a 6-byte one with a
 * u16 server header between sequence and length. Parsed packets land in arrived through a listener
 * registered before login, so none is missed, and next() takes them in arrival order.
 */
package com.valdalia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.packets.ErrorPacket;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.OutPacket;
import com.valdalia.client.packets.in.EventNotifyPacket;
import com.valdalia.client.packets.in.SuggestionReplyPacket;
import com.valdalia.client.packets.out.GetFriendListPacket;
import com.valdalia.client.packets.out.HeartBeatPacket;
import com.valdalia.client.util.MD5;
import com.valdalia.client.util.Preferences;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The test plays the server on 127.0.0.1; the app logs in to it through its stored host. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	private ValdaliaApp app;
	private ServerSocket server;
	private Socket peer;
	private DataInputStream in;
	private OutputStream out;
	private byte[] login;
	private final LinkedBlockingQueue<InPacket> arrived = new LinkedBlockingQueue<InPacket>();

	@Before
	public void connect() throws Exception {
		app = (ValdaliaApp) RuntimeEnvironment.getApplication();
		// Port 0 lets the system choose a free port; the backlog of 1 fits the single client.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// This timeout and the socket's make a missing connection or frame fail after 5 s instead
		// of hanging.
		server.setSoTimeout(5000);
		// Host and port must be stored before login(), which connects to the stored address.
		Preferences.storeIP("127.0.0.1");
		Preferences.storePort(server.getLocalPort());
		app.getClient().registerPacketArrivedListener(arrived::add);
		app.login();
		peer = server.accept();
		peer.setSoTimeout(5000);
		in = new DataInputStream(peer.getInputStream());
		out = peer.getOutputStream();
		byte[] head = read(4);
		// The body length is the little-endian u16 in header bytes 2 and 3; for example
		// head[2]=0x20 and head[3]=0x01 give 0x120 = 288 body bytes, and the whole frame is kept
		// in login.
		ByteBuffer frame = ByteBuffer.allocate(4 + (head[2] & 0xff | (head[3] & 0xff) << 8));
		frame.put(head).put(read(frame.remaining()));
		login = frame.array();
	}

	@After
	public void close() throws Exception {
		app.getClient().logout();
		peer.close();
		server.close();
	}

	private byte[] read(int n) throws Exception {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	private static byte[] frame(int command, int sequence, int serverHeader, byte[] body) {
		// Builds a server-side frame: command, sequence, server header and body length, with the
		// two u16 fields little-endian.
		ByteBuffer b = ByteBuffer.allocate(6 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) command).put((byte) sequence).putShort((short) serverHeader).putShort((short) body.length).put(body);
		return b.array();
	}

	private InPacket next() throws Exception {
		// Waits up to 5 s; a null means nothing arrived, which fails the test.
		InPacket p = arrived.poll(5, TimeUnit.SECONDS);
		assertNotNull(p);
		return p;
	}

	@Test
	public void sendsFramesAndHeartbeat() throws Exception {
		// login by IMSI: imsi(15), pin, u16 flags, type 3, two empty lengths, platform; length u16 LE
		byte[] platform = Valdalia.PLATFORM_INFO.getBytes();
		assertEquals(1, login[0]);
		// 16 + 2 + 1 + 4 covers IMSI plus pin, flags, type and the two u16 lengths, so the body is
		// 23 bytes plus the platform text, and type sits at offset 4 + 18.
		assertEquals(16 + 2 + 1 + 4 + platform.length, login.length - 4);
		assertEquals(app.getIMSI(), new String(login, 4, 15));
		assertEquals(3, login[4 + 18]);
		assertEquals(Valdalia.PLATFORM_INFO, new String(login, login.length - platform.length, platform.length));

		OutPacket list = new GetFriendListPacket();
		app.getClient().addSendPacket(new HeartBeatPacket());
		app.getClient().addSendPacket(list);
		// The heartbeat goes out as the two bytes 0x32 0x5B, then the friend-list request as
		// command 3 with its sequence and a zero length, in the order they were queued.
		assertArrayEquals(new byte[] { 0x32, 0x5B, 3, list.getSequence(), 0, 0 }, read(6));
	}

	@Test
	public void parsesSplitAndJoinedFramesAndConfirms() throws Exception {
		String uid = MD5.md5("13800000001", true);
		byte[] online = frame(33, 0, 0, uid.getBytes());
		// The first 9 bytes are the 6-byte header and 3 body bytes; the 300 ms pause makes the
		// client see a partial frame before the rest arrives.
		out.write(online, 0, 9);
		out.flush();
		Thread.sleep(300);
		out.write(online, 9, online.length - 9);
		byte[] suggestion = frame(21, 7, 0xFDA5, new byte[] { 1 }), setting = frame(11, 8, 0, new byte[] { 0 });
		// Two frames in one write check that the reader splits a buffer holding more than one
		// frame.
		out.write(ByteBuffer.allocate(suggestion.length + setting.length).put(suggestion).put(setting).array());

		assertEquals(uid, ((EventNotifyPacket) next()).getFriendPhone());
		SuggestionReplyPacket reply = (SuggestionReplyPacket) next();
		assertEquals(7, reply.getSequence());
		assertEquals(1, reply.getStatus());
		assertEquals(11, next().getCommand());
		// confirm bit set: Confirm 0x64 carries the low 10 bits of the server header
		byte[] confirm = read(6);
		assertEquals(0x64, confirm[0]);
		// 0xFDA5 & 0x3FF = 0x1A5, sent as a 2-byte body: the length bytes 2, 0, then the value
		// little-endian as A5, 01.
		assertArrayEquals(new byte[] { 2, 0, (byte) 0xA5, 0x01 }, new byte[] { confirm[2], confirm[3], confirm[4], confirm[5] });
	}

	@Test
	public void resendsUnansweredOnceThenTimesOut() throws Exception {
		ValdaliaClient client = app.getClient();
		OutPacket lost = new GetFriendListPacket(), answered = new GetFriendListPacket();
		client.addSendPacket(lost);
		client.addSendPacket(answered);
		// Both requests are 4-byte frames with empty bodies.
		read(8);
		out.write(frame(3, answered.getSequence(), 0, new byte[] { 0 }));
		assertEquals(answered.getSequence(), next().getSequence());

		// the 90 s deadlines are brought forward and the check run as its schedule would
		lost.setTimeout(0);
		answered.setTimeout(0);
		// The first check resends only lost, byte for byte, because answered got its reply.
		client.resendTrigger.call();
		assertArrayEquals(new byte[] { 3, lost.getSequence(), 0, 0 }, read(4));
		lost.setTimeout(0);
		// With the deadline moved again, the second check gives up: an ErrorPacket with
		// ERROR_TIMEOUT that refers to the same lost object.
		client.resendTrigger.call();
		ErrorPacket error = (ErrorPacket) next();
		assertEquals(ErrorPacket.ERROR_TIMEOUT, error.getErrorCode());
		assertSame(lost, error.getTimeoutPacket());
		// the answered packet was never resent: the next bytes out are a heartbeat's
		client.addSendPacket(new HeartBeatPacket());
		assertArrayEquals(new byte[] { 0x32, 0x5B }, read(2));
	}

	@Test
	public void serverCloseBreaksConnection() throws Exception {
		// Closing the accepted socket ends the client's stream, which is reported as
		// ERROR_CONNECTION_BROKEN.
		peer.close();
		assertEquals(ErrorPacket.ERROR_CONNECTION_BROKEN, ((ErrorPacket) next()).getErrorCode());
	}
}

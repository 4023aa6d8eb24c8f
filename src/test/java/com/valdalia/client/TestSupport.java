/*
 * Test fixtures shared by every test class. server() lazily starts one StandInServer per class
 * load. app() resets the per-Application singletons, dispatcher and service records whenever
 * Robolectric hands out a new Application, then points the JVM and socket preferences at that
 * server. logIn and Peer register users on the server; waitFor and Peer.expect poll for at most 20
 * s while idling the main looper so posted work keeps running. Peer reads frames on its own daemon
 * thread and confirms each frame that asks for it.
 */
package com.valdalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdalia.client.activity.AutoService;
import com.valdalia.client.activity.PopActivity;
import com.valdalia.client.activity.R;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.cache.ValdaliaCacheManager;
import com.valdalia.client.location.ZuLocationManager;
import com.valdalia.client.util.DBAdapter;
import com.valdalia.client.util.MsgManager;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.OutPacket;
import com.valdalia.client.packets.PacketParser;
import com.valdalia.client.packets.out.ConfirmPacket;
import com.valdalia.client.packets.out.LoginPacket;
import com.valdalia.client.util.MD5;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.util.ValdaliaDispatch;

import standin.StandInServer;

/** Shared by the tests: a stand-in server, the app pointed at it, bounded waits, and a peer client. Robolectric loads
 * this class once per sandbox (test configuration), so each sandbox has its own server; app() points the JVM's proxy
 * settings at it each time. */
public final class TestSupport {
	/**
	 * The server is created once per class load, that is once per sandbox, and server() is
	 * synchronized so concurrent callers share it.
	 */
	private static StandInServer server;
	/**
	 * Counter behind newPhone, incremented under the class lock.
	 */
	private static int users;

	public static synchronized StandInServer server() {
		if (server == null) {
			try {
				server = new StandInServer();
				// A failed start is rethrown unchecked and leaves server null, so the next call
				// tries again.
				server.start();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/**
	 * The Application whose state was last reset, compared by identity in app().
	 */
	private static Application resetFor;

	/** The running app, its client pointed at the stand-in server. Robolectric makes a new app for each test but keeps
	 * static fields and threads, so the earlier app's connection, the app's singletons and its dispatcher's pending tasks
	 * are dropped once per app, as a new process would start without them. */
	public static ValdaliaApp app() {
		Application app = RuntimeEnvironment.getApplication();
		if (resetFor != app) {
			if (resetFor != null) { // the earlier test's app goes offline and its packet thread finishes, as its process would end
				ValdaliaClient client = ((ValdaliaApp) resetFor).getClient();
				// The earlier app's client is logged out, and a no-op task queued after it is
				// awaited for up to 20 s; a timeout is not reported and the reset goes on.
				client.logout();
				CountDownLatch done = new CountDownLatch(1);
				client.submit(() -> {
					done.countDown();
					return null;
				});
				try {
					done.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			resetFor = app;
			try {
				// bound to the new app, never left empty: a timer of the earlier app (CheckFailureMessageTask) would make
				// them again for that app; MsgManager reads the user's friends, so it is made on first use
				ValdaliaApp a = (ValdaliaApp) app;
				// Each singleton's _instance is replaced with one bound to the new app; MsgManager
				// is set to null so it is built on first use.
				Object[][] fresh = { { DBAdapter.class, new DBAdapter(a) }, { ValdaliaCacheManager.class, new ValdaliaCacheManager(a) },
						{ ZuLocationManager.class, new ZuLocationManager(a, ZuLocationManager.Provider.BAIDU, ZuLocationManager.Provider.GOOGLE) },
						{ MsgManager.class, null } };
				for (Object[] f : fresh) {
					// A missing field throws NoSuchFieldException, which the catch below turns
					// into an IllegalStateException.
					Field field = ((Class<?>) f[0]).getDeclaredField("_instance");
					field.setAccessible(true);
					field.set(null, f[1]);
				}
				Field pool = ValdaliaDispatch.class.getDeclaredField("executor");
				pool.setAccessible(true);
				((ScheduledExecutorService) pool.get(null)).shutdownNow();
				pool.set(null, Executors.newScheduledThreadPool(3));
				// An empty running-services list makes AutoService look stopped for the new app
				// until runServices registers it.
				shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<RunningServiceInfo>());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		// The JVM proxy settings and the IP and port preferences are set on every call, not only
		// when the app changes.
		server().configureJvm();
		Preferences.storeIP("127.0.0.1");
		Preferences.storePort(server().getTcpPort());
		return (ValdaliaApp) RuntimeEnvironment.getApplication();
	}

	/** A phone number no other test uses. */
	public static synchronized String newPhone() {
		// For example, the first call (users = 1) with nanoTime % 1000 = 437 gives 13800000000 + 1
		// + 437000 = 13800437001.
		return String.valueOf(13800000000L + (++users) + 1000L * (System.nanoTime() % 1000));
	}

	private static AutoService service;
	private static Application serviceApp;

	/** Runs the services the app started: Robolectric only records startService, so the one AutoService is made here. */
	public static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		// Drains every recorded startService intent; intents for other services are consumed and
		// ignored.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (!AutoService.class.getName().equals(i.getComponent().getClassName()))
				continue;
			// One AutoService is built per app and listed as running; later intents reuse it.
			if (serviceApp != app) {
				service = Robolectric.buildService(AutoService.class, i).create().get();
				serviceApp = app;
				RunningServiceInfo info = new RunningServiceInfo();
				info.service = i.getComponent();
				shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
			}
			// Each intent is delivered with flags 0 and startId 1.
			service.onStartCommand(i, 0, 1);
		}
	}

	/** Runs the main looper and the started services until the condition holds, for at most 20 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The condition is checked before the deadline, so a condition that becomes true late
		// still passes; fail throws an AssertionError.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			runServices();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// A last idle runs whatever was posted while the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the friend picker this activity asked for, ticks the friends with these uids and returns the pick. */
	public static void pickFriends(Activity caller, String... uids) {
		ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
		// The caller must have asked for the picker with style 6.
		assertEquals(6, asked.intent.getIntExtra("style", 0));
		PopActivity pop = Robolectric.buildActivity(PopActivity.class, asked.intent).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.findViewById(R.id.multireceiver_list);
		// Measuring and laying out at 480×2000 makes the ListView create its rows; rows below 2000
		// px are not created and cannot be ticked.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < list.getChildCount(); i++)
			if (Arrays.asList(uids).contains(((TextView) list.getChildAt(i).findViewById(R.id.multifriend_phone)).getText().toString()))
				list.getChildAt(i).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The picker's result intent is handed back to the caller as RESULT_OK.
		shadowOf(caller).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(pop).getResultIntent());
	}

	/** Registers the user on the stand-in server and logs the app in with account and password, as LoginActivity stores them. */
	public static FriendDataItem logIn(String phone, String password, String nick) {
		server().addUser(phone, password, nick);
		ValdaliaApp app = app();
		Preferences.storeAccounts(phone);
		Preferences.storepassword(password);
		// Login fashion 1 goes with the stored account and password.
		Preferences.storeLoginFashion(1);
		// The service is started and run before login() is called.
		app.startAutoService();
		runServices();
		app.login();
		// Waits until the user is logged in and no login is still in progress.
		waitFor("login", () -> app.getUser_2() != null && app.getUser_2().isLogged() && !ValdaliaClient.isLogining());
		return app.getUser_2();
	}

	/** A second user: a client of the stand-in server speaking the protocol through the project's packet classes. */
	public static class Peer implements AutoCloseable {
		public final String phone, uid;
		private final Socket socket;
		/**
		 * Filled by the reader thread and drained by expect.
		 */
		private final BlockingQueue<InPacket> in = new LinkedBlockingQueue<InPacket>();

		public Peer(String phone, String password, String nick) throws IOException {
			this.phone = phone;
			uid = MD5.md5(phone, true);
			server().addUser(phone, password, nick);
			socket = new Socket("127.0.0.1", server().getTcpPort());
			Thread reader = new Thread(this::read);
			reader.setDaemon(true);
			reader.start();
			// The constructor blocks in expect until a command 1 packet arrives, so the peer is
			// logged in when it returns, or the test fails after 20 s.
			send(new LoginPacket("000000000000000", (byte) 1, phone, password, (byte) 1));
			expect(p -> p.getCommand() == 1);
		}

		public void send(OutPacket p) throws IOException {
			// The packet is filled little-endian, and only the bytes up to the buffer's position
			// are written.
			ByteBuffer buf = ByteBuffer.allocate(0x10004).order(ByteOrder.LITTLE_ENDIAN);
			p.fill(buf);
			OutputStream out = socket.getOutputStream();
			out.write(buf.array(), 0, buf.position());
			out.flush();
		}

		/** The next packet the server sends that matches, within 20 s (the main looper runs meanwhile). */
		public InPacket expect(Predicate<InPacket> match) {
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end) {
				try {
					// Packets that do not match are dropped, not put back, so a later expect
					// cannot see them.
					InPacket p = in.poll(20, TimeUnit.MILLISECONDS);
					if (p != null && match.test(p))
						return p;
				} catch (InterruptedException e) {
					// An interrupt ends the wait early and falls through to fail.
					break;
				}
				shadowOf(Looper.getMainLooper()).idle();
			}
			fail("peer " + phone + " got no matching packet");
			return null;
		}

		private void read() {
			try {
				DataInputStream data = new DataInputStream(socket.getInputStream());
				PacketParser parser = new PacketParser();
				// Runs until a read fails; close() makes the blocking read throw, which ends the
				// thread quietly.
				while (true) {
					byte[] head = new byte[6];
					data.readFully(head);
					// The body length is the little-endian short in bytes 4–5; for example 09 00
					// gives 9, so the frame is 6 + 9 = 15 bytes.
					int length = (head[4] & 0xff) | (head[5] & 0xff) << 8;
					byte[] frame = new byte[6 + length];
					System.arraycopy(head, 0, frame, 0, 6);
					data.readFully(frame, 6, length);
					int serverHdr = (head[2] & 0xff) | (head[3] & 0xff) << 8;
					// Bit 15 of header bytes 2–3 asks for confirmation; its low 10 bits are sent
					// back before the frame is parsed.
					if ((serverHdr & 0x8000) != 0)
						send(new ConfirmPacket((short) (serverHdr & 0x3ff)));
					InPacket p = parser.parseIncoming(ByteBuffer.wrap(frame));
					// Frames the parser returns null for are dropped.
					if (p != null)
						in.add(p);
				}
			} catch (Exception e) {
				// closed
			}
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}

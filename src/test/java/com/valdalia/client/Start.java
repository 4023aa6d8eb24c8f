/*
 * Runs the whole app against its own StandInServer as one Robolectric test. The launcher activity
 * is looked up through the package manager, and any screen that finishes as it starts is replaced
 * by the activity it started. The main looper is idled, the visible texts are printed depth-first
 * and the decor view is drawn into a PNG. The server is stopped in a finally block whatever fails.
 */
package com.valdalia.client;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdalia.client.util.Preferences;

import standin.StandInServer;

/**
 * The start command (README): starts the stand-in server, points the app at it, launches the manifest's
 * launcher activity, follows the screens it opens, prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer();
		server.start();
		// The JVM and the socket preferences are pointed at the server before any activity starts,
		// so requests made during startup already reach it.
		server.configureJvm();
		Preferences.storeIP("127.0.0.1");
		Preferences.storePort(server.getTcpPort());
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage("com.valdalia.client.activity");
			// Takes the first MAIN/LAUNCHER match in the package; an empty result throws
			// IndexOutOfBoundsException.
			String name = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(launch, 0).get(0).activityInfo.name;
			Activity shown = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
			// The chain is followed only while the current screen is finishing, so it stops at the
			// first screen that stays open even if that screen started another.
			for (Intent next; (next = shadowOf(shown).getNextStartedActivity()) != null && shown.isFinishing();)
				shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			// Idling runs posted main-thread work so the views hold their final texts before they
			// are read.
			shadowOf(Looper.getMainLooper()).idle();
			View root = shown.getWindow().getDecorView();
			System.out.println("Screen: " + shown.getClass().getSimpleName());
			print(root);
			// Math.max guards against a zero size, which createBitmap rejects; a view never laid
			// out gives a 1×1 image.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/start.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	/**
	 * A hidden view skips its whole subtree; non-empty TextView texts, which include buttons and
	 * edit fields, print two-space indented in child order.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}

/*
 * Timer task that uploads the user's current position while logged in. It skips the upload unless
 * the position moved far enough or enough time has passed. lastTime is static and the body locks
 * on the class, so all instances share one throttle.
 */
package com.valdalia.client.net;

import android.location.Location;

import com.valdalia.client.Valdalia;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.Position;

import java.util.TimerTask;

/**
 * 上传我的位置：移动了UPLOAD_LOCATION_DISTANCE米以上，或距上次上传已过UPLOAD_LOCATION_FREQUENCY。
 * uploadPositionMode为0时走HTTP，否则走TCP
 */
public class UploadLocation extends TimerTask {
	private static long lastTime;
	private ValdaliaApp app;

	public UploadLocation(ValdaliaApp app) {
		this.app = app;
	}

	/** One upload at a time; the position counts as uploaded once sent, so a second source's fix of the same place is not sent again. */
	@Override
	public void run() {
		synchronized (UploadLocation.class) {
			if (!app.isLoggedIn())
				return;
			Position pos = app.getUser_2().getPosition();
			Position last = app.lastUploadPosition;
			long now = System.currentTimeMillis();
			if (pos == null)
				return;
			// Within the interval, a move below the distance threshold is skipped. After the
			// interval, or with no earlier upload, it always uploads.
			if (last != null && now - lastTime < Valdalia.UPLOAD_LOCATION_FREQUENCY) {
				float[] distance = new float[1];
				Location.distanceBetween(last.getLat(), last.getLon(), pos.getLat(), pos.getLon(), distance);
				if (distance[0] < Valdalia.UPLOAD_LOCATION_DISTANCE)
					return;
			}
			lastTime = now;
			app.lastUploadPosition = pos;
			// The TCP path sends coordinates as integer millionths of a degree, so longitude
			// 116.397 becomes 116397000; accuracy is cast to a short.
			if (app.uploadPositionMode == 0)
				new Geocoders(app).uploadPosition(pos, 0);
			else
				app.uploadGPS((int) (pos.getLon() * 1E6), (int) (pos.getLat() * 1E6), (short) pos.getAccuracy());
		}
	}
}

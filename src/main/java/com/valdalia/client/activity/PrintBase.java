/*
 * Loads one person's tracked positions from an HTTP service and shows them both as a date-grouped
 * list and as map markers. The constructor registers for app packets and starts
 * getPrintsHttpAsync. Its handle parses the reply, and initListView then fills the list and calls
 * initOverlay, which builds markers, indexes them by timestamp in itemMaps and fits the map.
 * showTip later uses itemMaps to select a point. Subclasses supply the map operations through the
 * abstract methods.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.beans.Position;
import com.valdalia.client.events.IPacketListener;
import com.valdalia.client.net.HttpAsync;
import com.valdalia.client.packets.ErrorPacket;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.OutPacket;
import com.valdalia.client.packets.UnknownInPacket;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.widget.OverlayItem;
import com.valdalia.client.widget.PrintSimpleAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PrintBase implements IPacketListener {

	public PrintBase(Activity activity, ListView lv) {
		this.activity = activity;
		this.printListView = lv;
		app = (ValdaliaApp) activity.getApplication();
		// Removing first keeps this instance from being registered twice; onDestroy removes it
		// again.
		app.removePacketArrivedListener(this);
		app.registerPacketArrivedListener(this);
		String name = activity.getIntent().getStringExtra("name");
		if (name != null) {
			TextView titleV = (TextView) activity.findViewById(R.id.print_title);
			titleV.setText(name + "的足迹");
		}
		id = activity.getIntent().getStringExtra("id");
		// Without an id no request is made, and the list stays empty.
		if (id != null && !"".equals(id)) {
			// A negative stored choice falls back to index 4; the chosen entry of print_nums is
			// parsed as the number of points to request.
			int index = Preferences.getPrintsCheckedItem() < 0 ? 4 : Preferences.getPrintsCheckedItem();
			String num = activity.getResources().getStringArray(R.array.print_nums)[index];
			new getPrintsHttpAsync(id, "正在请求足迹...", Integer.parseInt(num), activity).execute();
		}
	}

	public void onPause() {
		MobclickAgent.onPause(activity);
	}

	public void onResume() {
		MobclickAgent.onResume(activity);
	}

	@Override
	public void packetArrived(InPacket packet) {
		if (packet instanceof UnknownInPacket) {
			// unknown packets are ignored
		} else if (packet instanceof ErrorPacket) {
			processErrorPacket(packet);
		}
	}

	private Activity activity;
	private ValdaliaApp app;
	private ListView printListView;
	private String id;
	/**
	 * Keyed by String.valueOf(time), which is also the timestamp text in each list row. Two
	 * positions with the same time keep only the later item here, although both stay on the
	 * overlay.
	 */
	private HashMap<String, OverlayItem> itemMaps = new HashMap<String, OverlayItem>();

	/**
	 * Only the back key is acted on: it closes the activity.
	 */
	public void onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activity.finish();
		}
	}

	public void onDestroy() {
		app.removePacketArrivedListener(this);
	}

	private void initListView(ArrayList<Position> poss) {
		// An empty result, including a failed request or unparsable reply, only shows a toast;
		// initOverlay is skipped, so mapAdapter never sees an empty list.
		if (poss == null || poss.size() == 0) {
			Toast.makeText(activity, R.string.noprint, Toast.LENGTH_SHORT).show();
			return;
		}
		PrintSimpleAdapter adapter = new PrintSimpleAdapter(activity, creatMap(poss), R.layout.printitem, new String[] { "time",
				"timestamp", "bg" }, new int[] { R.id.print_time, R.id.print_timestamp, R.id.print_layout });
		printListView.setAdapter(adapter);
		printListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			}
		});
		initOverlay(poss);
	}

	public class getPrintsHttpAsync extends HttpAsync {

		public getPrintsHttpAsync(String uids, String msg, int scale, Context context) {
			// Only the id list is URL-encoded; the uid, count and key are appended as they are.
			String url = "http://api.tracker.example/P/?action=track"+"&who=" + encodeParam(uids) + "&uid="
					+ app.getMasterUid() + "&num=" + scale + "&key="
					+ app.getUser_2().getAuthStr();
			super.init(context, url);
			super.setProgressBar(msg);
		}

		@Override
		public void handle(String result) {
			ArrayList<Position> poss = new ArrayList<Position>();
			// A null result, a status other than 1 or a JSON error all leave poss empty.
			if (result != null) {
				try {
					JSONObject jo = new JSONObject(result);
					poss = new ArrayList<Position>();
					if (jo.getInt("status") == 1) {
						JSONArray jsArr = jo.getJSONArray("data");
						// Tracks from every entry in data are flattened into one list in reply
						// order; entries whose err is non-zero are skipped.
						for (int i = 0; i < jsArr.length(); i++) {

							JSONObject track = jsArr.getJSONObject(i);

							if (track.getInt("err") == 0) {
								JSONArray reArr = track.getJSONArray("track");
								for (int j = 0; j < reArr.length(); j++) {
									JSONObject re = reArr.getJSONObject(j);
									Position pos = new Position();
									// Coordinates arrive as integers scaled by a million, so
									// 116400000 becomes 116.4.
									pos.setLon((float) ((re.getInt("longitude") / (1E6))));
									pos.setLat((float) ((re.getInt("latitude") / (1E6))));
									// Times arrive in seconds and are stored in milliseconds, so
									// 1300000000 becomes 1300000000000.
									pos.setTime((long) (re.getLong("time") * 1000.0));
									poss.add(pos);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			initListView(poss);
		}
	}

	public void showTip(View v) {
		// The row's hidden timestamp picks the item. Date header rows carry the timestamp of their
		// day's first point, so tapping a header selects that point.
		TextView timestamp = (TextView) v.findViewById(R.id.print_timestamp);
		String time = timestamp.getText().toString();
		// Removing and re-adding the same item resets its place on the overlay before its address
		// is requested.
		removeOverlayItem(itemMaps.get(time));
		addOverlayItem(itemMaps.get(time));
		getAddress(itemMaps.get(time));
		// Zoom is raised to at least 11 but never lowered: a current level of 8 becomes 11, while
		// 14 stays 14.
		setZoomAndCenter(itemMaps.get(time).getPosition().getLat(), itemMaps.get(time).getPosition().getLon(), getZoomLevel() > 11?getZoomLevel():11);
		// All tips are cleared first, so exactly one item is shown with its tip after the loop.
		Iterator<Map.Entry<String, OverlayItem>> iter = itemMaps.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, OverlayItem> entry = iter.next();
			entry.getValue().setTipStatus(false);
		}
		itemMaps.get(time).setTipStatus(true);
		postInvalidate();
	}

	private void initOverlay(ArrayList<Position> poss) {
		for (Position pos : poss) {
			// Each marker's label is its distance from the user's current position, which is empty
			// when that position is unknown.
			OverlayItem item = new OverlayItem(pos, getDistance(pos.getLat(), pos.getLon()), 0.0F);
			addOverlayItem(item);
			itemMaps.put(String.valueOf(pos.getTime()), item);
		}
		mapAdapter(poss);
		postInvalidate();
	}

	public void mapAdapter(ArrayList<Position> poss) {
		// The first point always seeds the bounds unchecked; later points count only when latitude
		// is strictly between 0 and 90 and longitude between -180 and 180.
		float maxLon = poss.get(0).getLon();
		float minLon = maxLon;
		float maxLat = poss.get(0).getLat();
		float minLat = maxLat;
		for (int i = 1; i < poss.size(); i++) {
			float lat = poss.get(i).getLat();
			float lon = poss.get(i).getLon();
			if ((lat > 0.0F) && (lat < 90.0F) && (lon > -180.0F) && (lon < 180.0F)) {
				if (lon > maxLon) maxLon = lon;
				if (lon < minLon) minLon = lon;
				if (lat > maxLat) maxLat = lat;
				if (lat < minLat) minLat = lat;
			}
		}
		// Passes centre and span: points (30, 120) and (31, 121.5) give centre (30.5, 120.75) and
		// spans 1 and 1.5.
		adapter((maxLat + minLat) / 2.0F, (maxLon + minLon) / 2.0F, maxLat - minLat, maxLon - minLon);
	}

	public abstract void adapter(float lat, float lon, float latZoom, float lonZoom);

	public abstract void postInvalidate();

	public abstract void setZoomAndCenter(float lat, float lon, int z);

	public abstract int getZoomLevel();

	public abstract void getAddress(OverlayItem item);

	public abstract void addOverlayItem(OverlayItem item);

	public abstract void removeOverlayItem(OverlayItem item);

	private java.lang.String getDistance(float desLat, float desLon) {
		String distance = "距离";
		// distanceBetween writes the distance in metres to index 0 and the initial bearing to
		// index 1 when the array holds two.
		float[] results = new float[RESULT_ARRAY_SIZE];
		if (app.getUser_2() == null || app.getUser_2().getPosition() == null) return "";
		Position mypos = app.getUser_2().getPosition();
		Location.distanceBetween(desLat, desLon, mypos.getLat(), mypos.getLon(), results);
		// 1534 m formats as 1.5 with the kilometre suffix, 850.4 m as 850 with the metre suffix,
		// and 0 m yields an empty label.
		if (results[RESULT_DISTANCE_PROPERTY_INDEX] >= 1000) {
			DecimalFormat df = new DecimalFormat("0.#");
			distance += df.format(results[RESULT_DISTANCE_PROPERTY_INDEX] / 1000) + "千米";
		} else if (results[RESULT_DISTANCE_PROPERTY_INDEX] > 0) {
			DecimalFormat df = new DecimalFormat("0");
			distance += df.format(results[RESULT_DISTANCE_PROPERTY_INDEX]) + "米";
		} else {
			distance = "";
		}
		return distance;
	}

	private ArrayList<HashMap<String, ?>> creatMap(ArrayList<Position> poss) {
		ArrayList<HashMap<String, ?>> list = new ArrayList<HashMap<String, ?>>();
		String date = "";
		for (Position pos : poss) {
			long time = pos.getTime();
			// A header row is inserted whenever a point's date differs from the previous one. Two
			// points on one day and one on the next give five rows: header, time, time, header,
			// time.
			if (!FuncUtils.getDate(time).equals(date)) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("timestamp", String.valueOf(time));
				map.put("time", FuncUtils.getMonthAndDate(time));
				// The bg value picks the row background, telling date headers from time rows.
				map.put("bg", R.drawable.datebg);
				list.add(map);
				date = FuncUtils.getDate(time);
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("timestamp", String.valueOf(time));
			map.put("time", FuncUtils.getHourAndMinute(time));
			map.put("bg", R.drawable.timebg);
			list.add(map);
		}
		return list;
	}

	private void processErrorPacket(InPacket packet) {
		ErrorPacket errorPacket = (ErrorPacket) packet;
		OutPacket timeoutPacket = errorPacket.getTimeoutPacket();
		// Only error packets carrying a timed-out request produce a toast; other errors pass
		// silently.
		if (timeoutPacket != null) {
			timeoutPacket.getCommand();
			Toast.makeText(activity, "未处理请求", Toast.LENGTH_SHORT).show();
		}
	}

	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported on Java, so this wrap only turns the checked exception
			// into an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	private static final int RESULT_ARRAY_SIZE = 2;
	private static final int RESULT_DISTANCE_PROPERTY_INDEX = 0;

}

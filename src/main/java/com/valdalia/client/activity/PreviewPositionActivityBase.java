/*
 * Holds the map-independent part of the position preview. The constructor reads lat, lon, addr,
 * title, radius and zoom from the hosting activity's intent, shows the title and draws one
 * OverlayItem through the abstract map operations a subclass supplies. myItem is the single marker
 * on screen, and each draw removes the previous one first. locateMe centers on the user's stored
 * position; if there is none, it starts a GetPositionTask whose callback tries once more without
 * fetching again. Because the constructor already calls the abstract methods, a subclass must have
 * its map and overlay ready before constructing it.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.beans.Position;
import com.valdalia.client.location.GetPositionAsync;
import com.valdalia.client.widget.OverlayItem;

public abstract class PreviewPositionActivityBase {
	private static final String TAG = "PreviewPositionActivity";
	private ValdaliaApp app;

	public abstract void adapter(float lat, float lng, float width,
			float height);

	public abstract void setZoomAndCenter(float lat, float lng, int zoomLevel);

	public abstract int getZoomLevel();

	public abstract void invalidate();

	public abstract void addOverlayItem(OverlayItem item);

	public abstract void postInvalidate();
	
	public abstract void removeOverlayItem(OverlayItem item);

	private int zoom;
	
	OverlayItem myItem;
	Activity activity;

	public PreviewPositionActivityBase(Activity activity) {
		app = (ValdaliaApp) activity.getApplication();
		this.activity = activity;

		float lat = activity.getIntent().getFloatExtra("lat", 0);
		float lon = activity.getIntent().getFloatExtra("lon", 0);
		String addr = activity.getIntent().getStringExtra("addr");
		String title = activity.getIntent().getStringExtra("title");
		
		float rad = activity.getIntent().getFloatExtra("radius", 0);
		
		// Defaults to 11 when the intent carries no zoom.
		zoom = activity.getIntent().getIntExtra("zoom", 11);

		// findViewById needs the activity's content view in place, so this object must be built
		// after setContentView.
		if (title != null) {
            
            TextView tvTitle = (TextView) activity.findViewById(R.id.tabmap_title);
    		tvTitle.setText(title);

		}

		drawPosition(lat, lon, addr, title, rad);

	}

	public void onPause() {
		MobclickAgent.onPause(activity);
	}

	public void onResume() {
		MobclickAgent.onResume(activity);
	}

	protected void drawPosition(float lat, float lng, String addr, String title,
			float radius) {

		// (0,0) is treated as no position: with the lat and lon extras both missing, each defaults
		// to 0 and nothing is drawn.
		if (lat == 0.0f && lng == 0.0f)
			return;

		Position position = new Position();
		position.setLat(lat);
		position.setLon(lng);
		position.setAddress(addr);
		if (null != myItem)
			removeOverlayItem(myItem);
		myItem = new OverlayItem(position, null, radius);

		float center_lng = activity.getIntent().getFloatExtra("center_lng", 0);
		float center_lat = activity.getIntent().getFloatExtra("center_lat", 0);

		// The center override applies only when both center extras are non-zero.
		if (center_lng != 0f && center_lat != 0f) {
			myItem.setCenter_lat(center_lat);
			myItem.setCenter_lng(center_lng);
		}

		myItem.setDrawType(3);
		addOverlayItem(myItem);
		setZoomAndCenter(lat, lng, zoom);
	}

	protected void drawMyPosition() {
		Position myPos = app.getUser_2().getPosition();

		if ((myPos == null) || (myPos.getLat() == 0.0f && myPos.getLon() == 0.0f) )
			return;
		if(null != myItem)
			removeOverlayItem(myItem);
		myItem = new OverlayItem(myPos, null, 0);
		addOverlayItem(myItem);
	}

	/**
	 * 定位我的位置：已有位置信息时居中并绘制，缩放等级至少为11；
	 * 否则在需要提示时从服务器获取位置信息。
	 * */
	public void locateMe(boolean showTip) {
		Position myPosition = app.getUser_2().getPosition();
		// Zoom is raised to at least 11, so a current level of 8 becomes 11 while 14 stays 14.
		if (myPosition != null) {
			setZoomAndCenter(myPosition.getLat(), myPosition.getLon(),
					getZoomLevel() >= 11 ? getZoomLevel() : 11);
			drawMyPosition();
			invalidate();
		} else {
				if (myItem != null)
					removeOverlayItem(myItem);
				if (showTip) {
					if (app.isNetWorkAvailable()) {
						new GetPositionTask(activity).execute();
					} else {
						Toast.makeText(activity, R.string.locationerror,
								Toast.LENGTH_SHORT).show();
					}
				}
		}
	}

	public class GetPositionTask extends GetPositionAsync {

		public GetPositionTask(Activity activity) {
			super(activity);
		}

		@Override
		public void handle(Position position) {
			// Passes false, so a position that is still missing after the fetch starts no further
			// fetch and shows no toast.
			locateMe(false);
		}
	}

}

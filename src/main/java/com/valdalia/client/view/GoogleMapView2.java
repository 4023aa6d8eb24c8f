/*
 * Sets up the second map screen on top of MapViewBase, which holds the friend-location logic.
 * init() locates the MapView, disables its zoom buttons, adds a FriendOverlay2 and creates the
 * inner adapter. The adapter routes MapViewBase's hooks to a NoGoogle helper, the MapView and that
 * overlay. The outer methods only pass calls through to the adapter, so calling any of them before
 * init() fails on a null adapter. The host activity has to be a MainTabActivity2 for the
 * progress-bar hook's cast to succeed.
 */
package com.valdalia.client.view;

import android.app.Activity;
import android.view.View;

import com.amap.mapapi.map.MapView;
import com.valdalia.client.activity.MainTabActivity2;
import com.valdalia.client.activity.R;
import com.valdalia.client.beans.PositionResponsion;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.model.MapBaseView;
import com.valdalia.client.view.map.NoGoogle;
import com.valdalia.client.widget.FriendOverlay2;
import com.valdalia.client.widget.FriendOverlayBase;

import java.util.ArrayList;

public class GoogleMapView2 extends MapBaseView {
	/**
	 * Assigned in init(); null before that.
	 */
	MapViewBaseAdapter adapter;
	private MapView mapview;
	private FriendOverlay2 mapOverlay;
	private Activity activity;

	public GoogleMapView2(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void initFriend(){
		adapter.initFriend();
	}
	@Override
	public void initMapFriendsView(){
		adapter.initMapFriendsView();
	}
	@Override
	public void selectFriend(View clickedView){
		adapter.selectFriend(clickedView);
	}
	@Override
	public void checkFriend(View clickedView){
		adapter.checkFriend(clickedView);
	}
	/**
	 * This boxed overload and the primitive one both reach the same adapter method.
	 */
	public void locateMe(Boolean isResume){
		adapter.locateMe(isResume);
	}
	@Override
	public void getPositonsByHttp(String strFriendsUid){
		adapter.getPositonsByHttp(strFriendsUid);
	}
	@Override
	public void getAllPosition(){
		adapter.getAllPosition();
	}
	@Override
	public void setTip(String curTip){
		adapter.setTip(curTip);
	}
	public void showFriendListDialog(){
		adapter.showFriendListDialog();
	}
	public void invalidate(){
		adapter.invalidate();
	}

	@Override
	public void init() {
		// Has to be set before the adapter is constructed, because the adapter's NoGoogle field
		// reads mapview as it initialises.
		mapview = (MapView) activity.findViewById(R.id.mapview);
		mapview.setBuiltInZoomControls(false);
		mapOverlay = new FriendOverlay2(activity, mapview);
		mapview.getOverlays().add(mapOverlay);
		adapter = new MapViewBaseAdapter(activity, mapOverlay);
		// Starting view: center on the given coordinates at zoom level 11, handled by the NoGoogle
		// helper.
		adapter.setZoomAndCenter(39.90817f, 116.39794f, 11);

	}

	@Override
	public void locateMe(boolean isResume) {
		adapter.locateMe(isResume);
	}

	@Override
	public void LocationFriends(ArrayList<PositionResponsion> arrPositionInfo,
			boolean isInitLoading) throws Exception {

	}

	/**
	 * Geometry and zoom go to NoGoogle, redraw and scroll requests to the MapView, and marker and
	 * tip handling to FriendOverlay2.
	 */
	class MapViewBaseAdapter extends MapViewBase {
		public MapViewBaseAdapter(Activity activity, FriendOverlay2 mapOverlay) {
			super(activity);
			this.mapOverlay = mapOverlay;
		}

		/**
		 * Holds the same FriendOverlay2 that init() attached to the map.
		 */
		FriendOverlay2 mapOverlay;
		/**
		 * Initialised once super(activity) has returned, from the mapview value current at that
		 * time.
		 */
		NoGoogle map = new NoGoogle(mapview);

		@Override
		public void adapter(float latitudeT, float longitudeT, float latitudeM,
				float longitudeM) {
			map.adapter(latitudeT, longitudeT, latitudeM, longitudeM);
		}

		@Override
		public void setZoomAndCenter(float latitude, float longitude, int zoom) {
			 map.setCenter(latitude, longitude);
			 map.setZoom(zoom);
		}

		@Override
		public int getZoomLevel() {
			return map.getZoomLevel();
		}

		@Override
		public void postInvalidate() {
			mapview.postInvalidate();
		}

		@Override
		public void invalidate() {
			mapview.invalidate();
		}

		@Override
		public void scrollBy(int x, int y) {
			mapview.getController().scrollBy(x, y);
		}

		@Override
		public void addTipItem(FriendOverlayBase.FriendOverlayItem item) {
			mapOverlay.addTipItem(item);
		}

		@Override
		public void removeOverlayItem(FriendOverlayBase.FriendOverlayItem curItem) {
			mapOverlay.removeOverlayItem(curItem);
		}

		@Override
		public void addOverlayItem(FriendOverlayBase.FriendOverlayItem item) {
			mapOverlay.addOverlayItem(item);
		}

		@Override
		public boolean isTip(String strFriendUid) {
			return mapOverlay.isTip(strFriendUid);
		}

		@Override
		public FriendOverlayBase.FriendOverlayItem hasItem(String strFriendUid) {
			return mapOverlay.hasItem(strFriendUid);
		}

		@Override
		public FriendOverlayBase.FriendOverlayItem createItem(FriendDataItem item,
				Boolean isMe, String distance) {
			return mapOverlay.createItem(item, isMe, distance);
		}

		@Override
		public void setTip(String strFriendUid) {
			mapOverlay.setTip(strFriendUid);
		}

		/**
		 * The outer activity is cast to MainTabActivity2, and any other activity type raises
		 * ClassCastException.
		 */
		@Override
		public void startProgressBar(String strName) {
			((MainTabActivity2) GoogleMapView2.this.activity).startProgressBar(strName);
		}
	}

}

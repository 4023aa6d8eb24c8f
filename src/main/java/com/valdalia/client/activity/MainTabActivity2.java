/*
 * Shows the same main map screen as MainTabActivity, but builds a GoogleMapView2 and sets map type
 * 2 on the adapter. onCreate creates and initialises the adapter, passes the boolean
 * "isGetFriendList" extra (false when absent) and stores this activity as the application's
 * mainActivity. maperView is assigned only in createMapView, so locateMe, initMapFriendsView and
 * onResume need that call to have run. Back and Home move the task to the background and keep the
 * activity alive.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.amap.mapapi.map.MapActivity;
import com.valdalia.client.model.IBaseActivity;
import com.valdalia.client.model.MapBaseView;
import com.valdalia.client.model.ValdaliaActivityAdapter;
import com.valdalia.client.view.GoogleMapView2;

/**
 * Main map screen with map type 2. Nearly every lifecycle callback and layout click handler is
 * forwarded to ValdaliaActivityAdapter, which MainTabActivity also uses.
 */
public class MainTabActivity2 extends MapActivity implements IBaseActivity {

	/**
	 * Assigned in onCreate and otherwise null; getAdapter exposes it.
	 */
	public ValdaliaActivityAdapter activityAdapter;

	/**
	 * Set only by createMapView.
	 */
	GoogleMapView2 maperView;

	@Override
	public MapBaseView getMapView() {
		return maperView;
	}

	@Override
	public MapBaseView createMapView() {
		maperView = new GoogleMapView2(this);
		return maperView;
	}

	public void locateMe(boolean tip) {
		maperView.locateMe(tip);
	}

	public void initMapFriendsView() {
		maperView.initMapFriendsView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityAdapter = new ValdaliaActivityAdapter(this);
		// Map type 2 must be set before init() runs.
		activityAdapter.setCurrentMapType(2);
		activityAdapter.init();
		boolean isGetfriend = getIntent().getBooleanExtra("isGetFriendList",
				false);
		// A missing extra is read as false.
		activityAdapter.setGetFriendList(isGetfriend);
		((ValdaliaApp) getApplication()).mainActivity = this;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		activityAdapter.onNewIntent(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		activityAdapter.onStart();
	}

	// 退出
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 1 is the only option; its selection is handled by the adapter.
		menu.add(Menu.NONE, 1, Menu.NONE, "退出");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return activityAdapter.onOptionsItemSelected(item);
	}

	// 销毁

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityAdapter.onDestroy();
	}

	@Override
	public void onAttachedToWindow() {
		// Here the adapter runs before super, the reverse of the order used by the other
		// callbacks.
		activityAdapter.onAttachedToWindow();
		super.onAttachedToWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home are passed to the adapter, then the task is moved to the background
		// instead of the activity being finished; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_HOME
				|| keyCode == KeyEvent.KEYCODE_BACK) {
			activityAdapter.onKeyDown(keyCode, event);
			return moveTaskToBack(true); // 后台运行
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		activityAdapter.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		activityAdapter.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the map before the adapter resumes.
		maperView.invalidate();
		activityAdapter.onResume();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// Required by MapActivity; false means no route is displayed.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		activityAdapter.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		activityAdapter.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return activityAdapter.onContextItemSelected(item);
	}

	@Override
	public void checkNewVersion(boolean isManual) {
		activityAdapter.checkNewVersion(isManual);
	}

	@Override
	public void setProgressBarText(String barText) {
		activityAdapter.setProgressBarText(barText);
	}

	@Override
	public void startProgressBar(String barText) {
		activityAdapter.startProgressBar(barText);
	}

	@Override
	public void startProgressBar(Activity activity, String barText) {
		activityAdapter.startProgressBar(this, barText);
	}

	@Override
	public void stopProgressBar() {
		activityAdapter.stopProgressBar();
	}

	/**
	 * The View parameter matches what a layout's android:onClick needs; onlogoff ignores it, while
	 * the other handlers below forward it unchanged.
	 */
	public void onlogoff(View v) {
		activityAdapter.onlogoff();
	}

	public void addReceiver(View v) {
		activityAdapter.addReceiver(v);
	}

	public void gotoExtendActivity(View v) {
		activityAdapter.gotoExtendActivity(v);
	}

	@Override
	public void gotoSetting() {
		activityAdapter.gotoSetting();
	}

	public void jiaHaoYou(View v) {
		activityAdapter.jiaHaoYou(v);
	}

	public void cannotGetPosition(View v) {
		activityAdapter.cannotGetPosition(v);
	}

	public void getPosition(View v) {
		activityAdapter.getPosition(v);
	}

	public void editMyNick(View v) {
		activityAdapter.editMyNick(v);
	}

	public void bindPhone(View view) {
		activityAdapter.bindPhone(view);
	}

	public void editMyFeeling(View view) {
		activityAdapter.editMyFeeling(view);
	}

	public void changeIcon(View view) {
		activityAdapter.changeIcon(view);
	}

	public void checkFriend(View view) {
		activityAdapter.checkFriend(view);
	}

	public void getFocus(View view) {
		activityAdapter.getFocus(view);
	}

	public void logme(View view) {
		activityAdapter.logme(view);
	}

	public void clearSearchKey(View view) {
		activityAdapter.clearSearchKey(view);
	}

	public void addRemind(View view) {
		activityAdapter.addRemind(view);
	}

	public void enterRemind(View view) {
		activityAdapter.enterRemind(view);
	}

	public void messageCtrl(View view) {
		activityAdapter.messageCtrl(view);
	}

	public void onClick(View view) {
		activityAdapter.onClick(view);
	}

	@Override
	public ValdaliaActivityAdapter getAdapter() {
		return activityAdapter;
	}
}

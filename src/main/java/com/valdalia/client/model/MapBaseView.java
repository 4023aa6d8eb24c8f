/*
 * Declares what a map screen must provide: setup, showing the user's own position, plotting
 * friends' positions from a list or from an HTTP lookup by phone, loading the friend list, and
 * choosing which friends appear. The fields are static, so every subclass instance shares one
 * temporary friend list, one clicked friend and one pair of add/remove logs. friendsNotOnMap is
 * read from Preferences once, when the class loads.
 */
package com.valdalia.client.model;

import android.view.View;

import com.valdalia.client.beans.PositionResponsion;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.util.Preferences;

import java.util.ArrayList;

public abstract class MapBaseView {
	private static final String TAG = "MapBaseView";
	protected static ArrayList<String> tmpFriends = new ArrayList<String>();
	protected static FriendDataItem friendClicked ;
	protected static ArrayList<String> dialogAddLog = new ArrayList<String>();// 添加好友模块
	protected static ArrayList<String> dialogRemoveLog = new ArrayList<String>();

	/**
	 * 不在地图上显示的好友
	 */
	protected static String friendsNotOnMap = Preferences.getFriendsNotOnMap();

	/**
	 * 地图初始化
	 */
	public abstract void init();

	/**
	 * 将我的位置显示在地图中心，参数：doCenter 是否将地图中心设置成我的位置
	 */
	public abstract void locateMe(boolean doCenter);

	/**
	 * 将好友的位置显示在地图上
	 * 
	 * @param positionList
	 *            ArrayList<PositionResponsion> 好友位置列表
	 * @param isCenter
	 *            boolean 是否将地图中心设置在好友位置中心
	 * @throws Exception
	 */
	public abstract void LocationFriends(
			ArrayList<PositionResponsion> positionList, boolean isCenter)
			throws Exception;

	/**
	 * 显示全部已共享的好友
	 */
	public abstract void getAllPosition();

	/**
	 * 查询手机对应的好友的位置信息
	 * 
	 * @param phone
	 */
	public abstract void getPositonsByHttp(String phone);

	/**
	 * 初始化好友列表
	 */
	public abstract void initFriend();

	/**
	 * 将初始化的好友在地图中显示
	 */
	public abstract void initMapFriendsView();

	/**
	 * 选择关注的人
	 * 
	 * @param v
	 */
	public abstract void selectFriend(View v);

	/**
	 * 添加好友查询标志
	 */
	public abstract void checkFriend(View v);

	/**
	 * 选择在地图上显示的好友
	 */
	public abstract void showFriendListDialog();

	/**
	 * UserCommonHandler calls this with the same phone number it has just passed to
	 * getPositonsByHttp.
	 */
	public abstract void setTip(String txt);
}

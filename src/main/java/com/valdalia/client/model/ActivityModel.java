/*
 * Base model that an activity passes itself to: the constructor keeps it both as an IBaseActivity
 * and, through a cast, as an Activity, and init sets window features and fetches the ValdaliaApp.
 * Location updates come in through onLocationChanged and are forwarded as code 13 to
 * sendHandlerMessage, which does nothing in this class. The protected fields hold view, paging,
 * flag and map-type state.
 */
package com.valdalia.client.model;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.events.ILocationListener;
import com.valdalia.client.util.Preferences;

import java.util.ArrayList;
import java.util.Date;

public class ActivityModel implements ILocationListener {
	private static final String TAG = "ActivityModel";
	public final static int REQUEST_ACTIVITY_MEMBER_VIEW = 1;
	public final static int REQUEST_ACTION_LOCATE_BUDDY = 2;
	
	public final static int REQUEST_CODE_NETWORKSET = 4;
	
	public final static int REQUEST_REMIND_EDIT = 5;
	public final static int REQUEST_ACTION_NEW_REMIND = 35;
	
	protected Activity activity;
	protected ValdaliaApp app;

	protected RelativeLayout viewlayout;
	protected ViewPager viewPager;
	protected ArrayList<View> pageViews;
	protected Button closePage;
	protected int arg = 0;
	protected boolean iamfront = false;
	protected boolean inviteReturn = false;
	
	protected boolean isStopTalk;
	
	protected IBaseActivity iActivity;
	
	protected boolean isStopLocation = false;
	protected boolean isFirst = true;
	protected boolean firstStarted = true;
	
	protected boolean isGetFriendList = false;
	
	protected int currentMapType = 0;			//普通地图
	
	public ActivityModel(IBaseActivity _activity){
		
		this.iActivity = _activity;
		// The cast requires the IBaseActivity to also be an Activity; any other implementation
		// throws ClassCastException here.
		setActivity((Activity)_activity);
	}

	protected boolean todayHasNotChecked() {
		// True when the stored last check time falls on a different local calendar day than now.
		// For example, a check at 23:50 yesterday reads as not checked today, while one at 00:10
		// today reads as checked. Comparing year, month and day separately treats all times on the
		// same date as equal, whatever the hour.
		boolean retVal = false;
		long t = Preferences.getLatesVersionCheckTime();
		Date dt = new Date(t);
		Date now = new Date();
		if((dt.getYear() != now.getYear())
				|| (dt.getMonth() != now.getMonth())
				|| (dt.getDate() != now.getDate()))
			retVal = true;
		return retVal;
	}
	
	/**
	 * requestWindowFeature only works before the content view is set, so call init() before
	 * setContentView. The application must be a ValdaliaApp.
	 */
	public boolean init(){
        activity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Until init runs, app is null unless setApp was called.
        app = ((ValdaliaApp)activity.getApplication()); 
		
        return true;
	}
	
	public void logme(View v) {
		MobclickAgent.onEvent(activity, "22");
	}	
	public boolean sendHandlerMessage(int arg0) {
		// Returns false and sends nothing here; onLocationChanged passes its code 13 through this
		// method.
		return false;
	}
	public void showToastView(String msgview) {
		
	}
	
	
	public ValdaliaApp getApp() {
		return app;
	}

	public void setApp(ValdaliaApp app) {
		this.app = app;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public int getCurrentMapType() {
		return currentMapType;
	}

	public void setCurrentMapType(int currentMapType) {
		this.currentMapType = currentMapType;
	}

	@Override
	public void onLocationChanged() {
		sendHandlerMessage(13);
	}
	
	public boolean getIsGetFriendList() {
		return isGetFriendList;
	}
	public void setGetFriendList(boolean isGetFriendList) {
		this.isGetFriendList = isGetFriendList;
	}
}

/*
 * Holds process-wide state for a location-sharing messaging client and passes actions from
 * activities to ValdaliaClient. onCreate reads the subscriber id, initializes Preferences, Maps,
 * FileUtil, WebPort and the client, and calls initApp once a stored phone (masterUid) exists.
 * setUser later writes the signed-in user into the friend cache; for a login it starts
 * AutoService, then fetches the friend list, resends failed messages and reports the end of init.
 * A connectivity receiver logs in when the network comes up unless isLogOut is set.
 * locationListeners also acts as the "initialized" flag: initApp returns early while it exists,
 * and signOut nulls it so the next setUser initializes again.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.valdalia.client.Valdalia;
import com.valdalia.client.ValdaliaClient;
import com.valdalia.client.ValdaliaProtocol;
import com.valdalia.client.beans.DBMessage;
import com.valdalia.client.beans.Group;
import com.valdalia.client.beans.Maps;
import com.valdalia.client.beans.Position;
import com.valdalia.client.beans.Remindlog;
import com.valdalia.client.beans.Setting;
import com.valdalia.client.beans.ValdaliaNotification;
import com.valdalia.client.cache.CacheCallback;
import com.valdalia.client.cache.DataItem;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.cache.Response;
import com.valdalia.client.cache.ResponseException;
import com.valdalia.client.cache.ValdaliaCacheManager;
import com.valdalia.client.db.DBModel;
import com.valdalia.client.events.ILocationListener;
import com.valdalia.client.events.IPacketListener;
import com.valdalia.client.events.IUpdateUIListener;
import com.valdalia.client.json.RemindJson;
import com.valdalia.client.location.RadioLocationProvider;
import com.valdalia.client.location.ZuLocationManager;
import com.valdalia.client.model.IBaseActivity;
import com.valdalia.client.net.TaskFinishClass;
import com.valdalia.client.net.UploadPictureTask;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.util.DBAdapter;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.MsgManager;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.util.RepeatCheckTask;
import com.valdalia.client.util.WebPort;
import com.valdalia.client.util.ZuLog;
import com.valdalia.client.util.ValdaliaDispatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ValdaliaApp extends Application {

	private static final String TAG ="ValdaliaApp";
	
	/**
	 * Reason codes for setUser: only SET_USER_LOGIN runs the post-login sequence, while any other
	 * value just stores the user and runs initApp.
	 */
	public static final byte SET_USER_LOGIN=1;
	public static final byte SET_USER_BIND=2;
	
	/**
	 * Runs on a Timer thread 100 after a login. It resends failed messages of the current user
	 * through re_send, taking at most the first 100 in the order DBAdapter returns them.
	 */
	public class CheckFailureMessageTask extends TimerTask{

    	@Override
    	public void run() {
    		if(getUser_2()!=null){
    			ArrayList<DBMessage> arrayList=getDBAdapter().getFailureMessage(getUser_2().getUid());
    			if(arrayList==null ||arrayList.size()==0){
    				return;
    			}
    			// Caps the batch: 250 failures give count 100, and 40 failures give count 40.
    			int count=100;
    			if(arrayList.size()<100){
    				count=arrayList.size();
    			}
    			//最多补发100条
    			while(count-->0){
    				// Removing index 0 on each pass sends the messages in list order.
    				DBMessage msg=arrayList.remove(0);
    				re_send(msg);
    			}
    		}
    	}
    }
	
	RadioLocationProvider radioProvider; // 基站定位任务
	private ValdaliaClient client;
	private AlarmManager alarmManager;
	private ConnectionChangeReceiver connectionChangeReceiver;
	/**
	 * Created lazily by registerUIUpdateListener or initApp, and kept across re-initialization so
	 * UI listeners registered earlier survive a new login.
	 */
	private ArrayList<IUpdateUIListener> listeners = null;
	private Boolean isSystemLocation =false;//用户定位是否使用系统定位
	public int uploadPositionMode=0;
	
	private ArrayList<DBMessage> resendMessag;//存储需要重新发送的消息
	private String tmpNick,tmpIconUrl,tmpFeeling;
	
	public static enum Mode{
		Init,
		Normal,
		Logoff
	}
	/**
	 * initApp sets Init and signOut sets Logoff when the app is in the background; Normal is not
	 * set in this class.
	 */
	private Mode mode = Mode.Init;
	
	public boolean frontRunning = false;
	/**
	 * Uid of the current user, loaded from the last stored phone; null or empty means no user, so
	 * initApp is skipped and getUser_2 returns null.
	 */
	private String masterUid = null;
	public String currentChatPhone = null; 
	public boolean useGoogleMap = true;
	public boolean isKeepAlive = false;
	/**
	 * Set by signOut and cleared by a SET_USER_LOGIN; while it is true the connectivity receiver
	 * does not log in.
	 */
	public boolean isLogOut = false;
	/** Signed out by a login elsewhere; cleared when the user signs out from the dialog or the menu. */
	public boolean isAllopatryLogin = false;
	public boolean isUploadLocation = false;
	public boolean isIconChanged = false;   //判断头像是否更改
	public Activity mainActivity ;
	private SharedPreferences prefers;
	private String imsi;
	
	public ValdaliaCacheManager getCacheManager()
	{
		// Fetched through _getInstance on every call rather than held in a field.
		return ValdaliaCacheManager._getInstance(this);
	}
	
	public Activity getMainActivity() {
		return mainActivity;
	}
	
	public String getMasterUid() {
		return masterUid;
	}
	public void setMasterUid(String masterUid) {
		this.masterUid = masterUid;
	}
	
    @Override
    public void onCreate() {
    	ZuLog.fileLog(TAG, "app create begin!");
        super.onCreate();
        
        // Set before ValdaliaClient is created, so the client's sockets prefer IPv4.
        System.setProperty("java.net.preferIPv4Stack","true");
        System.setProperty("java.net.preferIPv6Addresses","false");
        
        // readIMSI never returns null, so bakPrefers is a private preferences file named after the
        // subscriber id.
        imsi = readIMSI();
        ZuLog.fileLog(TAG, "imsi:"+imsi);
        prefers=PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences bakPrefers = imsi == null ?
        		null : 
                getSharedPreferences(imsi,MODE_PRIVATE);
        // Must run before Maps.init and before masterUid is read, since both read values from
        // Preferences.
        Preferences.init(prefers,bakPrefers);
        Maps.init(this, Preferences.getFriendsNotOnMap());
        FileUtil.init(getApplicationContext());
        WebPort.setApp(this);
        // Created after the IPv4 properties and Preferences are in place.
        client = new ValdaliaClient(this);
        masterUid = Preferences.getLastPhone();
        ZuLog.fileLog(TAG, "masterUid:"+masterUid);
        
        // Registered before initApp; from here on its callbacks may call login at any time.
        registerConnectionChangeReceiver();

        try {
			Class<?> clazz = Class.forName("com.google.android.maps.MapView");
			useGoogleMap = false;
		} catch (ClassNotFoundException e) {
			useGoogleMap = false;
		}

        // Without a remembered phone, initialization waits until setUser supplies a user.
        if( masterUid!=null && masterUid.equals("")==false )
        	initApp();
        
        ZuLog.v("timestamp", "app create finish!");
    };
    
    /**
     * Does nothing while locationListeners is non-null. Otherwise it resets the mode, rebuilds the
     * notification and listener lists, loads the friend list into the cache, and with a user
     * present starts AutoService and schedules the location service after a delay.
     */
    private void initApp()
    {
    	if( locationListeners != null )
    		return;
    	
    	setMode(Mode.Init);

    	// Created here and nulled by signOut, so the notification methods below require initApp to
    	// have run.
    	chaMaoMaoNotifications = new ArrayList<ValdaliaNotification>();
    	if( listeners == null )
    		listeners = new ArrayList<IUpdateUIListener>();
    	locationListeners = new ArrayList<ILocationListener>();
    	
        if( masterUid!=null && masterUid.equals("")==false ){
            getCacheManager().request(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_LIST);

            //延迟启动定位服务
            ValdaliaDispatch.schedule(new Runnable()
            {
                @Override
                public void run() {
                    // getIsUploadLocation is read when the task runs, so the preference at that
                    // moment decides whether location starts.
                    ValdaliaDispatch.dispatch(new Runnable(){
                        public void run() {
                            startValdaliaService(getIsUploadLocation());
                        }
                    });
                }
            }, 4, (byte) 6);
            
            // No-op when AutoService is already running.
            startAutoService();
        }
    }
    
    /**
     * Looks up masterUid in the friend cache; null when no user is set or the entry is missing, so
     * callers that dereference it need a signed-in user.
     */
    public FriendDataItem getUser_2(){
    	return getFriendDataItem(masterUid);
    }

    @Override
    public void onTerminate() {
    	ZuLog.fileLog(TAG, "onTerminate!");
        // Packet listeners are removed before the client is released, then the receiver and
        // location service are stopped.
        client.removeAllPacketListener();
        client.release();
        unregisterConnectionChangeReceiver();
        stopValdaliaService();
        super.onTerminate();
    }
 
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ZuLog.fileLog(TAG, "onLowMemory!");
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        ZuLog.fileLog(TAG, "onConfigurationChanged!");
    }
    
    public void setIMSI(String imsi){
    	this.imsi=imsi;
    }
    
    public String getIMSI(){
    	return imsi;
    }
    
    public ValdaliaClient getClient(){
    	return this.client;
    }
    
    public Boolean isSystemLocation() {
		return isSystemLocation;
	}
	
	public void setSystemLocation(Boolean isSystemLocation) {
		this.isSystemLocation = isSystemLocation;
	}
		
    public FriendDataItem getFriendDataItem(String uid){
    	// Null or empty uid returns null without touching the cache.
    	if( uid==null || uid.equals("") ) return null;
    	
    	FriendDataItem  item=null;
    	// A missing entry yields null; any other result is cast to FriendDataItem.
    	DataItem d = getCacheManager().getDataItem(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_GET_ONE, uid);
    	if(d!=null)
    		item=(FriendDataItem)d;
    	return item;
    }
   
	public ArrayList<DataItem> getFriendDataItemList(){
		// Callers such as Maps.update therefore get null, never an empty list.
		ArrayList<DataItem> lst = getCacheManager().request(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_LIST); 
		if(lst == null || lst.size() == 0) //must return null
			return null;    	
		
		return lst;
	}
    
    private void registerConnectionChangeReceiver(){
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);   
        // available and changed both log in unless isLogOut is set; inavailable always logs the
        // client out.
        connectionChangeReceiver = new ConnectionChangeReceiver(this){

			@Override
			public void available() {
				ZuLog.fileLog(TAG, "network available cause login!");
				if (!isLogOut)
					login();
			}

			@Override
			public void inavailable() {
				ZuLog.fileLog(TAG, "network inavailable cause logout!");
				client.logout();
			}

			@Override
			public void changed() {
				ZuLog.fileLog(TAG, "network inavailable cause logout and login!");
				if (!isLogOut)
					login();
			}
        };
        
        registerReceiver(connectionChangeReceiver, filter);
    }
    
    private void unregisterConnectionChangeReceiver(){
        unregisterReceiver(connectionChangeReceiver);
    }
    
    public ZuLocationManager getLocationManager() {
    	return ZuLocationManager.getInstance(this);
    }

	public Intent getMainTabActivity(Context activity){
		// Opening the main tab also clears the stored "out" flag and isKeepAlive.
		setisOut(false);
		Intent intent=new Intent(activity,MainTabActivity2.class);
		return intent;
	}
	
	public Intent getPrintActivity(Context activity){
		Intent intent=new Intent(activity,PrintActivity2.class);
		return intent;
	}
	
	public Intent getPreviewActivity(Context activity){
		Intent intent=new Intent(activity,PreviewPositionActivity2.class);
		return intent;
	}
	
	public Intent getSelectActivity(Context activity){
		Intent intent=new Intent(activity,SelectPositionActivity2.class);
		return intent;
	}
	
	public DBAdapter getDBAdapter(){
		return DBAdapter.getInstance(this);
	}
	
	//chamaomao action
	private ArrayList<ValdaliaNotification> chaMaoMaoNotifications;
	
	public int getChaMaoMaoNotificationsCount(){
		// Needs initApp to have run since signOut; otherwise the list is null.
		return chaMaoMaoNotifications.size();
	}
	
	public boolean getisOut(){
		return Preferences.getIsOut();
	}
	
	public void setisOut(boolean isOut){
		// Keeps isKeepAlive and the stored flag in step; getisOut reads only the stored flag.
		isKeepAlive = isOut;
		Preferences.storeIsOut(isOut);
	}
	
	public boolean getIsUploadLocation(){
		// Refreshes the field from Preferences on each call, so it reflects the latest stored
		// choice.
		isUploadLocation = Preferences.getIsUploadLocation();
		return isUploadLocation;
	}

	public ArrayList<DBMessage> getResendMessag() {
		return resendMessag;
	}

	public void setRensenMessage(ArrayList<DBMessage> msg){
		resendMessag=msg;
	}
	
	public void addChaMaoMaoNotifications(ValdaliaNotification notification){
		// Linear scan using ValdaliaNotification.equal; a duplicate is dropped without notice.
		for(ValdaliaNotification noti : chaMaoMaoNotifications){
			if(noti.equal(notification))
				return;
		}
		
		chaMaoMaoNotifications.add(notification);
	}
	
	public ValdaliaNotification getFirstChaMaoMaoNotifications(){
		// FIFO: removes and returns the oldest queued notification, or null when none are left.
		return chaMaoMaoNotifications.size() >0 ? chaMaoMaoNotifications.remove(0) : null;
	}
	
	private boolean needFreshMailList;

	public void setNeedRefreshMailList(boolean b) {
		needFreshMailList = b;
	}

	public boolean getNeedRefreshMailList() {
		return needFreshMailList;
	}

	/**
	 * Builds a new, uncached item on each call; the id comes from uid.hashCode(), so the same uid
	 * always gets the same id, and uid must be non-null.
	 */
	public FriendDataItem getSecretary(String uid){
		FriendDataItem Secretary = new FriendDataItem();
		Secretary.setUid(uid);
		Secretary.setId(uid.hashCode());
		Secretary.setLocalName(getApplicationContext().getString(R.string.mishu));
		Secretary.setNickName(getApplicationContext().getString(R.string.mishu));
		Secretary.setFeeling(getApplicationContext().getString(R.string.mishuFeeling));
		Secretary.setShare(2);
		Secretary.setOnline(0);
		Secretary.setState(DataItem.State_FOREVER);
		Secretary.setCategory(3);
		return Secretary;
	}
	
	public void setUser(FriendDataItem me,byte reason){
		// A null user is ignored entirely, including initApp.
		if( me==null ) return;

		getUser_2();

		ZuLog.d(TAG, "set User");
		// Switching to a different uid stores it as the remembered phone used by the next
		// onCreate.
		if( me.getUid().equals(masterUid)==false ){
			masterUid = me.getUid();
			Preferences.storePhone(me.getUid());
		}
		
		ZuLog.fileLog(TAG, "me.isLogged():"+me.isLogged());
		
		{
			// Delete followed by add replaces any cached entry for this uid with me.
			Bundle bundle = new Bundle();
			bundle.putString("uid", me.getUid());
			getCacheManager().request(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_DELETE_ONE, bundle, null);
		}
			
		getCacheManager().addDataItem(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_ADD_ONE, null, me);

        // The map is rebuilt from the updated friend list.
        Maps.update(getFriendDataItemList());
		
		ZuLog.fileLog(TAG, "getUser().isLogged(),authStr:"+
			getUser_2().isLogged()+","+
			getUser_2().getAuthStr()
			);
		
		// Login path: if AutoService is already running, the friend list is fetched now, failed
		// messages are resent after 100, and the init report is scheduled; otherwise the service
		// is started and StartAutoServiceTask polls until it runs before doing the same steps.
		if(reason==SET_USER_LOGIN)
		{
	        isLogOut = false;			
			getUser_2().setLogged(true);
	        
			if(isAutoServiceStart()){
				firstStageAfterLogin();
				new Timer().schedule(new CheckFailureMessageTask(),100);
				reportFinishInit();
			}
			else{
		        startAutoService();
		        new Timer().schedule(new StartAutoServiceTask(200), 100);
			}				

			// Clears the client's logging-in state after either branch.
			ValdaliaClient.setIsLogining(false);//结束正在登陆状态
		}
		
    	// Runs last; a no-op if already initialized, but after signOut it rebuilds the lists.
    	initApp(); 	
	}
	
	public boolean isAutoServiceStart(){
		boolean isInService = false;
		String SERVICE_NAME = AutoService.class.getName();
		ActivityManager mActivityManager = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);   
		// Scans up to 10000 running services and matches on the AutoService class name.
		List<ActivityManager.RunningServiceInfo> mServiceList = mActivityManager.getRunningServices(10000);
		for (int i = 0; i < mServiceList.size(); i++)
		{
			String className = mServiceList.get(i).service.getClassName();
		    if (SERVICE_NAME.equals(className))   
		    {      
		      isInService = true;   
		      break;   
		    }
	   }     
	   return isInService;  
	}
	
	public void startAutoService(){
		if (!isAutoServiceStart()) {
			Intent i = new Intent(this, AutoService.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			ZuLog.fileLog(TAG, "start AutoService!");
			this.startService(i);
		}
	}
	 /**
	  * Poll used after starting AutoService: check reports whether it is running, and handle runs
	  * the post-login steps. RepeatTask returns a fresh instance with the same delay, since a
	  * TimerTask object can be scheduled only once.
	  */
	 class StartAutoServiceTask extends RepeatCheckTask{
		int delay;
		public StartAutoServiceTask(int dealy) {
			super(dealy);
			this.delay=dealy;
		}
		@Override
		public Boolean check() {
			return isAutoServiceStart();
		}
		@Override
		public void handle() {
			firstStageAfterLogin();
			new Timer().schedule(new CheckFailureMessageTask(),100);
			reportFinishInit();
		}
		
		@Override
		public TimerTask RepeatTask() {
			return new StartAutoServiceTask(delay);
		}
		
	}
	 
	public void stopAutoServic(){
		Intent intent = new Intent(this, AutoService.class);
		stopService(intent);
	}
	
	public String getNickNameByPhone(String phone) {
		String result;
		// Needs a signed-in user. Your own uid gives the "me" string, an unknown uid gives an
		// empty string, and a friend gives its display name with the stranger string as fallback.
		if( phone.equals(getUser_2().getUid())){
			result = getString(R.string.me);
		}else {
			FriendDataItem friend = getFriendDataItem(phone);
			result = (friend == null) ? ""
					: friend.getDisplayName(getString(R.string.stranger));
		}
		return result;
	}
	
	public String getLocalNameByPhone(String phone) {
		String result;
		if (phone.equals(getUser_2().getUid())) {
			result = this.getString(R.string.me);
		} else {
			// Unlike getNickNameByPhone, the secretary number resolves to its own label even
			// though it is not in the friend cache.
			if(phone.equals(Valdalia.Mishu_Number)){
				result = this.getString(R.string.mishu);
			}else{
				FriendDataItem friend = getFriendDataItem(phone);
				result = friend == null ? "" : friend.getDisplayName(getString(R.string.stranger));
			}
		}
		return result;
	}

	private String readIMSI() {
		String imsi = null;
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm!=null){
			imsi = tm.getSubscriberId();
		}
		
		// Ensures the result is never null, so imsi can always name the backup preferences and be
		// sent by login.
		if(imsi == null)
			imsi = "000000000000000";
		return imsi;
	}
	
	public boolean checkIfIsFirstRun() {
        // True when the stored first-use flag is false.
        return !Preferences.getFirstUse();
	  }
	
	public boolean isNetWorkAvailable(){
		ConnectivityManager connectManager = (ConnectivityManager) 
		getSystemService(Context.CONNECTIVITY_SERVICE);
		// False when there is no ConnectivityManager or no active network; otherwise reports
		// whether the active network is available.
		return connectManager == null || 
			connectManager.getActiveNetworkInfo()==null ?
			false : connectManager.getActiveNetworkInfo().isAvailable();
	}

	
	void startValdaliaService(boolean isupload) {
		// Stops before starting so a restart picks up new settings such as the upload time; when
		// upload is off this neither starts nor stops anything.
		if(isupload == true) {
			stopValdaliaService();
			getLocationManager().start();
		}
    }
	
	void stopValdaliaService(){
		getLocationManager().stop();
	}
	
	public MsgManager getMsgManager() {
		return MsgManager.getInstance(this);
	}
	
	public void setTmpNick(String nick)
	{
		tmpNick = nick;
	}
	public String	getTmpNick()
	{
		return tmpNick;
	}
	public void setTmpIconUrl(String url)
	{
		tmpIconUrl = url;
	}
	public String getTmpIconUrl()
	{
		return tmpIconUrl;
	}
	public void setTmpFeeling(String feeling)
	{
		tmpFeeling = feeling;
	}
	public String getTmpFeeling()
	{
		return tmpFeeling;
	}
	
	public int getUploadTime(){
		int uploadtime=Preferences.getUploadTime();
		// A stored value of zero or below yields the default 180000.
		return uploadtime<=0 ? 180000 : uploadtime;
	}
	
	public void setUploadTime(int uploadTime)
	{
		// Any value is stored, but only a positive one updates Valdalia.UPLOAD_LOCATION_FREQUENCY;
		// for example 0 is stored and getUploadTime then returns 180000.
		Preferences.storeUploadTime(uploadTime);
		if( uploadTime > 0 )
			Valdalia.UPLOAD_LOCATION_FREQUENCY = uploadTime;
		
		// Restarts location so the new interval takes effect when upload is enabled.
		startValdaliaService(getIsUploadLocation());
	}
	
	
	public boolean isLoggedIn() {
		return (getUser_2()!=null && getUser_2().isLogged()==true  );	
	}
	
	public void registerPacketArrivedListener(IPacketListener listener){
		if(client != null)
			client.registerPacketArrivedListener(listener);
	}
	
	public void removePacketArrivedListener(IPacketListener listener){
		if(client != null)
			client.removePacketArrivedListener(listener);
	}
	public void removeAllPacketArrivedListener(){
		if(client != null)
			client.removeAllPacketListener();
	}
	
	public void registerUIUpdateListener(IUpdateUIListener listener){
		// Null is ignored; duplicates are not checked, so a listener added twice is notified
		// twice.
		if (listener != null) {
			if (listeners == null)
				listeners = new ArrayList<IUpdateUIListener>();
			listeners.add(listener);
		}
	}
	
	public void removeUpdateUIListener(IUpdateUIListener listener){
		if (listeners != null && listeners.size() > 0) {
			listeners.remove(listener);
		}
	}
	
	public void notifyUpdateUIListener(InPacket p){
		// Calls listeners in registration order on the caller's thread.
		for (IUpdateUIListener listener : listeners) {
			listener.beginUpdateUI(p);
		}
	}
	
	private ArrayList<ILocationListener>	locationListeners;
	public void registerLocationListener(ILocationListener lis)
	{
		// Registration is ignored before initApp or after signOut, while the list is null.
		if( locationListeners != null )
			locationListeners.add(lis);
	}
	public void removeLocationListener(ILocationListener lis)
	{
		if( locationListeners != null )
			locationListeners.remove(lis);
	}
	
	
    @SuppressWarnings("unchecked")
	public boolean mergeContact(HashMap<String, FriendDataItem> friendList) {
		if(friendList == null || friendList.size() == 0){
			getCacheManager().requestEvent("valdalia://friend.local.db.data.delete.all.friends");
			return true;
		}
		
		HashMap<String, String> contacts = (HashMap<String, String>)FileUtil.getBuffer("contact");
		FriendDataItem exist = null, friend = null;
		
		DBModel model = new DBModel(getDBAdapter());
		ContentValues update = null;
		boolean dirty = false;
		int clean_count = 0;
		int dirty_count = 0;
		boolean changed = false;
		
		getFriendDataItemList();

		for( Iterator<Map.Entry<String,FriendDataItem>> iter= friendList.entrySet().iterator(); 
				iter.hasNext();){
			Map.Entry<String, FriendDataItem> element = iter.next();
			String uid = element.getKey();
			// The user's own entry and null values are skipped.
			if(uid.equals(getMasterUid()))continue;
			friend = element.getValue();
			
			if(friend == null)continue;
			
			int share=friend.getShare();
			// Any share value other than 2 or 3 adds a remind log entry for that friend.
			if(share!=2 
					&& share!=3){
				Remindlog.addRemindLog(this, uid,
						friend.getDisplayName("\u597d\u53cb")+"\u5df2\u5173\u95ed\u5bf9\u4f60\u516c\u5f00", 
						3);
			}

			// The local name starts as the nickname and is replaced by the buffered contacts name
			// when that name is non-empty and different.
			friend.setLocalName(friend.getNickName());
			if(contacts != null && contacts.size() > 0){
				String name = contacts.get(friend.getUid());
				if(name != null && !"".equals(name) && !name.equals(friend.getLocalName()))
					friend.setLocalName(name);
			}

			// Every cached friend is marked expired once, on the first kept entry; if all entries
			// are skipped, nothing expires and the result is false.
			if(dirty == false){
				dirty_count = getCacheManager().requestEvent(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_ALLEXPIRE);
				dirty = true;
			}
			
			exist = getFriendDataItem(uid);
			// An equal entry is just restored to INIT so it survives the expiry sweep.
			if(exist!=null && exist.equals(friend) == true ){
				exist.setState(DataItem.State_INIT);
				clean_count ++;
				continue;
			}
			
			changed = true;
			if(exist == null){
				
				getCacheManager().addDataItem(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_ADD_ONE, null, friend);
			}
			else{
				exist.setFeeling(friend.getFeeling());
				exist.setNickName(friend.getNickName());
				exist.setLocalName(friend.getLocalName());
				exist.setIcon(friend.getIcon());
				exist.setShare(friend.getShare());
				exist.setOnline(friend.getOnline());
				
				// One ContentValues is reused; each changed friend overwrites the same six keys
				// before its row update.
				if(update == null)
					update = new ContentValues();
					
				update.put("feeling", exist.getFeeling());
				update.put("nickname", exist.getNickName());
				update.put("localname", exist.getLocalName());
				update.put("icon", exist.getIcon());
				update.put("share", exist.getShare());
				update.put("online", exist.getOnline());
					
				model.setTable("t_friend")
						  .values(update)
						  .where("uid=?", uid)
						  .update();
		
				exist.setState(DataItem.State_INIT);
				clean_count ++;
			}
		}
		
		ZuLog.d(TAG, "dirty:"+dirty_count+";Clean:"+clean_count);
		// Expired items outnumbering refreshed ones means some friends were not in the server
		// list. For example, 10 cached and 8 returned unchanged gives dirty 10 and clean 8, so the
		// expired ones are removed and true is returned; the same 10 returned unchanged gives 10
		// and 10, so nothing is removed and false is returned.
		if(dirty_count > 0 && dirty_count > clean_count){//remove expire
			changed = true;
			getCacheManager().requestEvent(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_REMOVEEXPIRE);
		}
		
		return changed;
	}
	
    public void login(){
    	// Without a network this does nothing; the connectivity receiver calls it again when the
    	// network returns.
    	if( isNetWorkAvailable()==true )
    		client.login(imsi,FuncUtils.getNetType(getApplicationContext()));
    }
	
	public void outSystemService() {
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
		// Cancels any alarm registered with a matching PendingIntent for AlarmReceiver with
		// request code 0.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
		alarmManager.cancel(pendingIntent);
	}

	public void signOut(boolean relaseActivity) {
	  ZuLog.fileLog(TAG, "signOut!");
	  // Set first so connectivity callbacks during the teardown do not log in again.
	  isLogOut = true;
	  logout(true,true);
	  client.logout();
	  outSystemService();
	  stopAutoServic();
	  // Deletes stored messages and reminds, the remembered phone and the other preferences, so
	  // the next start has no user.
	  clearLocalAll();
	  Maps.clear();
	  lastUploadPosition = null;	
	  
	  getCacheManager().clear();
	  getMsgManager().clear();
	  
	  // Nulling both lists resets the state that initApp checks, so the next login rebuilds them.
	  if(chaMaoMaoNotifications != null){
		  chaMaoMaoNotifications.clear();
		  chaMaoMaoNotifications = null;
	  }
	  
	  if(locationListeners != null){
		  locationListeners.clear();
		  locationListeners=null;
	  }
	  
	  // Mode changes to Logoff, and the main activity is finished only when the process is in the
	  // background; relaseActivity controls only the finish.
	  if(isBackground(this)){
		  setMode(Mode.Logoff);
		  if(relaseActivity)
		  getMainActivity().finish();
	  }
	}

	public void clearLocalAll(){
		  getDBAdapter().clearAllMessage();
		  getDBAdapter().clearAllRemind();
		  Preferences.storePhone(null);
		  Preferences.clearl();
	}
	
	public void logout(boolean isStopTalk,boolean isStopLocation){
		// The two friend-list cache markers are always dropped; afterwards only isStopTalk true
		// with isStopLocation false marks the app as out.
		getCacheManager().cache("cache://friend.data.list.request.done", null, "action_DELETE");
		getCacheManager().cache("cache://friend.data.list.request", null, "action_DELETE");
		
		if(isStopTalk&&isStopLocation)
			return;
		else if(isStopTalk)
			setisOut(isStopTalk);
		else
			return;
	}
	
	public void disConnect(){
		client.disConnect();
	}
	
	public boolean uploadContacts(String add, String del ){
		// Always reports true, whatever the client does.
		client.uploadContacts(add, del);
		return true;
	}
	
	public void uploadWeiboFriends(String friendList,byte friendType) {
		// Lists of length 0 or 1 are not uploaded.
		if(friendList!=null&&friendList.length()>1)
			client.uploadWeiboFriendList(friendList, friendType);
	}
	
	//add friend
    public void addFriend(byte mode,String uid) {
    	client.addFriend(mode,uid);
    }
    
	public void scanContacts(String adds) {
		// The "".equals test comes first so a null adds also returns here.
		if( "".equals(adds) || adds==null )
			return;
		
		client.uploadContacts(adds, null);
	}

    public void uploadPosition(String phoneStateInfo) {
    	client.uploadPosition(phoneStateInfo);
    }
    
    public void uploadGPS(int LongitudeE6, int latitudeE6,short accuracy){
    	client.uploadLocation(LongitudeE6, latitudeE6,accuracy);
    }
	

	public void getFriendListFromServer() {
		client.getMyFriendList();
	}
	
	/**
	 * Cleared by signOut; nothing in this class sets it.
	 */
	public Position lastUploadPosition; 
	
	//request open
	public void requestOpen(byte command,String friendPhone) {
		client.requestOpen(command,friendPhone);
	}
	
	//delete friend
	public void deleteFriendRequest(byte command,String friendPhone){
		client.deleteFriendRequest(command,friendPhone);
	}
	

	public void im_send(String receiver, int rowID, String msg, String imageName, String mapData, int category) {
		client.im_send(receiver, rowID, msg, imageName,mapData,category);
	}
	/**
	 * Position data whose first comma field is "1" is resent as map data, with its address text.
	 * Position data with any other first field sends nothing. Otherwise non-empty text is resent
	 * as text, and without text the image is uploaded again.
	 */
	public void re_send(DBMessage msg){
		if(msg.getXy()==null&&msg.getMsgbody()!=null&&!msg.getMsgbody().equals("")){
			im_send(msg.getReceiverUid(),msg.getId(),msg.getMsgbody(),null,null,msg.getCategory());
		}else if(msg.getXy()!=null){
			String[] position=msg.getXy().split(",");
			if(position[0]=="1"||position[0].equals("1")){
				im_send(msg.getReceiverUid(),msg.getId(),msg.getMsgbody(),null,msg.getXy(),msg.getCategory());
			}
		}else{
			new UploadPictureTask(new TaskFinishClass(msg,this), msg.getImageUrl(), getUser_2().getUid()).start();
		}
	}
	

	// report message READ
	public void reportMessageRead(String friendPhone) {
		client.reportMessageStatus(friendPhone);
	}
	
	// store groups set
	private HashMap<Integer, Group> groupList;											//用sn标识的群组(组ID不可用),用于处理部分消息解析后的对象绑定

	public boolean addGroupToList(int id,Group group){
		// Replaces any group already stored under id and always returns true.
		if(groupList==null)groupList=new HashMap<Integer, Group>();
		
		if(groupList.containsKey(id))
			groupList.remove(id);
		
		groupList.put(id, group);
		
		return true;
	}
	
	public synchronized Group getGroup(int id)
	{
		// Null when no group was ever stored or none is stored under id.
		return groupList==null ? null : groupList.get(id);
	}
	
	public boolean removeGroupFromList(int id)
	{
		if(groupList!=null&&groupList.containsKey(id)){
			groupList.remove(id);
			return true;
		}
		else
			return false;
	}
	
	// create multi group; synchronized with getGroup, so the reply, looked up under sn, waits until the group is kept
	public synchronized boolean createMultiGroup(ArrayList<String> multiTalkFriend) {
        int sn;
        
		// An empty list returns false; an sn of -1 from the client returns true without creating a
		// local group.
		if (multiTalkFriend.size() <= 0)
			return false;
		else {
			sn = client.createMultiGroup(multiTalkFriend);
			
			if(sn==-1)
				return true;
		}

		// Without a user uid, true is returned and nothing is stored.
		String userid = getUser_2().getUid();
		if( userid==null || userid.equals("") )
			return true;
		
		// Member count includes the user: three friends give 4.
		Group group = new Group(userid, multiTalkFriend.size() + 1, System.currentTimeMillis());
		group.setRstCode(sn);

		FriendDataItem f;
		// Null entries are skipped; f is null for members not in the friend cache.
		for (String item : multiTalkFriend) {
			if (item != null){
				f = getFriendDataItem(item);
				group.addMember(item, f);
			}
		}

		group.createGroupIcon(((BitmapDrawable)getResources().getDrawable(R.drawable.face_groupnew)).getBitmap(), null,1);
		
		// The database row id is narrowed to int and kept as the group's local id.
		int localId = (int) getDBAdapter().addNewGroup(group);
		group.setLocalId(localId);
		if(groupList == null)
			groupList=new HashMap<Integer,Group>();
		
		// Keyed by sn, not localId, so the server reply can be matched through getGroup.
		groupList.put(sn, group);
		return true;
	}
	
	//告诉服务器，初始化操作已经完毕。
	public void reportFinishInit() {
		// Each call starts its own Timer thread and sends the report once after 7000.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				client.reportFinishInit();
			}
		}, 7000);
	}
	
	//report iambusywriting
	public void reportIamWriting(String friendPhone) {
		client.reportIamWriting(friendPhone);	
	}

	public void updateSetting(Setting set)
	{
		client.updateSetting(set);
	}
	
	public void commitSuggestion( String content )
	{
		client.commitSuggestion(content);
	}
	
	public void getStrangerInfo(String stranger)
	{
		client.getStrangerInfo(stranger);
	}
	
	public void handlePosition(Position pos) {
		// Ignored when no user is signed in or pos is null; otherwise the position is stored on
		// the user and each location listener is told.
		if( getUser_2() == null || pos == null) return;
		getUser_2().setPosition(pos);
		
		if( locationListeners!=null)
		{
			for( ILocationListener lis: locationListeners )
			{
					lis.onLocationChanged();
			}
		}
	}

    /**
     * Requires mainActivity to be set and to implement IBaseActivity.
     */
    public void startProgressBar(Activity activity,String message)
    {
    	((IBaseActivity)getMainActivity()).startProgressBar(activity,message);
    }

    public void stopProgressBar()
    {
    	((IBaseActivity)getMainActivity()).stopProgressBar();
    }
	
	/**
	 * Schedules the first friend-list request on ValdaliaDispatch; it is sent only if the user is
	 * still logged in when the task runs.
	 */
	public void firstStageAfterLogin() {
		//注册第一阶段完成
		ZuLog.d(TAG, "ready get friendlist");
		
		//首次取得好友列表
		ValdaliaDispatch.schedule(
			new Runnable() {
				public void run() {
						if(getUser_2().isLogged())
							client.getMyFriendList();
						
						try {
							// The task then blocks its dispatch thread for 10000 after the
							// request.
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				}
			}, 1, (byte) 3
		);
	}
	
	public void operationAfterFriendList(int type , HashMap<String, FriendDataItem> friendList) {
		// Type 1 marks the friend-list request as done in the cache.
		if(type == 1 )
			getCacheManager().cache("cache://friend.data.list.request.done", Boolean.TRUE);

		// The remind list is fetched only while its cache entry is absent; RemindListCallback sets
		// it to TRUE only after at least one reminder is parsed, so an empty result is fetched
		// again on the next call.
		if(getCacheManager().cache(ValdaliaProtocol.HTTP_REMIND_GET_REMIND_LIST) == null)
		{
			Bundle bundle = new Bundle();
			bundle.putString("url", "http://api.locator.example/R/?action=list");
			getCacheManager().request(ValdaliaProtocol.HTTP_REMIND_GET_REMIND_LIST, bundle, new RemindListCallback());
		}
	}

	public void resortFriendData()
	{
		// Sorts the cached friend list, then rebuilds the map from it.
		getCacheManager().requestEvent(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_LIST_SORT);
		Maps.update(getFriendDataItemList());
	}
	
	/**
	 * Routes a cache response by protocol to the matching RemindJson parser; a ResponseException
	 * is printed and dropped.
	 */
	public class RemindListCallback implements CacheCallback{
		@Override
		public void refresh(String protocol,
				String url, Response response, Bundle request) {
			try {
				if(response != null && !response.equals("")){
					String ret = response.getString();
					//for profile, remind and remind delete	
					if(protocol.equals(ValdaliaProtocol.HTTP_REMIND_GET_PROFILE))
						RemindJson.parseRemindProfile(ValdaliaApp.this, ret);
					else if (protocol.equals(ValdaliaProtocol.HTTP_REMIND_GET_REMIND_LIST)){
						if(RemindJson.parseRemindList(ValdaliaApp.this, ret, this) >= 1)
							getCacheManager().cache(ValdaliaProtocol.HTTP_REMIND_GET_REMIND_LIST, Boolean.TRUE);		
					}else if(protocol.equals(ValdaliaProtocol.DELETE_REMIND))
						RemindJson.parseRemindDelete(ValdaliaApp.this, ret, request);
				}
			} catch (ResponseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True only when this package's process is found with IMPORTANCE_BACKGROUND; any other
	 * importance, or no matching process, gives false.
	 */
	public  static boolean isBackground(Context context) {
	   boolean isBackground = false;
	   ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	   List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	   for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	       if (appProcess.processName.equals(context.getPackageName())) {
	     	  if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
	               isBackground = true;               
	           } else {
	               isBackground = false;
	           }
	           break;
	       }
	   }
	   return isBackground;
	}
	
	/**
	 * Plain setter; this class sets Init in initApp and Logoff in signOut.
	 */
	public void setMode(Mode mode) {
		this.mode =  mode;
	}
	public Mode getMode() {
		return this.mode;
	}
	
}

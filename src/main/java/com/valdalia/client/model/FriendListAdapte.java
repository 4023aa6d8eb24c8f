/*
 * Finds which of the user's QQ or Sina Weibo contacts are registered with the service, lists them
 * in a ListView and sends add-friend requests for them. qqInit or sinaFriendInit collect ids into
 * friendIds, and getRegisterFriendlist uploads them encoded and passes the matches to
 * updateListView. Results reach the views through handler messages. Between onStart and onStop the
 * object listens for packets, and packetArrived turns add-friend and open replies into those
 * messages. isadd lets one add request run at a time, and view keeps the tapped button so the
 * reply can update its row.
 */
package com.valdalia.client.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.http.Callback;
import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.activity.R;
import com.valdalia.client.activity.WeiboActivity;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.Maps;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.events.IOnTaskFinish;
import com.valdalia.client.events.IPacketListener;
import com.valdalia.client.net.GetIconTask;
import com.valdalia.client.net.HttpsClientPost;
import com.valdalia.client.packets.ErrorPacket;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.in.GetAddFriendReplyPacket;
import com.valdalia.client.packets.in.OpenReplyPacket;
import com.valdalia.client.util.Base64;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.widget.MapSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListAdapte implements IPacketListener{
	/**
	 * Handler message codes; each must differ from the others and from 90000, which handleMessage
	 * treats as a timeout toast.
	 */
	private final static int NO_REGISTER = 1;
	private final static int MSG_WHAT_OPEN_TO_SUCCESS = 6;
	private final static int INVITE_SUCCEED = 8;  // 添加好友
	private final static int ALREADY_FRIEND = 13;
	private final static int STOPPROGRESSBAR = 14;  // 关闭进度条
	private final static int SETADAPTER = 15;
	private final static int NOFRIEND_STOPPROGRESSBAR = 87;  // 关闭进度条 (显示用户全是未注册用户)
	private final static int STOPPROGRESSBAR_F = 88;  // 关闭进度条(服务返回错误)
	
	/**
	 * Endpoint that getRegisterFriendlist posts the encoded id list to.
	 */
	private final String REGISTER_FRIENDLIST_URL = "https://api.contacts.example/U/";
	/**
	 * Seeds given to FuncUtils.getRandomString to build the prefix and suffix wrapped around the
	 * encoded ids before the second Base64 pass.
	 */
	private final String REGISTER_FRIENDLIST_STR1 = "aWFtenVqaW1p";
	private final String REGISTER_FRIENDLIST_STR2 = "cGVuZ3lvdWRpbmd3ZWk=";
	
	private AlertDialog openDialog;
	private ValdaliaApp app;
	private Activity activity;
	
	private Timer timeroutTimer;
	private ProgressDialog mDlgProgress;
	
	/**
	 * Static, so every instance shares it, and each updateListView call replaces it with a new
	 * list.
	 */
	private static ArrayList<HashMap<String, Object>> weiboList;
	private ListView listList;
	private View view;
	
	private MapSimpleAdapter adapter;
	
	/**
	 * Comma-separated ids stored by qqFriendInit or sinaFriendInit and read back through
	 * getfriendIds for the upload; null until one of them stores a value.
	 */
	private String friendIds;
	
	/**
	 * Built up across pages as ",id1,id2,..." and stripped of its leading comma after the last
	 * page.
	 */
	private String qqFriendIds = "";
	private String qqGetFriendURL = "";
	
	/**
	 * Sent as the upload's type parameter; qqInit passes TYPE_QQ as type and TYPE_SINA's value, 2,
	 * as save.
	 */
	private final int TYPE_BOOK = 1;  // 通讯录
	private final int TYPE_SINA = 2;  // 新浪微博
	private final int TYPE_QQ = 3;	// 腾讯微博
	
	/**
	 * True while no add-friend request is pending; addFriendView clears it, and the handler's
	 * reply cases or an error packet set it back.
	 */
	private boolean isadd = true;
	
	public FriendListAdapte(Activity _activity,ListView _listlist){
		activity = _activity;
		listList = _listlist;
		// The application must be a ValdaliaApp.
		app = ((ValdaliaApp)activity.getApplication());
	}
	
	public void onStart(){
		// Also builds openDialog, which the INVITE_SUCCEED case shows, so onStart must run before
		// any add-friend reply can arrive.
		startProgressBar(activity,activity.getString(R.string.loading));
		app.registerPacketArrivedListener(this); 
		createDialog();
	}
	
	public void onStop(){
		// Pairs with onStart; after this, packet replies no longer reach packetArrived.
		app.removePacketArrivedListener(this);
	}
	

	
	
	// 初始化。读取值和开始调用读取方法
	public boolean qqInit(){
		// Returns false at once when the stored QQ uid or token is empty. Otherwise it returns
		// true before the asynchronous userInfo call completes, so true only means the lookup
		// started. On success a new thread pages through the followed list and uploads it. On
		// failure the user is sent back to QQ login on the UI thread.
		boolean ret = true;
		final String uid = Preferences.getQQUid();
		final String access_token = Preferences.getQQToken();
		if("".equals(uid) || "".equals(access_token)){	// 判断空值
			ret = false;
		}else{
			TencentOpenAPI.userInfo(access_token, "YOUR_QQ_APP_ID", uid, new Callback(){
				@Override
				public void onSuccess(final Object obj) {
					// Runs on its own thread because the page fetches and the upload return their
					// results directly from blocking calls.
					new Thread(new Runnable() {
		                public void run() {
		                	obj.toString();
		                	// Base URL without a start index; qqFriendInit appends &startindex=N
		                	// for each page.
		                	qqGetFriendURL = "https://graph.qq.com/relation/get_idollist?access_token="+access_token
									+"&oauth_consumer_key=YOUR_QQ_APP_ID&openid="+uid+"&format=json&reqnum=30";
		                	// Uploads only if the first page request got a reply; if no ids were
		                	// stored, friendIds may be null, and getRegisterFriendlist then only
		                	// sends STOPPROGRESSBAR_F.
		                	if(qqFriendInit(qqGetFriendURL,"&startindex=0")){
		                		getRegisterFriendlist(getfriendIds(),TYPE_QQ,TYPE_SINA);
		                	}
		                }
		            }).start();
				}

				@Override
				public void onFail(int ret, final String msg) {
					activity.runOnUiThread(new Runnable() {
		                public void run() {
		                	againAccreditQQ();
		                }});
				}
			});
		}
		return ret;
	}
	
	
	public void againAccreditQQ(){
		// Restarts QQ login in WeiboActivity and finishes the current activity, closing this
		// screen; qqFriendInit also calls this from its worker thread.
		Intent weiboIntent = new Intent(activity, WeiboActivity.class);
		weiboIntent.putExtra("action", 	1);
		weiboIntent.putExtra("return", 1);
		String loginType = "qq";
		weiboIntent.putExtra("loginType", loginType);//登录类型
		activity.startActivity(weiboIntent);
		activity.finish();
	}
	
	public void againSinaWeiboInit(){
		// Same as againAccreditQQ but with the Sina login type.
		Intent weiboIntent = new Intent(activity, WeiboActivity.class);
		weiboIntent.putExtra("action", 	1);
		weiboIntent.putExtra("return", 1);
		String loginType = "sina";
		weiboIntent.putExtra("loginType", loginType);//登录类型
		activity.startActivity(weiboIntent);
		activity.finish();
	}
	
	// 获取腾讯微博上好友们的openid(qq uid) 递归调用，直到没有数据。
	public boolean qqFriendInit(String urlstr,String startindex){
		// Fetches one page and, while hasnext is "0", calls itself with nextstartpos, adding one
		// stack frame per page. When hasnext is "1" the gathered ids go to friendIds: pages giving
		// a1,b2 then c3 build ",a1,b2,c3" and store "a1,b2,c3". Returns false only when this
		// call's own request gets no JSON, after sending STOPPROGRESSBAR_F. A JSONException is
		// printed, and the method still returns true.
		boolean ret = true;
		String urls = urlstr+startindex;
		JSONObject result = null;
		result = HttpsClientPost.ObjectToGet(urls);
		if(result == null){
			handler.sendEmptyMessage(STOPPROGRESSBAR_F);
			ret = false;
		}else{
			try {
				String ret1 = result.get("ret").toString();
				// These ret codes start a new QQ login, but ret stays true, so qqInit's thread
				// still goes on to getRegisterFriendlist.
				if(ret1.equals("100030") || ret1.equals("100015") || ret1.equals("100014")){//令牌已经过期
					againAccreditQQ();
				}else{
					JSONObject data = result.getJSONObject("data");
					String hasnext = data.getString("hasnext");
					String nextstartpos = data.getString("nextstartpos");
					JSONArray info = data.getJSONArray("info");
					for(int i=0;i<info.length();i++){
						JSONObject friend = info.getJSONObject(i);
						String qqfriendid = friend.getString("openid");
						qqFriendIds = qqFriendIds+","+qqfriendid;
					}
					if(hasnext.equals("0")){
						qqFriendInit(urlstr,"&startindex="+nextstartpos);
					}else if(hasnext.equals("1")){  // 读取完毕
						// The id string must be longer than 2 characters to be stored, so a lone
						// one-character id such as ",x" is never stored.
						if(qqFriendIds.length()>2){
							qqFriendIds = qqFriendIds.substring(1);	// 去掉第一个“，”，便于解析
							setfriendIds(qqFriendIds);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace(); 
			}
		}
		return ret;
	}


	
	// 获取新浪微博的信息（主要是判断是否账号正ok和获取用户昵称）
	public boolean sinaInit(){
		// Checks the Sina account with a users/show request. Returns false for an empty uid or
		// token, or when the reply has no screen_name but does have error_code. A null reply, or
		// one lacking both fields, still returns true.
		boolean ret = true;
		String uid = Preferences.getSinaWeiboUid();
		String token = Preferences.getSinaWeiboToken();
		if("".equals(uid) || "".equals(token)){
			ret = false;
		}else{
			String urls = "https://api.weibo.com/2/users/show.json?uid="+uid+"&access_token="+token;
			JSONObject result = null;
			result = HttpsClientPost.ObjectToGet(urls);
			if(result != null){
				try {
					result.getString("screen_name");
				} catch (JSONException e) {
					e.printStackTrace();
					try {
						result.getString("error_code");
						ret = false;
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		return ret;
	}
	
	
	// 获取新浪微博的好友帐号，
	public boolean sinaFriendInit(){
		// Reads the mutual-follow id list into friendIds. ids arrives as the text of a JSON array,
		// so the substring drops its brackets: "[11,22]" becomes "11,22". Empty credentials, a
		// null reply or any missing field all return false; error_code only decides whether the
		// return happens straight from the catch.
		boolean ret = true;
		String uid = Preferences.getSinaWeiboUid();
		String token = Preferences.getSinaWeiboToken();
		if("".equals(uid) || "".equals(token)){
			ret = false;
		}else{
			String urls = "https://api.weibo.com/2/friendships/friends/bilateral/ids.json?uid="+uid+"&access_token="+token;
			JSONObject result = null;
			result = HttpsClientPost.ObjectToGet(urls);
			if(result != null){
				String total_number = "";
				try {
					total_number = result.getString("total_number");
					String ids =result.getString("ids");
					ids = ids.substring(1,ids.length()-1);
					setfriendIds(ids);
				} catch (JSONException e) {
					e.printStackTrace();
					if(total_number.length()<=0){
						try {
							result.getString("error_code");
							return false;
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					ret = false;
				}
			}else{
				ret = false;
			}
		}
		return ret;
	}
	
	
	
	public boolean getRegisterFriendlist(String friendIds,int type,int save){
		// A null or empty list, or save of -1, sends STOPPROGRESSBAR_F and returns false. Status 1
		// with an empty data array sends NOFRIEND_STOPPROGRESSBAR and returns true, while a
		// non-empty array goes to updateListView. Any other status, a null reply or a
		// JSONException returns false.
		boolean ret = true;
		if(friendIds==null || friendIds.equals("") || save==-1){
			handler.sendEmptyMessage(STOPPROGRESSBAR_F);
			ret = false;
		}else{
			try {
				// Encoding steps: Base64 of the ids, wrapped between two strings from
				// getRandomString, then Base64 of the whole, sent as parameter c.
				String base64uploadId = Base64.encodeBytes(friendIds.getBytes());
				String E1 = FuncUtils.getRandomString(REGISTER_FRIENDLIST_STR1);
				String E2 = FuncUtils.getRandomString(REGISTER_FRIENDLIST_STR2);
				String E3 = E1+base64uploadId+E2;
				String _postParam = Base64.encodeBytes(E3.getBytes());
				// The uid and key parameters come from app.getUser_2(), which must be non-null
				// here.
				FriendDataItem itom = app.getUser_2();
				String _url = REGISTER_FRIENDLIST_URL;
				ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
				nvp.add(new BasicNameValuePair("action","uploadContacts"));
				nvp.add(new BasicNameValuePair("e", "1"));
				nvp.add(new BasicNameValuePair("uid", itom.getUid()));
				nvp.add(new BasicNameValuePair("key", itom.getAuthStr()));
				nvp.add(new BasicNameValuePair("c", _postParam));//base64
				nvp.add(new BasicNameValuePair("type", 	String.valueOf(type)));
				nvp.add(new BasicNameValuePair("save", 	String.valueOf(save)));
				JSONObject jsonObj = HttpsClientPost.ObjectToPost(nvp,_url);
				if (jsonObj != null){
					int status =jsonObj.getInt("status");
					if(status==1){
						JSONArray usersArrays = jsonObj.getJSONArray("data");
						if (usersArrays.length()==0){
							handler.sendEmptyMessage(NOFRIEND_STOPPROGRESSBAR);
							return ret;
						}else{
							updateListView(usersArrays);
						}
					} else {
						ret = false;
					}
				} else {
					ret = false;
				} 
				 
			}catch (JSONException e) {
				e.printStackTrace();
				ret = false;
			}
		}
		return ret;
	}
	
	// 更新listview.
	public void updateListView(final JSONArray usersArrays){
		// Rebuilds weiboList from the whole array, then hands a new adapter to the UI thread
		// through SETADAPTER. A row missing nickname, icon, id, phone or mood throws JSONException
		// and is skipped.
		weiboList = new ArrayList<HashMap<String, Object>>();
		String lastname = "";
		for(int j=0;j<usersArrays.length();j++){
			HashMap<String, Object> map =new HashMap<String, Object>();
			JSONObject friend;
			try {
				friend = usersArrays.getJSONObject(j);
				String name = friend.getString("nickname");
				String icon = friend.getString("icon");
				String uid = friend.getString("id");
				String phone = friend.getString("phone");
				friend.getString("mood");
				map.put("name", name);
				// Each icon not yet cached starts its own download, and that download's callback
				// rebuilds the entire list from usersArrays, so n missing icons can cause n
				// further rebuilds.
				if(!FileUtil.isImageExit(icon, 2)) {
					// 头像下载完成后重新刷新列表
					new GetIconTask(new FinishLoadIcon(){
						@Override
						public void taskFinished(Object obj)
						{
							updateListView(usersArrays);
						}
					}).execute(new String[]{icon});
				}
				// Falls back to the vakeer drawable; the cast requires getIcon to return a
				// BitmapDrawable.
				BitmapDrawable icondrawable =  (BitmapDrawable)(FileUtil.getIcon(app, icon, R.drawable.vakeer));
				Bitmap icondrawableb = icondrawable.getBitmap();
				if(phone==null || phone.equals("null")){
					phone = "";
				}
				// Key "uid" holds the phone and "id" the server id. The adapter shows "id" in
				// multiweibofrienditem_phone, the view that addFriendView later reads as
				// friendPhone.
				map.put("uid", phone);
				map.put("id", uid);
				FriendDataItem item  = app.getFriendDataItem(uid);
				// Counts as a friend only when the app knows this id and its category is not 1.
				if(item!=null && item.getCategory()!=1){
					map.put("isfriend", true);
					map.put("addfriend", false);
				}else{
					map.put("isfriend", false);
					map.put("addfriend", true);
				}
				
				map.put("icon", icondrawableb);
				// Only adjacent repeats of a nickname are dropped: names A, A, B, A are listed as
				// A, B, A.
				if(lastname.equals(name)){
					continue;
				}
				lastname = name;
				// One fixed id is never listed.
				if(!uid.equals("1333005617383122")){
					weiboList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace(); 
			}
		}
		// Keys and view ids pair by position, e.g. Maps.NAME to multiweibofrienditem_name and
		// "addfriend" to multiweibofriend_addfriend.
		adapter = new MapSimpleAdapter(activity, weiboList,R.layout.multiweibofrienditem,
				new String[] {Maps.NAME, "id", Maps.ICON ,Maps.UID, "isfriend","addfriend"},
				new int[] {R.id.multiweibofrienditem_name, R.id.multiweibofrienditem_phone, R.id.multiweibofrienditem_icon,R.id.multiweibofrienditem_md5phone,R.id.multiweibofriend_isfriend,R.id.multiweibofriend_addfriend});
		handler.sendEmptyMessage(SETADAPTER); 
	}
	
	
	/**
	 * Id of the last person an add was requested for; openTo sends it with the open request.
	 */
	String friendPhone;
	
	//  加好友。
	public void addFriendView(View _view){
		// The progress dialog opens before the isadd check, so a tap while a request is pending
		// only shows the dialog again.
		startProgressBar(activity,activity.getString(R.string.loading));
		if(isadd){
			view = _view;
			isadd = false;
			// Reads the id from a sibling view, so the button must sit directly in the row layout
			// that holds multiweibofrienditem_phone.
			TextView id = (TextView)((View)_view.getParent()).findViewById(R.id.multiweibofrienditem_phone);  
			friendPhone = id.getText().toString();
			if(friendPhone.equals(app.getMasterUid())){	// 判断是否自己
				stopProgressBar();
				Toast.makeText(activity.getBaseContext(), R.string.ismephone, Toast.LENGTH_LONG).show();
				return;
			}
			FriendDataItem itom = app.getFriendDataItem(friendPhone);  // 判断加的人，是否是好友
			if(itom!=null && itom.getCategory()!=1){  //  用户已经是好友关系
				stopProgressBar();
				Toast.makeText(activity.getBaseContext(), R.string.friendexist, Toast.LENGTH_LONG).show();
				return;
			}
			app.addFriend((byte) 21, friendPhone);
			MobclickAgent.onEvent(activity.getBaseContext(), "78");
		}
	}
	
	
	/**
	 * Command 9 reports the open request's status. For command 19, add-friend statuses 22 and 12
	 * map to NO_REGISTER, 13 and 23 to ALREADY_FRIEND, and any other status to INVITE_SUCCEED.
	 * Other commands are ignored.
	 */
	@Override
	public void packetArrived(InPacket pkt) {
		// An error packet allows a new add request and closes the progress dialog.
		if(pkt instanceof ErrorPacket){
			isadd = true;
			handler.sendEmptyMessage(STOPPROGRESSBAR_F);
			return;
		}
		switch (pkt.getCommand()) {
		case 9:
			OpenReplyPacket p = (OpenReplyPacket)pkt;
			onOpenToTaskComplete(p.getStatus());
			stopProgressBar();
			break;
			
		case 19:
			GetAddFriendReplyPacket lPacket = (GetAddFriendReplyPacket)pkt;
			switch (lPacket.getStatus()) {
			case 22:
				handler.sendEmptyMessage(NO_REGISTER);					//	未注册
				break;
			case 12:
				handler.sendEmptyMessage(NO_REGISTER);					// 未注册
				break;
			case 13:
				handler.sendEmptyMessage(ALREADY_FRIEND);				// 已经是好友
				break;
			case 23:
				handler.sendEmptyMessage(ALREADY_FRIEND);				// 已经是好友
				break;
			default:
				handler.sendEmptyMessage(INVITE_SUCCEED);					// 请求成功,已通知对方
				break;
			}
		default:
		}
	}
	
	
	private void createDialog(){		
		// The OK button calls openTo for friendPhone; cancel only closes the dialog.
		openDialog = new AlertDialog.Builder(activity)
		.setTitle(R.string.invitesucceed)
		.setMessage(R.string.dialogmassage_opento)
		.setNegativeButton(activity.getString(R.string.cancel), null)
		.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openTo();				
			}})
			.create();
	}
	
	private void onOpenToTaskComplete(byte status) {
		// Only status 1 gives feedback; for any other status packetArrived just closes the
		// progress dialog.
		switch (status) {
		case 1:
			handler.sendEmptyMessage(MSG_WHAT_OPEN_TO_SUCCESS);
			break;
		default:
			break;
		}
	}
	
	private void openTo(){
		startProgressBar(activity,"请稍候...");
		app.requestOpen((byte) 9, friendPhone);
		// A new request cancels the previous timer first, so only the latest request can time out,
		// 90 seconds after it is sent.
		if(timeroutTimer!=null){
			try{
				timeroutTimer.cancel();
			}catch (Exception e) {
				
			}
		}
		timeroutTimer = new Timer();
		timeroutTimer.schedule(new TimeoutTask(), 90*1000);
	}
	
	/**
	 * Dismisses and reuses one dialog: it is created with its title on first use, and later calls
	 * only change the message and show it again. Exceptions are printed, never thrown.
	 */
	public void startProgressBar(Context context, String text){
		try {
			stopProgressBar();
			if(mDlgProgress == null){
				mDlgProgress = ProgressDialog.show(activity,"正在处理", text);
				mDlgProgress.setCancelable(true) ;  
			}
			mDlgProgress.setMessage(text);
			mDlgProgress.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stopProgressBar(){
		// Does nothing before the first startProgressBar.
		if(mDlgProgress != null){
			mDlgProgress.dismiss();
		}
	}
	
	/**
	 * Empty callback; updateListView overrides taskFinished in an anonymous subclass to rebuild
	 * the list.
	 */
	class FinishLoadIcon implements IOnTaskFinish
    {
        @Override
        public void taskFinished(Object obj)
        {
        }
    }
	
	/**
	 * Runs on the Timer's thread, so it posts its UI work to handler.
	 */
	class TimeoutTask extends TimerTask{
		@Override
		public void run() {
			try{
				handler.post(new Runnable() {
					public void run() {
						stopProgressBar();
						Toast.makeText(activity.getBaseContext(), "操作超时，请稍后再试.", Toast.LENGTH_SHORT).show();
					}
				});
			}catch (Exception e) {
				
			}
		}
	}
	
	
	/**
	 * Bound to the looper of the thread that builds this object, so its messages run on that
	 * thread; the view and dialog work below expects that to be the UI thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case MSG_WHAT_OPEN_TO_SUCCESS:
					Toast.makeText(activity.getBaseContext(), "设置成功", Toast.LENGTH_SHORT).show();
					break;
				case NO_REGISTER:
					isadd = true; 
					stopProgressBar();
					Toast.makeText(activity.getBaseContext(), "没有注册", Toast.LENGTH_LONG).show();
					break;
					
				case ALREADY_FRIEND:

					// view is the button saved by addFriendView. The row switches from the add
					// button to the friend label.
					Button addbut = (Button) (((View)view.getParent()).findViewById(R.id.multiweibofriend_addfriend));
					TextView isfriendtv = (TextView)(((View)view.getParent()).findViewById(R.id.multiweibofriend_isfriend)); 
					addbut.setVisibility(View.GONE);
					isfriendtv.setVisibility(View.VISIBLE);
					isadd = true; 
					stopProgressBar();
					Toast.makeText(activity.getBaseContext(), R.string.friendexist, Toast.LENGTH_LONG).show();
					break;
					
				// Same row switch as ALREADY_FRIEND, then openDialog asks whether to follow up
				// with openTo.
				case INVITE_SUCCEED:
					
					Button addbut1 = (Button) (((View)view.getParent()).findViewById(R.id.multiweibofriend_addfriend));
					TextView isfriendtv1 = (TextView)(((View)view.getParent()).findViewById(R.id.multiweibofriend_isfriend)); 
					addbut1.setVisibility(View.GONE);
					isfriendtv1.setVisibility(View.VISIBLE);
					isadd = true; 
					stopProgressBar();
					openDialog.show();
					break;
					
				case STOPPROGRESSBAR:
					stopProgressBar();
					break;
				case SETADAPTER:
					// The adapter was built on another thread by updateListView and is attached
					// here.
					listList.setAdapter(adapter);
					stopProgressBar();
					break;
				case NOFRIEND_STOPPROGRESSBAR:
					stopProgressBar();
					Toast.makeText(activity.getBaseContext(), "你的好友还没人注册",Toast.LENGTH_LONG).show();
					break;
				case STOPPROGRESSBAR_F:
					stopProgressBar();
					Toast.makeText(activity.getBaseContext(), R.string.processerror,Toast.LENGTH_SHORT).show();
					break;
				case 90000:
					Toast.makeText(activity.getBaseContext(), R.string.timeout, Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
		}
	};

	public String getfriendIds() {
		return friendIds;
	}

	public void setfriendIds(String friendIds) {
		this.friendIds = friendIds;
	}
}

/*
 * Creates or edits a location reminder. onCreate sets up two on/off galleries. If the launching
 * intent has action "edit", it also loads the stored reminder through the cache manager, and a
 * friendid extra preselects one member. Buttons open sub-activities for the title, the members and
 * the place, plus a radius dialog, and onActivityResult writes their results into the fields lon,
 * lat, addr, remindRadius and remindMemberList. submitRemind compares those fields with the loaded
 * item, adds only the changed values as query parameters and sends the request through the cache
 * manager. The cache manager then calls refresh, which parses the reply, flags the reminder list
 * for refresh and finishes.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdalia.client.ValdaliaProtocol;
import com.valdalia.client.cache.CacheCallback;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.cache.RemindDataItem;
import com.valdalia.client.cache.Response;
import com.valdalia.client.json.RemindJson;
import com.valdalia.client.widget.ZuProcess;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CacheCallback so the cache manager can hand the server reply for submitRemind's
 * request back to refresh.
 */
public class NewRemindActivity extends Activity implements CacheCallback{
	private static final String TAG = "NewRemindActivity";
	ValdaliaApp app;
	
	/**
	 * Each gallery has two items: position 0 shows the on image and means enabled, position 1
	 * shows the off image.
	 */
	private Gallery ginto;
	private Gallery gout;
	private TextView focusNameTV;//被关注的用户
	private TextView setTitleNameTV;
	private TextView remindAllNameTV;//提醒的用户
	private TextView meterTV;
	
	/**
	 * Created anew for each submission in submitRemind and stopped at the start of refresh.
	 */
	private ZuProcess process = null;//进度条
	
	private Intent from;
	private String actionStr;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int SELECT_MEMBER = 1;
	private static final int GET_POSITION_LONLAT = 4;
	private static final int INPUT_TITLE = 5;

	private String addr = "";//地址
	/**
	 * Degrees multiplied by 1,000,000 and stored as int, e.g. 116.4 becomes 116400000; when both
	 * are 0, submitRemind substitutes the user's current position.
	 */
	int lon,lat;//经，纬度
	/**
	 * Radius in metres; the default 500 equals the first choice in the radius dialog.
	 */
	int remindRadius = 500;//半径
	/**
	 * Trigger code as computed by getTrigger: 1 into, 2 out, 3 both, 0 none.
	 */
	private int trigger = REMIND_INTO;//触发方式
	/**
	 * Filled only in edit mode; when it is null, submitRemind sends title, area and members
	 * unconditionally.
	 */
	private RemindDataItem item = null;
	private ArrayList<String> remindMemberList = new ArrayList<String>();
	
	/**
	 * Set to false once the user types a title, so later member choices no longer rewrite it.
	 */
	private boolean autoTitle = true;
	private static final int REMIND_INTO = 1;
	private static final int REMIND_OUT = 2;
	private static final int REMIND_INTO_AND_OUT = 3;
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);//加入进度条
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.newremind);
		app = (ValdaliaApp)getApplication();
		focusNameTV = (TextView)this.findViewById(R.id.newremind_focus_name);
		setTitleNameTV = (TextView)this.findViewById(R.id.newremind_setname_who);
		remindAllNameTV = (TextView)this.findViewById(R.id.newremind_attention_who);//提醒谁
		meterTV = (TextView)this.findViewById(R.id.newremind_radius_value);//半径
		
		ginto = (Gallery)findViewById(R.id.newremind_into_grallery);
		ginto.setAdapter(new ImageAdapter(this));
		gout = (Gallery)findViewById(R.id.newremind_out_grallery);
		gout.setAdapter(new ImageAdapter(this));
		// gout starts on position 1 (off) and ginto on 0 (on), so the default selection yields
		// REMIND_INTO, matching trigger's initial value.
		gout.setSelection(1);
		
		//获取启动这个界面的intent对象
		from = this.getIntent();
		//获取这个intent中传入的参数action编辑还是创建
		actionStr = from.getStringExtra("action");

		
		//编辑提醒时初始化控件
		if( actionStr != null && actionStr.equals("edit")){
			// Edit setup runs before the friendid check, so a friendid extra replaces the title
			// and members that the reminder loaded.
			int rId = from.getIntExtra("remindId", 0);
			initEditComponent(rId);
			
		}
		
		String friendid = from.getStringExtra("friendid");
		if(friendid != null && !friendid.equals("")){
			initUser(friendid);
		}
		
	}
	
	protected void onStart() {
		super.onStart();
		
		
		// Selection callbacks do nothing; the positions are only read when submitRemind calls
		// getTrigger.
		ginto.setOnItemSelectedListener(
				new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
						
					}
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
				});
		
		gout.setOnItemSelectedListener(
				new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
						
					}
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
				});
		
		
		
		ginto.setOnItemClickListener(	
			new OnItemClickListener() {
				// Each tap flips the gallery: tapping position 0 selects 1 and tapping 1 selects
				// 0, turning the option on or off.
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					if( position == 0 ){
						ginto.setSelection(1);
					}else{
						ginto.setSelection(0);	
					}
				}
			});
		
		gout.setOnItemClickListener(	
				new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
						if(position == 0){
							gout.setSelection(1);
						}else{
							gout.setSelection(0);
						}
					}
				});
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * Maps the two positions to a trigger code, e.g. into at 0 and out at 1 gives REMIND_INTO (1),
	 * both at 1 gives 0, which submitRemind rejects. Any other pair, such as -1 when nothing is
	 * selected, leaves trigger unchanged.
	 */
	public int getTrigger(){
		int intoPosition = ginto.getSelectedItemPosition();
		int outPosition = gout.getSelectedItemPosition();
		
		if( outPosition == 0 && intoPosition == 0 ){
			trigger = REMIND_INTO_AND_OUT;
		}else if(outPosition == 0 && intoPosition == 1){
			trigger = REMIND_OUT;
		}else if(outPosition == 1 && intoPosition == 0){
			trigger = REMIND_INTO;
		}else if(outPosition == 1 && intoPosition == 1){
			trigger = 0;
		}
		return trigger;
	}
	
	
	
	
	/**
	 * 初始化提醒谁界面
	 * @param friendid
	 */
	public void initUser(String friendid){
		          
		// An id with no friend entry is shown with the stranger string.
		FriendDataItem friend = app.getFriendDataItem(friendid);
		
		String name = this.getString(R.string.stranger);
		if(friend != null){
			name = friend.getDisplayName(name);
		}
		
		// The title becomes the name plus the location-reminder suffix, and the member list is
		// reset to just this friend.
		setTitleNameTV.setText( name + this.getString(R.string.locationremind));
		remindAllNameTV.setText(name);
		remindMemberList.clear();
		remindMemberList.add(friendid);
	}
	
	
	/**
	 * 初始化修改提醒界面
	 * @param remindId
	 */
	public void initEditComponent(int remindId){
		
		Bundle bundle = new Bundle();
		bundle.putInt("id", remindId);
		// Reads the reminder by id from the local database; the id defaults to 0 when the extra is
		// absent.
		item = (RemindDataItem)app.getCacheManager().getDataItem(ValdaliaProtocol.LOCAL_DB_REMIND_GET_ONE, bundle);
		
		//标题
		setTitleNameTV.setText(item.getTitle() );
		
		//提醒谁
		ArrayList<String> memberList = item.getMemberList();
		String remindAllName = "";

		if(memberList != null){
			String name;
			for( String elem : memberList ){
				// Appends to remindMemberList without clearing it first.
				remindMemberList.add(elem);
				// The master uid is shown as "我" (me), known friends by display name, everyone
				// else as stranger; names are joined with commas.
				name = this.getString(R.string.stranger);
				if( elem.equals(app.getMasterUid()) ){
					name = "我";
				}else{
					FriendDataItem friend = app.getFriendDataItem(elem);
					if(friend != null){
						name = friend.getDisplayName(name);
					}
				}
				
				if( remindAllName.equals("") ) remindAllName = name;
				else remindAllName += ","+name;
			}
		}
		
		
		if( !remindAllName.equals("")  ){
			remindAllNameTV.setText(remindAllName);
		}
		
		//关注who
		addr = item.getAddress();
		if( addr != null && !addr.equals("")) focusNameTV.setText(addr);
		
		String setting = item.getSetting();
		// 解析setting;
		if( setting != null ){
			lon = item.getLongitude();
			lat = item.getLatitude();
			trigger = item.getTrigger();
			remindRadius = item.getRadius();
			
		}

		// Label rule: 500 gives "500m", other nonzero radii give whole kilometres by integer
		// division, e.g. 2000 gives "2km", and 0 keeps "500m".
		String meterText = "500m";
		if( remindRadius == 500 ){
			meterText = "500m";
		}else if(remindRadius == 0){
			
		}else{
			meterText = (remindRadius/1000) + "km";
		}
		meterTV.setText(meterText);
		
		//触发方式
		if( trigger == REMIND_INTO ){
			gout.setSelection(1);
			ginto.setSelection(0);
		}else if( trigger == REMIND_OUT ){
			gout.setSelection(0);
			ginto.setSelection(1);
		}else if( trigger == REMIND_INTO_AND_OUT ){
			gout.setSelection(0);
			ginto.setSelection(0);
		}
		
		item.getIcon();
	}
	
	/**
	 * Builds the request URL and a bundle from the current fields, adding each part only when it
	 * differs from the loaded item.
	 */
	public void submitRemind(View v){
		boolean change = false;
		if( !app.isNetWorkAvailable() ){
			Toast.makeText(this.getBaseContext(), this.getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
		}
		String url = "http://api.locator.example/R/?t=10";
		// Defaults to EDIT_REMIND and switches to NEW_REMIND when creating; refresh compares the
		// protocol by reference to pick a parser.
		String protocol = ValdaliaProtocol.EDIT_REMIND;
		if(actionStr != null && actionStr.equals("edit") ){
			url += "&action=edit&rid="+item.getId();
		}else{
			url += "&action=create";
			protocol = ValdaliaProtocol.NEW_REMIND;
		}
		//标题
		String title = setTitleNameTV.getText().toString();
		JSONObject setTing = null;
		// An empty title only shows a toast, and nothing is sent.
		if( title.length() == 0 ){
			Toast.makeText(this.getBaseContext(), "标题不能为空", Toast.LENGTH_SHORT).show();
		}else{
			
			Bundle bundle = new Bundle();
			
			// The title is sent when creating or when it differs; the bundle also carries it for
			// the reply parser.
			if( item == null || !item.getTitle().equals(title) ){
				url += "&title="+encodeParam(title);
				change = true;
				bundle.putString("title", title);
			}
			
			//触发方式
			trigger = getTrigger();
			if( trigger == 0 ){
				Toast.makeText(this.getBaseContext(), "请设置提醒类型", Toast.LENGTH_SHORT).show();
			}else{
				//所处的位置
				FriendDataItem user = app.getUser_2();
				// When no place was picked, falls back to the user's position scaled by 1e6, e.g.
				// lat 39.9 becomes 39900000. With no position at all, it aborts.
				if( lon == 0 && lat == 0 ){
					if( user.getPosition() == null ){
						Toast.makeText(this.getBaseContext(), "没取到位置", Toast.LENGTH_SHORT).show();
						return;
					}else{
						lon = (int)(user.getPosition().getLon()*1000000);
						lat = (int)(user.getPosition().getLat()*1000000);
						addr = user.getPosition().getAddress();
					}
				}
				if( -180000000>lon || lon > 180000000 || lat >90000000 || lat < -90000000 ){
					Toast.makeText(this.getBaseContext(), "没取到位置", Toast.LENGTH_SHORT).show();
				}
				// Area is encoded as lon_lat_radius_trigger, e.g. 116400000_39900000_500_1.
				String area = lon+"_"+lat+"_"+remindRadius+"_"+trigger;
				// Area and the setting JSON are sent only when creating or when any of the four
				// values changed.
				if( item == null || item.getLongitude() != lon || item.getLatitude() != lat || item.getRadius() != remindRadius || item.getTrigger() != trigger ){
					url += "&area="+area;
					change = true;
					
					try {
						setTing = new JSONObject();
						setTing.put("trigger", trigger);
						setTing.put("radius", remindRadius);
						setTing.put("lat", lat);
						setTing.put("lng", lon);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					bundle.putString("setting", setTing.toString());
					bundle.putString("data", area);
					bundle.putString("addr", addr);
				}
				
				// An empty member list defaults to the current user's uid.
				if( remindMemberList.size() <= 0 ){
					remindMemberList.add(user.getUid());
				}
				
				// When the sizes match, both lists are walked by index, and each stored entry must
				// contain the new one at the same index. Reaching k == size means unchanged and no
				// buddy parameter; any other case sends buddy.
				if( item == null || (item.getMemberList() != null && item.getMemberList().size() > 0) ){
					if( item != null && item.getMemberList().size()== remindMemberList.size() ){
						int k;
						for( k = 0; k<= remindMemberList.size()-1; k++){
							
							
							String member = remindMemberList.get(k);
							if( !item.getMemberList().get(k).contains(member)){
								break;
							}
						}
						if( k != remindMemberList.size() ){
							String buddy = remindMemberList.toString();
							// ArrayList.toString gives "[a, b]"; stripping the brackets leaves "a,
							// b", which is then URL-encoded.
							buddy = buddy.substring(1, buddy.length()-1);
							url += "&buddy="+encodeParam(buddy.trim());
							change = true;
						}
					}else{
						String buddy = remindMemberList.toString();
						buddy = buddy.substring(1, buddy.length()-1);
						url += "&buddy="+encodeParam(buddy);
						change = true;
					}
				}
				
				// In edit mode, if nothing changed, it shows a "no change" toast and sends
				// nothing; create mode always sends.
				if( this.actionStr != null && this.actionStr.equals("edit") && !change){
					Toast.makeText(this.getBaseContext(), "没有更改", Toast.LENGTH_SHORT).show();
				}else{
					// The send time goes into the bundle as mtime.
					long nowtime = System.currentTimeMillis();//创建临界点
					
					process = new ZuProcess(this);
					process.startProgressBar(getString(R.string.commiting));

					if( this.actionStr != null && this.actionStr.equals("edit") ){
						bundle.putInt("id", item.getId());
					}
					
					bundle.putLong("mtime", nowtime);
					bundle.putString("owner", app.getMasterUid());
					bundle.putString("url", url);
							
					
					// The request is asynchronous; refresh later receives the same protocol and
					// bundle.
					app.getCacheManager().request(protocol, bundle, this);
				}
			}
		}
	}
	
	/**
	 * The platform always supports UTF-8, so the checked exception is rethrown unchecked.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * 手动设置标题
	 * @param v
	 */
	public void setName(View v){
		// Opens the text input with limits of 1 to 10 characters; the reply returns under
		// INPUT_TITLE.
		Intent intent = new Intent( this, InputActivity.class );
		intent.putExtra("oldContent", setTitleNameTV.getText().toString());//内容
		intent.putExtra("max", 10);//字数上限
		intent.putExtra("min", 1);//字数下限
		intent.putExtra("title", "设置提醒标题");
		intent.putExtra("type", 3);//修改标题
		
		startActivityForResult( intent, INPUT_TITLE);//启动InputActivity界面
	}
	
	
	@Override
	public void onNewIntent( Intent intent  ){
		super.onNewIntent(intent);
	}
		
	/**
	 * 提醒谁
	 * @param v
	 */
	public void attentionWho(View v){
		Intent intent = new Intent(this, PopActivity.class);	
		intent.putExtra("style", 6);
		intent.putExtra("flags", 1);
		// Preselected member ids are passed as the list's toString form, e.g. "[a, b]".
		intent.putExtra("selected", remindMemberList.toString());
		this.startActivityForResult(intent, SELECT_MEMBER);
	}
	
	
	/**
	 * 处理选择成员、地址和标题的返回结果
	 */
	public void onActivityResult( int requestCode, int resultCode, Intent data ){
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results other than RESULT_OK are ignored, so cancelling a picker keeps the current
		// values.
		if( resultCode == RESULT_OK ){
			switch(requestCode){
			case SELECT_MEMBER:
					Bundle bundle = data.getExtras();
					String remindAllName = "";
					if( bundle.getInt("result") == 1 ){
						ArrayList<String> extraMember = bundle.getStringArrayList("list");
						// More than 3 members are rejected with a toast and the old list is kept;
						// otherwise the new ids replace remindMemberList.
						if(extraMember.size() > 0){
							if( extraMember.size() > 3 ){
								Toast.makeText(this.getBaseContext(), "人数不能超过"+3+"个", Toast.LENGTH_SHORT).show();
							}else{
								
								FriendDataItem friend;
								int count = 0;
								
								if(extraMember.size() >= 1){
									remindMemberList.clear();
								}
								String name = "";
								for( String elem : extraMember ){
									remindMemberList.add(elem);
									// Unlike initEditComponent, an unknown id here gets an empty
									// name, not the stranger string.
									name = "";
									if( elem.equals(app.getMasterUid()) ){
										name = "我";
									}else{
										friend = app.getFriendDataItem(elem);
										if(friend != null){
											name = friend.getDisplayName(this.getString(R.string.stranger));
										}
									}
									
									if( remindAllName.equals("") ) remindAllName = name;
									else remindAllName += ","+name;
									count++;
								}
								
									
								if( !remindAllName.equals("")  ){
									remindAllNameTV.setText(remindAllName);
									// The title is replaced only while autoTitle is true and the
									// title still equals the default my-location-reminder text.
									if( this.autoTitle && this.setTitleNameTV.getText().toString().equals(getString(R.string.mylocationremind)) ) {
										this.setTitleNameTV.setText(remindAllName+this.getString(R.string.locationremind));
										
									}
								}
							}
						}
					}
					break;
				case GET_POSITION_LONLAT:
					// x and y arrive already scaled as ints; missing extras give 0, which
					// submitRemind treats as no place picked.
					lon = data.getIntExtra("x", 0);
					lat = data.getIntExtra("y", 0);
					addr = data.getStringExtra("addr");
					addr = ( addr == null )?getString(R.string.nothaveaddress):addr;
					focusNameTV.setText( addr );
					
					if(actionStr != null && actionStr.equals("edit")){
						
					}
					break;
				case INPUT_TITLE:
					String newContent = data.getStringExtra("content");
					if(newContent != null && !"".equals(newContent)){
						setTitleNameTV.setText(newContent);
						// A typed title turns off automatic titling.
						this.autoTitle = false;
					}
			}
		}
		
		
	}
	
	/**
	 * 关注who
	 * @param view
	 */
	public void setFocus(View view){
		
		// In edit mode, passes the current point back in degrees, e.g. 116400000 becomes 116.4f.
		Intent intent = app.getSelectActivity(this);
		if(actionStr != null && actionStr.equals("edit")){
			float flon = (float)(lon/1E06);
			float flat = (float)(lat/1E06);
			intent.putExtra("lat", flat);
			intent.putExtra("lon", flon);
		}
	
		float fradius = remindRadius;
		intent.putExtra("radius", fradius );//半径
		
		startActivityForResult(intent, GET_POSITION_LONLAT);//catch关注who
	}
	
	/**
	 * 设置半径
	 * @param v
	 */
	public void setRadius(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);	
		// Indices match the R.array.intmeter labels, e.g. choosing index 2 sets 2000 m and shows
		// the third label.
		final int[] i = {500,1000,2000,5000,10000};
		Dialog dialog = builder.setItems(R.array.intmeter, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				String hoddy = getResources().getStringArray(R.array.intmeter)[which];
				meterTV.setText(hoddy);
				remindRadius = i[which];
				if(actionStr != null && actionStr.equals("edit")){
				}
				dialog.dismiss();
			}	
		}).show();
		
		// After show, the dialog window is centred and resized to 95% of the display width and 85%
		// of its height.
		Window dialogWindow = dialog.getWindow();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		lp.width = (int)(d.getWidth() * 0.95);
		lp.height = (int)(d.getHeight() * 0.85);
		dialogWindow.setAttributes(lp);
	}
	
	
	/**
	 * 帮助
	 * @param v
	 */
	public void ShowPrompt(View v){
		AlertDialog dialogs=new AlertDialog.Builder(this).setTitle(R.string.dialogtitle).setMessage(R.string.remind_prompt)
				.setPositiveButton(this.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								
							}
						}).create();
		dialogs.show();
	}
	
	
	
	
	/**
	 * Backs both galleries: two items whose ids equal their positions, and getView builds a new
	 * ImageView on every call.
	 */
	class ImageAdapter extends BaseAdapter {
		private int[] myImageIds = { R.drawable.on, R.drawable.off };

		private Context myContext;

		public ImageAdapter(Context c) {
			myContext = c;
		}

		public int getCount() {
			return myImageIds.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(myContext);
			i.setImageResource(myImageIds[position]);
			
			return i;
		}

		public float getScale(boolean focused, int offset) {
			return  (float) 1.0;
		}

	}

	@Override
	public void refresh(String protocol, String url, Response response, Bundle bundle) {
		// The progress bar is stopped before any result handling.
		process.stopProgressBar();
		JSONObject status = null;
		int newState = -1;
		// A requestCode of 0 or 200 counts as success; any other code shows the bundle's message
		// and stops.
		int code = bundle.getInt("requestCode");
		if( code == 0 || code == 200 ){
			//do nothing
		}else{
			Toast.makeText(this.getBaseContext(), bundle.getString("message"), Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			String json = response.getString();
			status = new JSONObject(json);
			newState = status.getInt("status");
			
			// Status 1 runs the protocol's parser, and a parser result of 1 flags the reminder
			// view for refresh, sets RESULT_OK and finishes. Status 5 says reminders cannot exceed
			// 5; other statuses do nothing.
			switch(newState){
			case 1:
				String mag = "";
				int i = -1;
				if( protocol == ValdaliaProtocol.EDIT_REMIND ){
					i = RemindJson.parseRemindEdit(app, json, bundle);
					mag = getString(R.string.editremindok);
				}else if(protocol == ValdaliaProtocol.NEW_REMIND) {
					i = RemindJson.parseRemindCreate(app, json, bundle);
					mag = getString(R.string.newremindok);
				}
				
				
				if( i == 1 ){
					Toast.makeText(this.getBaseContext(), mag, Toast.LENGTH_SHORT).show();
					
					this.app.getCacheManager().cache (  ValdaliaProtocol.CACHE_VIEW_REFRESH_REMIND, true);
					Intent intent = new Intent(this, this.from.getClass());
					this.setResult(RESULT_OK, intent);
					this.finish();
					
				}else{
					// The server reported success but the parser did not return 1, so the activity
					// stays open with an error toast.
					Toast.makeText(this.getBaseContext(), this.getString(R.string.processerror), Toast.LENGTH_SHORT).show();
				}
				break;
			case 5:
				Toast.makeText(this.getBaseContext(), "提醒不能大于5个", Toast.LENGTH_SHORT).show();
				
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// JSON or parse failures are only printed, and the activity stays open.
			e.printStackTrace();
		}
	}
}

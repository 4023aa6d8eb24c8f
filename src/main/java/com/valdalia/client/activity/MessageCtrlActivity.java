/*
 * Shows the list of conversations: each MessageStatistcItem from the app's MsgManager becomes one
 * row map, whose name and icon come from the friend cache, group records or fixed resources, and
 * MapSimpleAdapter binds these maps to the list. The list is rebuilt in several cases: in onStart
 * when the app asks for it, after a chat screen returns an "update" flag, after a deletion, and
 * when the app passes certain packets to beginUpdateUI, which posts to the handler so the rebuild
 * runs on the UI thread. Tapping a row opens a one-to-one chat, group chat or recommendation
 * screen according to its category, and clears its unread state when it had something new.
 * Long-pressing a row offers delete and details; the member picker's result opens a chat or
 * creates a multi-person group.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.Valdalia;
import com.valdalia.client.ValdaliaProtocol;
import com.valdalia.client.beans.Group;
import com.valdalia.client.beans.MessageStatistcItem;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.events.IUpdateUIListener;
import com.valdalia.client.packets.ErrorPacket;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.MsgManager;
import com.valdalia.client.widget.MapSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 消息列表
 */
public class MessageCtrlActivity extends Activity implements IUpdateUIListener {
	public static final int REQUEST_ACTIVITY_MEMBER_VIEW = 0x01;
	public static final int REQUEST_MULTI_CHAT = 0x02;
	public static final int REQUEST_CHAT = 0x03;

	/**
	 * Built on the activity's thread, so messages sent from other threads run here. Codes 21, 32
	 * and 71 rebuild the list, 48 also closes the progress dialog, and 96 shows the "text" string
	 * that showToastView puts in the bundle.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 21: // 未读消息刷新
			case 32:
			case 71:
				updateChatCountUI();
				break;
			case 48:
				stopProgressBar();
				updateChatCountUI();
				break;
			case 96:
				String text = msg.getData().getString("text");
				Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};
	protected ProgressDialog mDlgProgress;
	protected ValdaliaApp app;
	private MapSimpleAdapter mailAdapter;
	private ListView mailList;
	private ArrayList<String> mselFriends = new ArrayList<String>();
	/**
	 * Backing list shared with mailAdapter. It is cleared and refilled in place, so the adapter
	 * keeps the same reference and notifyDataSetChanged is enough to show new rows.
	 */
	private List<HashMap<String, ?>> chatCountList = new ArrayList<HashMap<String, ?>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = (ValdaliaApp) getApplication();
		setContentView(R.layout.maillist);
		mailList = (ListView) findViewById(R.id.maillistview);
		mailList.setOnCreateContextMenuListener(this);
		initMailList();
		// Registered only after the adapter exists, because a callback leads to updateChatCountUI,
		// which dereferences mailAdapter.
		app.registerUIUpdateListener(this);
	}

	private void initMailList() {
		updataChatCountList();
		// Keys bind in order to the view ids. "phone" and "category" go into text views that the
		// context menu and gotoSingleMail read back to identify the row.
		mailAdapter = new MapSimpleAdapter(this, chatCountList,
				R.layout.maillistitem, new String[] { "icon", "phone", "name",
						"message", "time", "tip", "status", "category" },
				new int[] { R.id.maillistitem_icon, R.id.maillistitem_phone,
						R.id.maillistitem_name, R.id.maillistitem_content,
						R.id.maillistitem_time, R.id.maillistitem_tip,
						R.id.maillistitem_status, R.id.maillistitem_category });
		mailList.setAdapter(mailAdapter);
	}

	/**
	 * Set when a row is long-pressed and read back in onContextItemSelected to find that row's
	 * view.
	 */
	AdapterView.AdapterContextMenuInfo selectedInfo;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		selectedInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		TextView tvPhone = (TextView) selectedInfo.targetView
				.findViewById(R.id.maillistitem_phone);
		if (tvPhone != null) {			
			String phone = tvPhone.getText().toString();			
			menu.setHeaderTitle(getString(R.string.operateoption));
			// Item id 0 (delete) and id 1 (details) are the values switched on in
			// onContextItemSelected.
			menu.add(0, 0, 0, getString(R.string.delete));
			// The Mishu_Number row and rows for phones missing from the friend cache get only the
			// delete option.
			if (!phone.equals(Valdalia.Mishu_Number)) {
				FriendDataItem friendItem = this.app.getFriendDataItem(phone);
				if (friendItem != null) {
					menu.add(0, 1, 1, getString(R.string.detail));
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		View view = selectedInfo.targetView;
		TextView tvPhone = (TextView) view
				.findViewById(R.id.maillistitem_phone);
		TextView tvCategory = (TextView) view
				.findViewById(R.id.maillistitem_category);
		String phone = tvPhone.getText().toString();
		String category = tvCategory.getText().toString();
		int id = item.getItemId();
		switch (id) {
		case 0: {
			if (tvPhone != null) {
				// The category comes back from the row's hidden text and is parsed to an int; for
				// example "3" marks a group row whose phone field holds the group id.
				showDeleteDialog(phone, Integer.valueOf(category));
			}
			MobclickAgent.onEvent(this, "65");
		}
			break;
		case 1: {
			Intent intent = new Intent(this, FriendExtendActivity.class);
			intent.putExtra("friendPhone", phone);
			startActivity(intent);
			MobclickAgent.onEvent(this, "64");
			break;
		}

		}
		return true;
	}

	protected void showDeleteDialog(final String friendPhone, final int category) {
		// The dialog cannot be cancelled, so only its two buttons close it. Only the positive
		// button deletes anything.
		AlertDialog dialog = new AlertDialog.Builder(MessageCtrlActivity.this)
				.setCancelable(false).setMessage("确定要删除此人全部对话吗？")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteRecrodsOfFriend(friendPhone,category);
					}
				}).create();
		dialog.show();
	}
	
	/**
	 * Removes the conversation from both the database and MsgManager, then rebuilds the list. A
	 * null or empty phone does nothing.
	 */
	public void deleteRecrodsOfFriend(final String phone,int category) {
		if (phone != null) {
			if (!phone.equals("")) {
				this.app.getDBAdapter().deleteRecrodsOfFriend(phone,category);
				this.app.getMsgManager().deleteRecrodsOfFriend(phone,category);
				updateChatCountUI();
			}		
		}	
	}

	/**
	 * Touches the adapter, so it must run on the UI thread. The handler and the lifecycle
	 * callbacks in this class call it from there.
	 */
	public void updateChatCountUI() {
		updataChatCountList();
		mailAdapter.notifyDataSetChanged();
	}

	/**
	 * If MsgManager or its item list is null, nothing is cleared and the rows from the previous
	 * build stay.
	 */
	private void updataChatCountList() {
		MsgManager msgManager = app.getMsgManager();
		if (msgManager != null) {
			ArrayList<MessageStatistcItem> items = msgManager.getFriendItems();
			if (items != null) {
				chatCountList.clear();
				mselFriends.clear();
				for (int i = 0; i < items.size(); i++) {
					MessageStatistcItem oldItem = items.get(i);
					String name = "";
					String icon = "";
					String friendPhone = oldItem.getFriendPhone();
					FriendDataItem friendData = this.app.getFriendDataItem(friendPhone);
					// Unknown senders are cached as strangers with category 1, so later lookups
					// for this phone find an entry. A group row's phone is its group id, no uid.
					if (friendData == null && oldItem.getCategory() != 3) {
						String defaultName = getResources().getString(R.string.stranger);
						friendData = new FriendDataItem();
						friendData.setUid(friendPhone);
						friendData.setLocalName(defaultName);
						friendData.setNickName(defaultName);
						friendData.setShare(0);
						friendData.setPosition(null);
						friendData.setCategory(1);
						this.app.getCacheManager().addDataItem(ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_ADD_ONE, null, friendData);

						// Fetches the stranger's details off the UI thread. It starts only for a
						// phone that was missing from the cache on this pass.
						new GetStrangerInfo(friendPhone).execute();
					}
					Group groupInfo = null;
					// A group is looked up in memory first, then in the database. If neither has
					// it, the group is marked read in both stores, requested from the server and
					// left out of the list.
					if (oldItem.getCategory()==3) {
						int groupid = (int) oldItem.getUUid();
						groupInfo = this.app.getGroup(groupid);
						if (groupInfo == null) {
							groupInfo = this.app.getDBAdapter().getGroupInfo(groupid);
							if (groupInfo == null) {
								this.app.getMsgManager().updateReadStatus(String.valueOf(groupid));
								this.app.getDBAdapter().updateReadStatus(String.valueOf(groupid), 3);
								app.getClient().requestGroupInfo(groupid);
								continue;
							}
							if (groupInfo.getStatus() != 1) {
								this.app.addGroupToList(groupid, groupInfo);
							}
						}
						// A group with status 1 is marked read and skipped, whether it came from
						// memory or the database. A database group with any other status was added
						// to the app's list above.
						if (groupInfo.getStatus() == 1) {
							this.app.getMsgManager().updateReadStatus(String.valueOf(groupid));
							this.app.getDBAdapter().updateReadStatus(String.valueOf(groupid), 3);
							continue;
						}
						// When the group's number is 0, its members are loaded from the database
						// by local id.
						if (groupInfo.getNumber() == 0) {
							HashMap<String, FriendDataItem> members = this.app.getDBAdapter().getGroupMember(groupInfo.getLocalId());
							if (members != null) {
								groupInfo.setGroupMember(members);
							}
						}
						name = groupInfo.getTitle();
						// Builds the group icon over the default group bitmap. Unless the call
						// returns -1, the icon path and title are saved to the database.
						int ret = groupInfo.createGroupIcon(
								((BitmapDrawable) getResources().getDrawable(R.drawable.face_groupnew)).getBitmap(),
								null, 2);
						if (ret != -1) {
							app.getDBAdapter().updateGroupInfo(groupid, groupInfo.getIcon(), name, -1);
						}
						icon = groupInfo.getIcon();
					} else if (oldItem.getCategory() == 8) {
						name = getString(R.string.recommend_name);
						
					} else {
						if (friendData != null) {
							String defaultName = getString(R.string.zujimifriend);
							name = friendData.getDisplayName(defaultName);
							if (icon.equals("")) {
								icon = friendData.getIcon();
							}
						}
					}
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("name", name);
					// An icon path that loads from local storage is used; if it fails to load, the
					// vakeer image is used. With no path, the Mishu_Number row, group rows and
					// recommendation rows get their own images, and every other row gets vakeer.
					if (icon != null && !"".equals(icon)) {
						Bitmap bitmap = FileUtil.getImageFromLocal(icon,2,false);
						if (bitmap != null) {
							map.put("icon", bitmap);
						} else {
							map.put("icon", ((BitmapDrawable) getResources().getDrawable(R.drawable.vakeer)).getBitmap());
						}
					} else {
						if (friendPhone.equals(Valdalia.Mishu_Number)) {
							map.put("icon", ((BitmapDrawable) getResources().getDrawable(R.drawable.xiaomishu)).getBitmap());
						} else {
							if (oldItem.getCategory()==3) {
								map.put("icon", ((BitmapDrawable) getResources().getDrawable(R.drawable.face_groupnew)).getBitmap());
							}else if (oldItem.getCategory()==8) {
								map.put("icon", ((BitmapDrawable) getResources().getDrawable(R.drawable.newui_friendsrecommand)).getBitmap());
							}else {
								map.put("icon", ((BitmapDrawable) getResources().getDrawable(R.drawable.vakeer)).getBitmap());
							}
						}
					}
					map.put("category", oldItem.getCategory());
					if (oldItem.getCategory() == 3) {
						// For a group row the group id is stored as "phone"; gotoSingleMail and
						// showChatActivity later parse it with Integer.valueOf.
						map.put("phone", groupInfo.getGroupId());
					}else if (oldItem.getCategory() == 8) {
						map.put("phone", oldItem.getFriendPhone());
					}else{
						map.put("phone", oldItem.getFriendPhone());
					}
					// A non-empty status is bracketed, so "X" shows as "[X]". A null or empty
					// status becomes a single space.
					String status = FuncUtils.getReceiveStatus(oldItem
							.getReceiveStatus());
					if (status != null && !"".equals(status)) {
						status = "[" + status + "]";
					} else {
						status = " ";
					}
					map.put("status", status);
					if (oldItem.getCategory() == 8) {
						map.put("message", getString(R.string.recommendfriend));
					}else {
						// A null or empty latest body shows "[图片]". With null, the first test
						// passes but the null check fails, so the placeholder is chosen.
						map.put("message",
								(!"".equals(oldItem.getNewlyMsgBody()) && oldItem
										.getNewlyMsgBody() != null) ? oldItem
										.getNewlyMsgBody() : "[图片]");
					}
					
					map.put("time",
							FuncUtils.descriptTime(oldItem.getNewlyTime()));
					// Counts from 1 to 99 show as text (5 gives "5"), 100 or more show "...", and
					// zero stores false.
					if (oldItem.getUnreadCount() > 0) {
						map.put("tip",
								(oldItem.getUnreadCount() > 99) ? ("...")
										: String.valueOf(oldItem
												.getUnreadCount()));
					} else {
						map.put("tip", false);
					}
					chatCountList.add(map);
				}
			}
		}
	}

	/**
	 * Any earlier dialog is dismissed first, so only one progress dialog is open at a time.
	 * Exceptions are only printed.
	 */
	public void startProgressBar(Activity context, String title) {
		try {
			stopProgressBar();
			mDlgProgress = ProgressDialog.show(context, null, title);
			mDlgProgress.setCancelable(true);
			mDlgProgress.setMessage(title);
			mDlgProgress.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog is dismissed but the reference is kept, so a later call dismisses it again.
	 */
	public void stopProgressBar() {
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
		}
	}

	/**
	 * 添加联系人,通过多选弹出菜单获得联系人
	 * 
	 * @param v
	 */
	public void addReceiver(View v) {
		// Members are chosen without the current user; the picker's answer is handled under
		// REQUEST_ACTIVITY_MEMBER_VIEW in onActivityResult.
		Intent intent = new Intent(this, PopActivity.class);
		intent.putExtra("style", 6); // 多人选择风格
		intent.putExtra("containme", false);
		startActivityForResult(intent, REQUEST_ACTIVITY_MEMBER_VIEW);
	}

	private AlertDialog dialog;
	private long friendid;

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored. For handled results the extras are read
		// without a null check.
		if (resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			switch (requestCode) {
			case REQUEST_ACTIVITY_MEMBER_VIEW: {
				int result = b.getInt("result");
				if (result == 1) {
					ArrayList<String> selUids = b.getStringArrayList("list");
					if (selUids != null && selUids.size() > 0) {
						// One uid opens a direct chat with category 0. From 2 to 19 uids, a group
						// is created behind a progress dialog that handler code 48 closes. 20 or
						// more show a toast.
						if (selUids.size() == 1) {
							showChatActivity(0, selUids.get(0), false);
							break;
						} else if (selUids.size() < 20) {
							startProgressBar(this,
									getString(R.string.group_creating));
							this.app.createMultiGroup(selUids);
						} else {
							showToastView(getString(R.string.group_max_member_limited)); // 群组人数过多
						}
					}
				}
			}
				break;
			case REQUEST_MULTI_CHAT:
			case REQUEST_CHAT: {
				// Chat screens return "update" to ask for a rebuild when they come back.
				Boolean update = b.getBoolean("update");
				if (update) {
					this.updateChatCountUI();
				}
			}
				break;
			}
		}
	}

	public void gotoSingleMail(View v) {
		// Reads the row's phone and category from its hidden views.
		TextView tvPhone = (TextView) v.findViewById(R.id.maillistitem_phone);
		TextView tvCategory = (TextView) v
				.findViewById(R.id.maillistitem_category);
		String catStr = tvCategory.getText().toString();
		int cat = Integer.valueOf(catStr);

		if (tvPhone != null) {
			boolean bNew = false;
			String phone = tvPhone.getText().toString();
			int groupid = 0;
			if (cat == 3) {
				groupid = Integer.valueOf(phone);
			}
			ArrayList<MessageStatistcItem> items = this.app.getMsgManager().getFriendItems();
			if (items != null) {
				// The first matching item decides whether the row has news: matching is by uuid
				// against the group id for category 3, and also for 8, where groupid stays 0;
				// other categories match by phone. Unread messages, or category 8, set bNew.
				for (MessageStatistcItem item : items) {
					if (item == null) {
						continue;
					}
					boolean flag;
					if (cat == 3) {
						flag = (item.getUUid() == groupid);
					} else if (cat == 8) {
						flag = (item.getUUid() == groupid);
					} else {
						flag = (item.getFriendPhone().equals(phone));
					}
					if (flag) {
						if (item.getUnreadCount() > 0) {
							bNew = true;
						}
						// 推荐消息总视为有新消息
						if (item.getCategory() == 8) {
						    bNew = true;
                        } 
						
						break;
					}
				}
				if (cat == 3) {
					showChatActivity(cat, phone, bNew);
				} else if (cat == 8) {
					showChatActivity(cat, phone, bNew);
                } else {
					showChatActivity(cat, phone, bNew);
				}
			}
		}
	}

	public void showChatActivity(int category, String friendPhoneOrGroupdId,
			boolean bHaveNew) {
		// Groups open MultiChatActivity with an integer id and a result code. Category 8 opens
		// RecemmendActivity without a result. Others open ChatActivity, marked as a stranger
		// unless the phone is cached or is Mishu_Number.
		if(category == 3){
			Intent intent = new Intent(this,MultiChatActivity.class);
			intent.putExtra("isStranger", false);
			intent.putExtra("groupid", Integer.valueOf(friendPhoneOrGroupdId));
			intent.putExtra("haveNew", bHaveNew);
			startActivityForResult(intent, REQUEST_MULTI_CHAT);
		}else if (category == 8) {
            Intent intent = new Intent(this, RecemmendActivity.class);
            intent.putExtra("category", 3);
            intent.putExtra("haveNew", bHaveNew);
            startActivity(intent);
        }else{
			Intent intent = new Intent(this, ChatActivity.class);
			FriendDataItem friendItem = this.app.getFriendDataItem(friendPhoneOrGroupdId);
			if (friendItem != null
					|| friendPhoneOrGroupdId.equals(Valdalia.Mishu_Number)) {
				intent.putExtra("isStranger", false);
			}else{
				intent.putExtra("isStranger", true);
			}
			intent.putExtra("friendPhone", friendPhoneOrGroupdId);
			intent.putExtra("haveNew", bHaveNew);
			startActivityForResult(intent, REQUEST_CHAT);
		}
		// Only when there was something new is the read state reported (for a one-to-one
		// conversation; the packet carries a 16-byte uid) and then cleared in MsgManager and the DB.
		if (bHaveNew) {
			if (category != 3)
				this.app.reportMessageRead(friendPhoneOrGroupdId);
			this.app.getMsgManager().updateReadStatus(friendPhoneOrGroupdId);
			this.app.getDBAdapter().updateReadStatus(friendPhoneOrGroupdId, category);
		}
	}
	
	public void gotoMultiChat(int groupid) {
		// Started without a result code, so returning from here triggers no rebuild through
		// onActivityResult.
		Intent i = new Intent(this, MultiChatActivity.class);
		i.putExtra("groupid", groupid);
		startActivity(i);
	}

	/**
	 * Same value as DialogInterface.BUTTON_POSITIVE.
	 */
	public static final int BUTTON_POSITIVE = -1;

	/**
	 * Goes through the handler so the toast is shown on its thread, whichever thread calls this.
	 */
	public void showToastView(String text) {
		Message msg = new Message();
		msg.what = 96;
		Bundle bundle = new Bundle();
		bundle.putString("text", text);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops the app from calling back into a destroyed activity.
		app.removeUpdateUIListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The refresh flag is only read here, not reset.
		if (app.getNeedRefreshMailList()) {
			this.updateChatCountUI();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void beginUpdateUI(InPacket inPacket) {
		// Error packets cause no UI change. Commands 12, 22, 28, 30, 40 and 72 refresh the list; 48
		// also closes the progress dialog.
		if (!(inPacket instanceof ErrorPacket)) {
			// UI work is not done here directly. Message 21 or 48 is posted so the rebuild runs on
			// the handler's thread.
			switch (inPacket.getCommand()) {
			case 12:
			case 28:
			case 30:
			case 22:
			case 40: 
			case 72: {
				handler.sendEmptyMessage(21);
			}
				break;
			case 48:
				handler.sendEmptyMessage(48);
				break;
			}
		}
	}

	/**
	 * The phone is taken in the constructor; any arguments given to execute are ignored.
	 */
	class GetStrangerInfo extends AsyncTask<String, Void, Void> {
		String stranger;

		public GetStrangerInfo(String stranger) {
			this.stranger = stranger;
		}

		@Override
		protected Void doInBackground(String... params) {
			app.getStrangerInfo(stranger);
			return null;
		}

	}


}

/*
 * Shows one of several dialogs over an empty, untitled activity, chosen by the integer "style"
 * extra that onCreate reads and onStart dispatches on. The friend pickers build rows from the
 * app's friend list and show them in a ListView inside an AlertDialog. Row handlers
 * (selectReceiveClick, checkMultiTalkFriend) share the list, dialog, adapter, flags and mulSelect
 * fields with the builders. The single picker returns the chosen uid as "userid". The multi picker
 * keeps mulSelect in step with the checkboxes and the positive button's count, and returns it as
 * "list". Group dialogs either finish the activity or open MultiChatActivity.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdalia.client.beans.Maps;
import com.valdalia.client.cache.DataItem;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.widget.MapSimpleAdapter;
import com.valdalia.client.widget.MultiSelectAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class PopActivity extends Activity {

	// 对话框样式: 1)确定/取消 2)可输入 3)下拉列表
	private static final int MODE_OK_CANCEL = 1;
	private static final int MODE_INPUT_TEXT = 2;
	private static final int MODE_MULTI_SEL = 3;
	// 自定义对话框
	public static final int MODE_CUSTOM_DLG = 4;
	public static final int SHOW_OPEN_BUDDYS = 1;
	// 组群通知和邀请请求
	public static final int MODE_GROUP_NOTICE_INVITE = 5;
	// 多选样式的对话框标识
	public final static int MODE_TAKE_MULTI_SELECT = 6;
	public final static int MODE_INFO_DLG = 7;
	public final static int MODE_SELECT_ONE_DLG = 8;// 单选

	/**
	 * Holds the "style" extra, or -1 when it is absent; -1 matches no MODE_ constant, so onStart
	 * then shows nothing.
	 */
	private int style;
	private ValdaliaApp app;

	/**
	 * list, dialog and adapter are assigned by dialog_select_one or dialog_multi_select and read
	 * by the click handlers, so those handlers only work once one of the builders has run.
	 */
	private ListView list;
	private AlertDialog dialog;
	private MultiSelectAdapter adapter;

	/** 对于多选而言,1表示最多选3人,且只列出共享级别不低于2的好友 */
	private int flags = 0;
	/**
	 * Holds the selected ids in the order they were picked, with no duplicates thanks to the add
	 * and remove helpers. It is seeded from the "selected" extra and returned as the "list" extra.
	 */
	ArrayList<String> mulSelect = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView below, because the framework rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = (ValdaliaApp) this.getApplication();
		style = getIntent().getIntExtra("style", -1);

		// The only content is an empty layout aligned bottom-left with no background, so the
		// dialog shown from onStart is what the user sees.
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		linearLayout.setBackgroundDrawable(null);
		setContentView(linearLayout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Dispatch happens in onStart rather than onCreate, so the mode's dialog is built and
		// shown each time the activity becomes visible.
		if (style == MODE_OK_CANCEL)
			dialogWithOkCancel();
		else if (style == MODE_INPUT_TEXT)
			new AlertDialog.Builder(this)
					.setTitle("请输入").setIcon(android.R.drawable.ic_dialog_info)
					.setView(new EditText(this))
					.setPositiveButton("确定", null)
					.setNegativeButton("取消", null).show();
		else if (style == MODE_MULTI_SEL)
			new AlertDialog.Builder(this)
					.setTitle("列表框")
					.setItems(new String[] { "Item1", "Item2" }, null)
					.setNegativeButton("确定", null).show();
		else if (style == MODE_GROUP_NOTICE_INVITE)
			dialog_group_notice_invite();
		else if (style == MODE_TAKE_MULTI_SELECT)
			dialog_multi_select();
		else if (style == MODE_INFO_DLG)
			dialog_info_dlg();
		else if (style == MODE_SELECT_ONE_DLG)
			dialog_select_one();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void dialogWithOkCancel() {

	}

	protected void dialog_select_one() {
		ArrayList<DataItem> allfriend;

		// A null list shows no dialog, and the activity stays on its empty layout.
		allfriend = app.getFriendDataItemList();
		if (allfriend != null) {

			ArrayList<HashMap<String, Object>> friends = new ArrayList<HashMap<String, Object>>();
			int count = allfriend.size();
			for (int i = 0; i < count; ++i) {
				FriendDataItem friend = (FriendDataItem) allfriend.get(i);
				if (friend != null) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put(Maps.NAME,
							friend.getDisplayName("未知好友"));
					item.put(Maps.PHONE, friend.getPhone());
					// Friends without an icon get the bitmap of the vakeer drawable, so every row
					// has an image.
					if (friend.getIcon() == null) {
						item.put(Maps.ICON,
								((BitmapDrawable) getResources().getDrawable(
										R.drawable.vakeer)).getBitmap());
					} else {
						item.put(Maps.ICON, friend.getIcon());
					}
					// The uid is bound to singlefrienditem_md5phone, and selectReceiveClick reads
					// the chosen id back from that view.
					item.put(Maps.UID, friend.getUid());
					friends.add(item);
				}
			}

			LayoutInflater factory = LayoutInflater.from(PopActivity.this);
			final View myView = factory.inflate(R.layout.multireceiver, null);

			list = (ListView) myView.findViewById(R.id.multireceiver_list);

			list.setAdapter(new MapSimpleAdapter(PopActivity.this, friends,
					R.layout.singlefrienditem, new String[] { Maps.NAME,
							Maps.PHONE, Maps.ICON, Maps.UID }, new int[] {
							R.id.singlefrienditem_name,
							R.id.singlefrienditem_phone,
							R.id.singlefrienditem_icon,
							R.id.singlefrienditem_md5phone }));

			// This dialog has no buttons: the choice is made by tapping a row, and
			// selectReceiveClick then finishes with the result.
			dialog = new AlertDialog.Builder(PopActivity.this)
					.setTitle(
							PopActivity.this
									.getResources()
									.getString(R.string.menu_contact))
					.setView(myView).create();

			dialog.show();
		}
	}

	/*
	 * 对于多选而言,可以拿到一个原本已经已经选上的东东
	 */
	protected void dialog_multi_select() {

		ArrayList<DataItem> allfriend;
		final Intent request = PopActivity.this.getIntent();
		// The "delete" extra lists uids that are left out of the picker.
		ArrayList<String> del = request.getStringArrayListExtra("delete");
		int number = 0;
		String selected = request.getStringExtra("selected");
		String uids = selected;
		// "selected" is expected as a bracketed comma list such as "[a, b]". Spaces are stripped
		// to give "[a,b]", the brackets are cut and a comma is appended, giving "a,b,". The first
		// pass takes "a" and leaves "b,". The second takes "b" and leaves "", where indexOf
		// returns -1, so 0 < -1 ends the loop with number 2. Inputs of length 3 or less, such as
		// "[]", are not parsed.
		if (uids != null && uids.length() > 3) {
			uids = uids.replaceAll(" ", "");
			uids = uids.substring(1, uids.length() - 1) + ",";

			// 首轮只要有逗号即继续,之后遇到开头即为逗号(空项)时停止
			for (int start = -1; start < uids.indexOf(","); start = 0) {
				String str = uids.substring(0, uids.indexOf(","));
				uids = uids.substring(uids.indexOf(",") + 1,
						uids.length());
				if (uids.indexOf(",") == -1 && !uids.equals("")) {
					str = uids;
				}
				if (!str.equals("")) {
					this.addMultiSelectItem(str);
					++number;
				}
			}
		}
		allfriend = app.getFriendDataItemList();
		// A null or empty friend list shows no dialog.
		if (allfriend != null && allfriend.size() != 0) {
			// flags is read only here, so the three-person cap and the share filter apply only to
			// this picker.
			flags = request.getIntExtra("flags", 0);

			ArrayList<HashMap<String, Object>> friends = new ArrayList<HashMap<String, Object>>();
			int count = allfriend.size();

			boolean containme = request.getBooleanExtra("containme", true);// 是否显示自己

			for (int i = 0; i < count; ++i) {
				FriendDataItem friend = (FriendDataItem) allfriend.get(i);
				// A null entry gets a null uid here and is skipped by the null test below.
				String uid = friend != null ? friend.getUid() : null;
				boolean addDevice = true;
				// flags 1 turns addDevice off, which lifts the category 4 exclusion in the filter
				// below.
				if (flags == 1) {
					addDevice = false;
				}
				// A row is kept when the friend is non-null and its uid is not in "delete". With
				// flags 1, its share must be at least 2. Category 4 is kept only with flags 1,
				// category 3 never, and category 2 only when containme is true, which is the
				// default.
				if (friend != null && (del == null || !del.contains(uid))
						&& (flags == 1 && friend.getShare() >= 2 || flags != 1)
						&& (addDevice && friend.getCategory() != 4 || !addDevice)
						&& friend.getCategory() != 3
						&& !(friend.getCategory() == 2 && !containme)) {
					HashMap<String, Object> item = new HashMap<String, Object>();

					item.put(Maps.NAME,
							friend.getDisplayName("未知好友"));
					item.put(Maps.PHONE, friend.getPhone());

					// "check" starts as null and becomes true when the uid occurs as a substring
					// of the raw "selected" text, not through a lookup in mulSelect.
					item.put("check", null);
					if (selected != null && selected.indexOf(uid) != -1) {
						item.put("check", true);
					}

					if (friend.getIcon() == null) {
						item.put(Maps.ICON,
								((BitmapDrawable) PopActivity.this
										.getResources().getDrawable(
												R.drawable.vakeer)).getBitmap());
					} else {
						item.put(Maps.ICON, friend.getIcon());
					}
					item.put(Maps.UID, friend.getUid());
					friends.add(item);
				}
			}

			LayoutInflater factory = LayoutInflater.from(PopActivity.this);
			final View myView = factory.inflate(R.layout.multireceiver, null);

			list = (ListView) myView.findViewById(R.id.multireceiver_list);

			final PopActivity activity = PopActivity.this;

			// The positive label starts with the preselected count, e.g. "(2)" after parsing two
			// ids; the click handlers rewrite it as the selection changes.
			dialog = new AlertDialog.Builder(PopActivity.this)
					.setTitle(PopActivity.this
							.getString(R.string.menu_contact))
					.setView(myView)
					.setPositiveButton(
							getString(R.string.ok) + "(" + number + ")",
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									Intent intent = new Intent(activity,
											request.getClass());
									// Returns the accumulated mulSelect under "list" with "result"
									// set to 1, then finishes.
									intent.putStringArrayListExtra("list",
											mulSelect);
									intent.putExtra("result", 1);
									activity.setResult(RESULT_OK, intent);
									PopActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.cancel, new OnClickListener() {// 取消按钮
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// 退出所选择的对话框
							PopActivity.this.finish();
						}
					}).create();

			// Maps.PHONE and Maps.UID are both bound to multifriend_phone, and the click handlers
			// use that view's text as the id to add or remove.
			adapter = new MultiSelectAdapter(PopActivity.this, friends,

			R.layout.multifrienditem, new String[] { Maps.NAME, Maps.PHONE,
					Maps.ICON, Maps.UID, "check" },
					new int[] { R.id.multifriend_name, R.id.multifriend_phone,
							R.id.multifriend_icon, R.id.multifriend_phone,
							R.id.multifriend_checkbox });

			list.setAdapter(adapter);
			dialog.show();
		}
	}

	/**
	 * Handles a tap on a row view. In single-select mode it returns the row's uid and finishes;
	 * otherwise it toggles the row's checkbox and mulSelect together.
	 */
	public void selectReceiveClick(View view) {
		Intent request = PopActivity.this.getIntent();
		final int position = list.getPositionForView(view);
		if (this.style == MODE_SELECT_ONE_DLG) {
			// 获取好友的ID
			TextView uid = (TextView) view
					.findViewById(R.id.singlefrienditem_md5phone);
			String uidString = uid.getText().toString();

			Intent intent = new Intent(PopActivity.this, request.getClass());
			intent.putExtra("userid", uidString);
			intent.putExtra("result", 1);
			setResult(RESULT_OK, intent);
			PopActivity.this.finish();

		} else {
			CheckBox checkBox = (CheckBox) view
					.findViewById(R.id.multifriend_checkbox);
			TextView text = (TextView) view
					.findViewById(R.id.multifriend_phone);
			String phone = text.getText().toString();
			// The checkbox still shows its old state here, so a checked box means this tap removes
			// the id.
			if (checkBox.isChecked())
				removeMultiSelectItem(phone);
			else {
				// With flags 1 a fourth pick is refused: at 3 selected, the toast shows and the
				// return leaves both the box and mulSelect unchanged.
				if (flags == 1 && mulSelect.size() >= 3) {
					Toast.makeText(this.getBaseContext(), "人数不能超过3个",
							Toast.LENGTH_SHORT).show();
					return;
				}
				addMultiSelectItem(phone);
			}

			// The box is flipped only after mulSelect has changed, so the two stay in step.
			checkBox.setChecked(!checkBox.isChecked());
			int number = mulSelect.size();
			Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (button != null)
				button.setText(getString(R.string.ok) + "(" + number + ")");

			// Records the row's new check state in the adapter under its list position.
			adapter.setCheckStatus(position, checkBox.isChecked());

		}

	}

	public static final int BUTTON_POSITIVE = -1;

	/*
	 * 点击选择按钮，判断是否已经选择，然后从选择的列表中加入或删除相应的号码，也要更改底部的按钮值
	 * 这里需要注意在刷新的时候也需要保持选中的好友
	 */
	public void checkMultiTalkFriend(View view) {
		// The CheckBox has already toggled when its click handler runs, so isChecked gives the new
		// state. The phone view is looked up in the row two levels above the box.
		final int position = list.getPositionForView(view);
		final View parentView = (View) view.getParent().getParent();
		TextView tvPhone = (TextView) parentView
				.findViewById(R.id.multifriend_phone);

		CheckBox box = (CheckBox) view;
		if (tvPhone != null) {
			String phone = tvPhone.getText().toString();
			if (box.isChecked()) {
				// Over the cap, the box is unchecked again and mulSelect is left as it was.
				if (flags == 1 && mulSelect.size() >= 3) {
					Toast.makeText(this.getBaseContext(), "人数不能超过3个",
							Toast.LENGTH_SHORT).show();
					box.setChecked(false);
					return;
				}
				addMultiSelectItem(phone);
			} else
				removeMultiSelectItem(phone);
		}

		// 同时也要更改底部的按钮信息
		int number = mulSelect.size();
		// This update runs even when the phone view was not found, so the label always matches
		// mulSelect's size.
		Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (button != null)
			button.setText(getString(R.string.ok) + "(" + number + ")");
		
		adapter.setCheckStatus(position, box.isChecked());
		
	}

	/**
	 * Duplicates are ignored, so the count on the button is the number of distinct ids.
	 */
	private void addMultiSelectItem(String str) {
		if (!mulSelect.contains(str))
			mulSelect.add(str);
	}

	private void removeMultiSelectItem(String str) {
		if (mulSelect.contains(str))
			mulSelect.remove(str);
	}

	/*
	 * 这是对话框显示信息
	 */
	protected void dialog_info_dlg() {
		Intent intent = getIntent();
		String name = intent.getStringExtra("title");
		final int groupId = intent.getIntExtra("groupId", 0);
		// groupId defaults to 0, so a missing extra still shows the dialog and only negative ids
		// skip it; both buttons simply finish.
		if (groupId >= 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(name + " 组ID " + groupId);
			builder.setTitle("提示消息");
			builder.setPositiveButton("进入对话", new OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					PopActivity.this.finish();
				}
			});

			builder.setNegativeButton("知道了", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PopActivity.this.finish();
				}
			});
			builder.create().show();
		}
	}

	/*
	 * 邀请请求对话框
	 */
	protected void dialog_group_notice_invite() {
		Intent intent = getIntent();
		String name = intent.getStringExtra("creator");
		final int groupId = intent.getIntExtra("groupId", 0);
		if (groupId >= 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(name + " 邀请您加入组对话");
			builder.setTitle("提示消息");
			final Activity activity = this;
			// Opens MultiChatActivity with the id under the lowercase "groupid" key, whereas the
			// incoming extra is "groupId", then finishes.
			builder.setPositiveButton("进入对话", new OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// 这需要根据ID进行组对话的查看
					Intent intent = new Intent(activity,
							MultiChatActivity.class);
					intent.putExtra("groupid", groupId);
					activity.startActivity(intent);
					PopActivity.this.finish();
				}
			});

			builder.setNegativeButton("知道了", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PopActivity.this.finish();
				}
			});
			builder.create().show();
		}
	}

}

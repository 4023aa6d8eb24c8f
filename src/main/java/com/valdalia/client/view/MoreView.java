/*
 * Drives the "more" tab of the hosting activity. It fills the profile header from the current
 * user, builds two lists sized to show every row, and sends taps to dialogs, other activities or
 * async tasks. The constructor loads the function names, and init() must run once the activity's
 * layout holds the looked-up views; init() also caches the user in me. Results from other screens
 * come back through the public methods updateMySetting and updateMyIcon. These send a Setting
 * through the app object and refresh the cached views.
 */
package com.valdalia.client.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.activity.AboutActivity;
import com.valdalia.client.activity.AlterPasswordActivity;
import com.valdalia.client.activity.AppListActivity;
import com.valdalia.client.activity.GetCodeActivity;
import com.valdalia.client.activity.InputActivity;
import com.valdalia.client.activity.R;
import com.valdalia.client.activity.SettingActivity;
import com.valdalia.client.activity.SetupPasswordActivity;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.Maps;
import com.valdalia.client.beans.Setting;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.events.IOnTaskFinish;
import com.valdalia.client.model.IBaseActivity;
import com.valdalia.client.net.CheckVersionAsync;
import com.valdalia.client.net.UploadPictureTask2;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.widget.DialogBase;
import com.valdalia.client.widget.ZuDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreView {
	public static final String TAG = "MoreView";
	TextView tvNickName;
	TextView tvFeeling;
	TextView tvPhone;
	TextView tvTitle;
	TextView tvTip;
	Button btnCancel;
	Button btnSave;
	TextView uploadTimeTV;
	EditText etContent;
	ImageView ivMyIcon;
	ImageView btBindPhone;
	private IBaseActivity iActivity;

	/**
	 * Static, so every new MoreView overwrites the names seen by all instances; initMoreView
	 * builds one row per entry.
	 */
	private static String funName[];
	private Activity activity;
	ValdaliaApp app;
	FriendDataItem me;
	/**
	 * Set by updateMyIcon and read by FinishUploadIcon when the upload result is "true", so it
	 * always holds the name from the latest call.
	 */
	String iconName;

	public MoreView(IBaseActivity iActivity, ValdaliaApp app) {
		// The IBaseActivity passed in must also be an Activity, or this cast throws
		// ClassCastException.
		activity = (Activity) iActivity;
		this.iActivity = iActivity;
		funName = activity.getResources().getStringArray(
				R.array.more_func_name);
		this.app = app;
	}

	public void init() {
		// Order matters: initMySetting reads me and the view fields filled by initSettingView, so
		// both must come before it.
		me = app.getUser_2();
		initSettingView();
		initMySetting();
		MobclickAgent.onEvent(activity, "90");
		initListView2();
		initMoreView();
	}

	private void initSettingView() {

		ivMyIcon = (ImageView) activity.findViewById(R.id.setup_icon);
		tvPhone = (TextView) activity.findViewById(R.id.setup_phone);
		tvNickName = (TextView) activity.findViewById(R.id.setup_mynick);
		tvFeeling = (TextView) activity.findViewById(R.id.setup_feeling);
		btBindPhone = (ImageView) activity.findViewById(R.id.setup_bindphone);
	}

	private void initMySetting() {
		// With no current user, the header keeps its layout defaults and the prints_num spinner
		// gets no adapter.
		if (me != null) {
			String nick = me.getNickName();
			// This local shadows the iconName field, which stays unchanged here.
			String iconName = me.getIcon();
			String phone = me.getPhone();
			String feel = me.getFeeling();
			if (iconName != null && !"".equals(iconName)) {
				Bitmap bitmap = FileUtil.getImageFromLocal(FileUtil
						.getNormName(iconName), 2, false);
				// A missing or unreadable local image leaves whatever icon the layout already
				// shows.
				if (bitmap != null) {
					ivMyIcon.setImageBitmap(bitmap);
				}
			}
			if (nick != null) {
				tvNickName.setText(nick);
			}
			if (feel != null) {
				tvFeeling.setText(feel);
			}
			// A phone of length 0 or 1 counts as unbound; a verified phone hides the bind button,
			// an unverified one keeps it visible.
			if (phone != null && phone.length() > 1) {
				if (me.isVerifyStatus()) {
					tvPhone.setText(phone+"(已验证)");
					tvPhone.setVisibility(View.VISIBLE);
					btBindPhone.setVisibility(View.GONE);
				} else {
					tvPhone.setText(phone+"(未验证)");
					tvPhone.setVisibility(View.VISIBLE);
					btBindPhone.setVisibility(View.VISIBLE);
				}
			} else {
				tvPhone.setText("未绑定手机");
				btBindPhone.setVisibility(View.VISIBLE);
			}

			// The returned value is discarded.
			Preferences.getUploadTime();
			Spinner sp = (Spinner) activity.findViewById(R.id.prints_num);

			// 将可选内容与ArrayAdapter连接起来
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(activity, R.array.print_nums,
							android.R.layout.simple_spinner_item);

			// 设置下拉列表的风格
			adapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// 将adapter 添加到spinner中
			sp.setAdapter(adapter);
		}
	}

	/**
	 * 初始化更多
	 */
	private void initMoreView() {
		final ListView listview = (ListView) activity
				.findViewById(R.id.tabmore_list);
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < funName.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("func", funName[i]);
			map.put("right", R.drawable.go);
			list.add(map);
		}

		SimpleAdapter adapter = new SimpleAdapter(activity, list,
				R.layout.setitem, new String[] { "func", "right" }, new int[] {
						R.id.moreitem_function, R.id.moreitem_imgright });

		// 计算listview的高度
		View item = adapter.getView(0, null, listview);
		// Row height is measured from the first row only, with unspecified size limits, so all
		// rows are assumed equal and the array must not be empty. For example, 4 rows of 60px with
		// 1px dividers give 4*60 + 3*1 = 243px, so the list shows every row without scrolling
		// itself.
		item.measure(0, 0);
		int height = item.getMeasuredHeight();
		android.view.ViewGroup.LayoutParams params = listview
				.getLayoutParams();
		params.height = list.size() * height
				+ listview.getDividerHeight() * (list.size() - 1);
		params.width = ViewGroup.LayoutParams.FILL_PARENT;

		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions follow the order of the more_func_name array; any position above 3
				// does nothing.
				switch (position) {
				// 使用帮助
				case 0: {
					Intent helpIntent = new Intent(activity, SettingActivity.class);
					helpIntent.putExtra("flag", SettingActivity.SETTING_HELP);
					activity.startActivity(helpIntent);

				}
					break;

				// 功能建议
				case 1: {
					// Empty starting text, up to 2000 characters, at least 0. Request code 7 is
					// how the hosting activity's onActivityResult recognizes the reply.
					showInputDialog(activity.getString(R.string.suggestion),
							"", 2000, 0, 7);
				}
					break;
				// 检查新版本
				case 2: {
					checkNewVersion(/* 显示检查提示 */true);
				}
					break;
				// 关于
				case 3: {
					Intent helpIntent = new Intent(activity,
							AboutActivity.class);
					activity.startActivity(helpIntent);
				}
					break;

				}

			}

		});
	}

	/**
	 * Field selectors for updateMySetting.
	 */
	public static final int NICK = 0;
	public static final int FEELING = 1;

	private void initListView2() {

		String[] settings = activity.getResources().getStringArray(
				R.array.settings);
		final ListView listview = (ListView) activity
				.findViewById(R.id.tabset_list);

		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < settings.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("func", settings[i]);
			map.put("right", R.drawable.go);
			String vaule = "";
			switch (i) {
			// A negative stored index means nothing was chosen yet, so default entry 2 is shown.
			// stripTime uses the same default, so the row and the dialog agree.
			case 0:
				int index = Preferences.getUploadCheckedItem() < 0 ? 2 : Preferences
						.getUploadCheckedItem();
				vaule = activity.getResources().getStringArray(
						R.array.stringtime)[index];
				break;
			case 1:
				// The same fallback as Strip_Number, default entry 4, with the "条" unit appended
				// to the chosen print_nums entry.
				int index2 = Preferences.getPrintsCheckedItem() < 0 ? 4 : Preferences
						.getPrintsCheckedItem();
				vaule = ""
						+ activity.getResources()
								.getStringArray(R.array.print_nums)[index2] + "条";
				break;

			default:
				break;
			}

			map.put("value", vaule);
			list.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(activity, list,
				R.layout.setitem, new String[] { "func", "value", "right" },
				new int[] { R.id.moreitem_function, R.id.moreitem_value,
						R.id.moreitem_imgright });

		// 计算listview的高度
		View item = adapter.getView(0, null, listview);
		item.measure(0, 0);
		int height = item.getMeasuredHeight();
		android.view.ViewGroup.LayoutParams params = listview
				.getLayoutParams();
		params.height = list.size() * height
				+ listview.getDividerHeight() * (list.size() - 1);
		params.width = ViewGroup.LayoutParams.FILL_PARENT;

		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked row's value view is handed to the dialogs so a new choice updates
				// the row in place without rebuilding the list.
				TextView tv = (TextView) view
						.findViewById(R.id.moreitem_value);
				switch (position) {
				// 设置上传时间间隔
				case 0: {
					stripTime(tv);

				}
					break;

				case 1: {
					Strip_Number(tv);
				}
					break;

				case 2: {
					alterPassword(view);
				}
					break;
				// This case has no break and runs into default, which only breaks, so the result
				// is the same.
				case 3: {
					activity.startActivity(new Intent(activity,
							AppListActivity.class));
				}
				default: {
					break;
				}

				}

			}

		});
	}

	/**
	 * Only the already-latest case is changed, to show a toast; every other step comes from
	 * CheckVersionAsync.
	 */
	public class MoreCheckVersionAsync extends CheckVersionAsync {

		public MoreCheckVersionAsync(Activity activity, FriendDataItem user,
				String title) {
			super(activity, user, title);
		}

		/**
		 * 已是最新版本时提示用户
		 */
		@Override
		public void hasNoNewVersionHandle() {
			Toast.makeText(MoreView.this.activity,
					MoreView.this.activity.getString(R.string.islatestversion),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * 检查新版本
	 * 
	 * @param showTip
	 *            无网络时是否提示设置网络
	 */
	public void checkNewVersion(boolean showTip) {
		if (app.isNetWorkAvailable()) {
			// Uses the user held by the app at call time, not the me cached during init.
			new MoreCheckVersionAsync(activity, app.getUser_2(), activity.getString(R.string.checknewversion)).execute();
		} else {
			if (showTip) {
				new ZuDialog(activity).showNetWorkSetDialog();
			}
		}
	}

	/**
	 * 显示一个文本输入的对话框
	 */
	public void showInputDialog(String title, String oldContent, int max,
			int min, int requestCode) {
		// The entered text is not read here; it comes back to the hosting activity together with
		// requestCode.
		Intent intent = new Intent(activity, InputActivity.class);
		intent.putExtra("oldContent", oldContent);
		intent.putExtra("max", max);
		intent.putExtra("min", min);
		intent.putExtra("title", title);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 更新个人设置的数据
	 * 
	 * @param field
	 *            NICK 或 FEELING
	 */
	public void updateMySetting(int field, String newValue) {
		// The Setting carries only the changed field; an unknown field value sends an empty
		// Setting and leaves both labels alone.
		Setting set = new Setting();
		switch (field) {
		case NICK:
			set.setNickName(newValue);
			this.tvNickName.setText(newValue);
			break;
		case FEELING:
			set.setFeeling(newValue);
			this.tvFeeling.setText(newValue);
			break;
		default:
			break;
		}
		app.updateSetting(set);
	}

	public void changeIcon(View v) {
		// Only opens the picture chooser; the view argument is not read.
		new ZuDialog(activity).showInsertPicDialog();
	}

	/**
	 * 更新自己的图像
	 * 
	 * @param photoBytes
	 *            图像数据字节流
	 */
	public void updateMyIcon(byte[] photoBytes) {
		// The name comes from the current time, and the bytes are saved locally at levels 2 and 1
		// before the upload starts. A later call replaces iconName, which the finish handler
		// reads.
		iconName = FuncUtils.getTime() + ".jpg";
		FileUtil.saveImage(photoBytes, iconName, 2);
		FileUtil.saveImage(photoBytes, iconName, 1);
		new UploadPictureTask2(activity, activity.getResources().getString(
				R.string.icon_uploading), new FinishUploadIcon(), iconName,
				app.getMasterUid()).execute();
	}

	/**
	 * 上传图标完成后,要有提示而且更新界面和设置
	 * 
	 */
	class FinishUploadIcon implements IOnTaskFinish {

		public void taskFinished(Object result) {
			// null means the upload failed and nothing is changed. Otherwise the name is written
			// to the user object, the map info, the stored setting, the map friends view and the
			// header icon, in that order.
			if (result == null) {
				Toast
						.makeText(activity,
								activity
										.getString(R.string.icon_modify_failed),
								Toast.LENGTH_LONG).show();
			} else {
				// "true" keeps the local name; any other result is the new icon file name.
				String fileName = "true".equals(result) ? iconName : (String) result;
				Setting set = new Setting();
				set.setImgName(fileName);
				app.getUser_2().setIcon(fileName);
				Maps.updateInfoOfMe(app.getUser_2());

				app.updateSetting(set);
				iActivity.getMapView().initMapFriendsView();
				// Loads the level 2 copy; for the "true" case that is the copy saved by
				// updateMyIcon.
				ivMyIcon.setImageBitmap(FileUtil.getImageFromLocal(fileName,
						2, false));
				Toast
						.makeText(activity,
								activity.getString(R.string.icon_modified),
								Toast.LENGTH_LONG).show();
			}
		}
	}
	/*****************************************************************************
	 * 
	 * @param view
	 *            如果用户没有绑定过手机,而且登录方式为2的话,则提示绑定手机
	 * 
	 */
	public void alterPassword(View view) {
		// Login method 1 goes to the change-password screen. Method 2 with no bound phone (null or
		// length 1 or less) asks to bind one first. Every other case, including method 2 with a
		// phone, goes to the setup-password screen. Method 2 needs me to be non-null.
		if (Preferences.getLoginFashion() == 1) {
			Intent intent = new Intent(activity, AlterPasswordActivity.class);
			activity.startActivity(intent);
		} else if (Preferences.getLoginFashion() == 2&& (me.getPhone() == null|| me.getPhone().length() <= 1)) {
			showBindPhoneDialog();
		} else {
			Intent intent = new Intent(activity, SetupPasswordActivity.class);
			activity.startActivity(intent);
		}
	}

	public void showBindPhoneDialog() {

		// Arguments are title, message, cancel label and confirm label; confirming runs bindPhone
		// through BindPhoneDialog.
		AlertDialog dialog = new BindPhoneDialog(activity).createDialog(
				R.string.dialogtitle, R.string.nobindPhone, R.string.cancel,
				R.string.bindnow);
		dialog.show();

	}

	public class BindPhoneDialog extends DialogBase {
		BindPhoneDialog(Context context) {
			super(context);
		}

		@Override
		protected void PositiveHandle(DialogInterface dialog, int which) {
			MoreView.this.bindPhone();
		}
	}

	public void bindPhone() {
		Intent intent;
		intent = new Intent(activity, GetCodeActivity.class);
		activity.startActivity(intent);

	}

	public void stripTime(TextView tv) {
		// Falls back to entry 2 when no choice is stored, the same default the settings list
		// shows.
		int a = Preferences.getUploadCheckedItem() < 0 ? 2 : Preferences
				.getUploadCheckedItem();
		AlertDialog dialog = new StripTimeDialog(activity, tv).SingleChoiceDialog("设置上传时间",
				R.array.stringtime, a);
		dialog.show();

	}

	public class StripTimeDialog extends DialogBase {
		TextView tv;

		StripTimeDialog(Context contex, TextView tv) {

			super(contex);
			this.tv = tv;
		}

		protected void negativeHandle(DialogInterface dialog, int which) {
			// which indexes the inttime array, so inttime must line up entry for entry with
			// stringtime shown in the dialog.
			String hoddy = MoreView.this.activity.getResources().getStringArray(
					R.array.inttime)[which];
			// The value is treated as milliseconds; for example 300000 / 60000 shows "5分钟", and
			// integer division drops any remainder. A non-numeric entry makes parseInt throw
			// NumberFormatException.
			int uploadTime = Integer.parseInt(hoddy);
			tv.setText("" + uploadTime / 60000 + "分钟");
			MoreView.this.app.setUploadTime(uploadTime);
			// Only the index is stored, so the list and the next dialog can reselect it.
			Preferences.storeUploadCheckedItem(which);
		}

	}

	public void Strip_Number(TextView v) {
		// Falls back to entry 4 when no choice is stored, matching the default in initListView2.
		int number = Preferences.getPrintsCheckedItem() < 0 ? 4 : Preferences
				.getPrintsCheckedItem();
		AlertDialog dialog = new StripPrintDialog(activity, v).SingleChoiceDialog("足迹显示条数",
				R.array.print_nums, number);
		dialog.show();
	}

	public class StripPrintDialog extends DialogBase {
		TextView v;

		StripPrintDialog(Context contex, TextView v) {

			super(contex);
			this.v = v;
		}

		@Override
		protected void negativeHandle(DialogInterface dialog, int which) {
			// Only the label and the stored index change here; unlike the upload interval, nothing
			// is passed to the app object.
			String hoddy = MoreView.this.activity.getResources().getStringArray(
					R.array.print_nums)[which];
			this.v.setText(hoddy + "条");
			Preferences.storePrintsCheckedItem(which);
		}
	}

}

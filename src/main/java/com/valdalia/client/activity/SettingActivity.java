/*
 * Shows one of several settings screens chosen by the "flag" intent extra: profile editing, a help
 * list, a suggestion form, a version check or an about page. Profile edits come back from
 * InputActivity or the camera or gallery, and are staged in the application object's temporary
 * nick, feeling and icon fields, with a changed flag set for each. Saving starts CommitTask, which
 * shows a progress dialog and polls the shared hasReturn flag once a second for up to 30 seconds.
 * packetArrived sets hasReturn when the server replies and posts a message to handler, which shows
 * toasts, copies staged values onto the user and finishes the activity. Photo saves first go
 * through UploadPictureTask, whose result arrives in taskFinished and is then sent as a settings
 * update.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.Valdalia;
import com.valdalia.client.beans.Setting;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.db.DBModel;
import com.valdalia.client.events.IOnTaskFinish;
import com.valdalia.client.events.IPacketListener;
import com.valdalia.client.net.CheckVersionAsync;
import com.valdalia.client.net.UploadPictureTask;
import com.valdalia.client.packets.ErrorPacket;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.UnknownInPacket;
import com.valdalia.client.packets.in.EventNotifyPacket;
import com.valdalia.client.packets.in.SuggestionReplyPacket;
import com.valdalia.client.packets.in.UpdateMySettingReplyPacket;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.widget.HelpExpandableListAdapter;
import com.valdalia.client.widget.ZuDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as a packet listener in onCreate and removed in onDestroy; also receives the
 * UploadPictureTask result through taskFinished.
 */
public class SettingActivity extends Activity implements IPacketListener,
		IOnTaskFinish {

	private static final String TAG = "SettingActivity";
	/**
	 * Values of the "flag" extra that onCreate uses to pick the layout; a missing extra means 0,
	 * the profile screen.
	 */
	public static final int SETTING_MY_SETTUP = 0;
	public static final int SETTING_HELP = 1;
	public static final int SETTING_SUGGESTION = 2;
	public static final int SETTING_CHECK_NEW_VERSION = 3;
	public static final int SETTING_ABOUT_US = 4;
	public static final int SETTING_ONLOGOUT = 5;
	/**
	 * Message codes for handler; the friend events use the bare literals 16 and 18 instead.
	 */
	private static final int MSG_WHAT_UPDATE_FAILURE = 0;
	private static final int MSG_WHAT_UPDATE_SUCCESS = 1;
	private static final int MSG_WHAT_SUGGESTION_SUCCESS = 2;
	private static final int MSG_WHAT_SUGGESTION_FAILURE = 3;
	private static final int MSG_WHAT_UPDATE_PHOTO_FAILURE = 4;
	private static final int MSG_WHAT_TIME_OUT = 5;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they live apart from
	 * the handler's message codes.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3;
	private static final int PHOTO_TAKED_WITH_DATA = 2;
	private static final int EDIT_WITH_INPUT = 4;
	/**
	 * Character cap for the suggestion text; the watcher shows the remaining count and cuts
	 * anything past it.
	 */
	private static final int MAX = 2000;

	ImageView ivMyIcon;
	TextView tvPhone;

	TextView tvRemain;
	TextView tvNickName2, tvTip;
	EditText etContent, etSugContent;
	Button btnSave, btnCancel;
	ImageView butUnbindPhone;
	TextView tvNickName, tvFeeling, tvTitle;

	AlertDialog SDdialog;

	private int checkedItem;
	private AlertDialog bindPhoneDialog;
	AlertDialog insertPicDialog;
	/**
	 * These flags decide whether the back key prompts and what updateMyEdit sends; a successful
	 * settings reply clears the photo, nick and feeling flags.
	 */
	private boolean photoChanged = false, nickChanged = false,
			feelChanged = false, uploadTimeChanged = false,
			suggestionChanged = false;
	/**
	 * Timestamped file name of the staged photo; taskFinished sends it when the upload answers
	 * "true".
	 */
	private String iconName;
	int flag;
	/**
	 * JPEG bytes of the 100x100 scaled photo, written again to storage type 1 when the user saves.
	 */
	private byte[] photoBytes;
	/**
	 * File the camera is told to write to, and that onActivityResult reads back.
	 */
	private File tmpFile;
	private int uploadTime;
	/**
	 * Set false by CommitTask before it waits and true when a reply or an upload failure arrives;
	 * CommitTask polls it to stop waiting.
	 */
	private boolean hasReturn;
	ValdaliaApp app;
	FriendDataItem me;
	private ProgressDialog mDlgProgress;

	// -------------------------------------------------------------------------

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Handles messages on the main thread, because the Handler is created when the
			// activity is constructed.
			switch (msg.what) {
			// An upload failure sets hasReturn so CommitTask stops polling, then falls through to
			// case 0 for the same failure toast.
			case 4:
				hasReturn = true;
			case 0:
				Toast.makeText(getBaseContext(), R.string.editfailure,
						Toast.LENGTH_SHORT).show();
				break;

			// Copies each non-null staged value onto the current user, then clears all three so a
			// later screen starts with nothing staged.
			case 1:
				Toast.makeText(getBaseContext(), R.string.editsuccess,
						Toast.LENGTH_SHORT).show();
				if (app.getTmpFeeling() != null)
					app.getUser_2().setFeeling(app.getTmpFeeling());
				if (app.getTmpNick() != null)
					app.getUser_2().setNickName(app.getTmpNick());
				if (app.getTmpIconUrl() != null)
					app.getUser_2().setIcon(app.getTmpIconUrl());
				app.setTmpFeeling(null);
				app.setTmpIconUrl(null);
				app.setTmpNick(null);
				finish();
				break;
			case 2:
				Toast.makeText(getBaseContext(), R.string.commitsuccess,
						Toast.LENGTH_SHORT).show();
				finish();
				break;

			case 3:
				Toast.makeText(getBaseContext(), R.string.commitfailure,
						Toast.LENGTH_SHORT).show();

				break;

			// Posted by processAgreeOpen; the toast is shown only for a friend found in the app's
			// friend data.
			case 16: {
				// 获得好友电话号码
				Bundle bundle = msg.getData();
				String friendPhone = bundle.getString("friend");

				FriendDataItem friend = app.getFriendDataItem(friendPhone);
				if (friend != null) {
					Toast.makeText(
							getBaseContext(),
							"好友"
									+ friend.getDisplayName(getString(R.string.stranger))
									+ "已同意向您公开位置", Toast.LENGTH_SHORT).show();
				}
				break;
			}

			// Posted by processRequestOpen; an unknown friend is ignored, and share -1 becomes 0
			// so the dialog's agree button can move it to 1.
			case 18: {
				Bundle bundle = msg.getData();
				String friendPhone = bundle.getString("friend");

				FriendDataItem friend = app.getFriendDataItem(friendPhone);
				if (friend == null)
					return;

				if (friend.getShare() == -1) {
					friend.setShare(0);
				}

				showRequestDialog(friendPhone);
				break;
			}
			// Posted by CommitTask after 30 polls with no reply.
			case 5: {
				stopProgressBar();
				Toast.makeText(getBaseContext(), R.string.commitfailure,
						Toast.LENGTH_SHORT).show();
				break;
			}
			}
		}

	};

	// ---------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before any setContentView call, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		app = (ValdaliaApp) getApplication();
		me = app.getUser_2();
		createDialog();
		Intent intent = getIntent();
		// The field keeps the flag so onStart and other methods know which layout is loaded.
		flag = intent.getIntExtra("flag", 0);
		switch (flag) {
		case SETTING_MY_SETTUP:
			setContentView(R.layout.tabmore);
			findViewById(R.id.tab_more).setVisibility(View.VISIBLE);
			findViewById(R.id.more_logout).setVisibility(View.GONE);
			ivMyIcon = (ImageView) findViewById(R.id.setup_icon);
			tvPhone = (TextView) findViewById(R.id.setup_phone);
			tvNickName = (TextView) findViewById(R.id.setup_mynick);
			tvFeeling = (TextView) findViewById(R.id.setup_feeling);
			butUnbindPhone = (ImageView) findViewById(R.id.setup_bindphone);
			break;
		case SETTING_HELP:
			setContentView(R.layout.help);
			initHelpView();
			MobclickAgent.onEvent(this, "91");
			break;

		case SETTING_SUGGESTION:
			setContentView(R.layout.suggestion);
			initSuggestionView();
			MobclickAgent.onEvent(this, "92");

			break;
		case SETTING_CHECK_NEW_VERSION:
			MobclickAgent.onEvent(this, "96");
			// The version check sets no layout; CheckVersionAsync runs with this activity as its
			// context.
			new CheckVersionAsync(this, me, getString(R.string.checknewversion)).execute();

			break;
		case SETTING_ABOUT_US:
			setContentView(R.layout.aboutme);
			setHypeLink();
			MobclickAgent.onEvent(this, "93");

			break;
		}

		// Registered for every flag, so friend location events reach this screen whichever page it
		// shows.
		app.registerPacketArrivedListener(this);
		tmpFile = FileUtil.getTmpFile();
	}

	@Override
	public void onStart() {
		super.onStart();

		// ---手机绑定状态
		if (flag == SETTING_MY_SETTUP) {
			String phone = app.getUser_2().getPhone();
			if (phone != null && phone.length() > 1) {
				tvPhone.setText(phone);
				tvPhone.setVisibility(View.VISIBLE);
				butUnbindPhone.setVisibility(View.GONE);
			} else {
				tvPhone.setVisibility(View.GONE);
				butUnbindPhone.setVisibility(View.VISIBLE);
			}
		}

		app.frontRunning = true;
	}

	// 得到手机中图片后
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, so nothing is staged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Gallery pick: decode, reject an unreadable image with a toast, scale to 100x100,
			// compress to JPEG at quality 100, save under a timestamp name in storage type 2, then
			// stage the name. Nothing is uploaded until updateMyEdit.
			case PHOTO_PICKED_WITH_DATA: {
				try {
					Uri uri = data.getData();
					ContentResolver cr = getContentResolver();
					Bitmap photo = BitmapFactory.decodeStream(cr
							.openInputStream(uri));

					if (photo == null) {
						Toast.makeText(getBaseContext(), R.string.loadpicerror,
								Toast.LENGTH_LONG).show();
						return;
					}

					photo = Bitmap.createScaledBitmap(photo, 100, 100, true);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					photoBytes = baos.toByteArray();
					iconName = FuncUtils.getTime() + ".jpg";
					FileUtil.saveImage(photoBytes, iconName, 2);
					baos.close();
					photoChanged = true;
					updateIcon(photoBytes, iconName);
					ivMyIcon.setImageBitmap(photo);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}

				break;
			}

			// Camera result: reads the file the camera wrote to tmpFile through EXTRA_OUTPUT,
			// follows the same pipeline, and reloads the preview from the saved copy.
			case PHOTO_TAKED_WITH_DATA: {
				try {
					Bitmap photo = BitmapFactory
							.decodeStream(getContentResolver()
									.openInputStream(Uri.fromFile(tmpFile)),
									null, null);
					if (photo == null) {
						Toast.makeText(getBaseContext(), "加载图像失败",
								Toast.LENGTH_LONG).show();
						return;
					}
					photo = Bitmap.createScaledBitmap(photo, 100, 100, true);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					photoBytes = baos.toByteArray();
					iconName = FuncUtils.getTime() + ".jpg";
					FileUtil.saveImage(photoBytes, iconName, 2);
					baos.close();
					photoChanged = true;
					updateIcon(photoBytes, iconName);
					ivMyIcon.setImageBitmap(FileUtil.getImageFromLocal(
							iconName, 2, false));
				} catch (Exception e) {

				}
				break;
			}
			case EDIT_WITH_INPUT:
				// InputActivity's result carries the same extras onNewIntent reads, so it is
				// passed straight through.
				onNewIntent(data);
				break;
			}

		}

	}

	@Override
	public void onAttachedToWindow() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with any unsaved change asks before leaving; returning true consumes the key so the
		// activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& (photoChanged || nickChanged || feelChanged
						|| uploadTimeChanged || suggestionChanged)) {
			AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this)
					.setTitle(getString(R.string.tip))
					.setNegativeButton(R.string.giveup,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// Discarding clears the staged values only when profile fields
									// changed, so a suggestion-only discard leaves them alone.
									if (photoChanged || nickChanged
											|| feelChanged) {
										app.setTmpFeeling(null);
										app.setTmpIconUrl(null);
										app.setTmpNick(null);
									}
									finish();

								}
							})
					.setPositiveButton(R.string.commit,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Profile changes are saved through updateMyEdit; otherwise
									// only suggestionChanged can be set, so the suggestion is
									// sent.
									if (photoChanged || nickChanged
											|| feelChanged
											|| uploadTimeChanged) {
										updateMyEdit(null);
									} else {
										commitSuggestion(null);
									}
								}
							}).create();
			if (suggestionChanged)
				dialog.setMessage(getString(R.string.askupdate));
			else
				dialog.setMessage(getString(R.string.asksavesetting));
			dialog.show();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			app.frontRunning = false;
			return moveTaskToBack(true);

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// 触发OptionMenu消息
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The menu has a single item, and onOptionsItemSelected finishes for any selection.
		menu.add(0, Menu.FIRST, 0, "返回");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		finish();
		return true;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		app.removePacketArrivedListener(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A local variable that shadows the field; it is read from the returned intent, not the
		// one that started the activity.
		int flag = intent.getIntExtra("flag", 0);
		switch (flag) {
		case SETTING_MY_SETTUP:

			String newContent = intent.getStringExtra("content");
			boolean hasUpdate = intent.getBooleanExtra("hasUpdate", false);
			int type = intent.getIntExtra("type", 1);// 1是修改nickname 其他是修改 feeling
			// Nothing is staged unless InputActivity reports hasUpdate.
			if (hasUpdate) {

				// An empty string is rejected with a toast naming the field that cannot be empty.
				if ("".equals(newContent)) {
					Toast.makeText(getBaseContext(), type == 1 ? R.string.nicknotnull
							: R.string.feelingnotnull, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (type == 1) {
					saveNick(newContent);
				} else {
					saveFeeling(newContent);
				}
			}
			break;
		case SETTING_HELP:
			break;

		}

	}

	// --------------------活动----------------------------------------
	protected void showInputDialog(int type, String oldContent, int max) {
		// InputActivity reads these extras; its answer comes back under EDIT_WITH_INPUT. Callers
		// pass 10 as the limit for the nickname and 70 for the feeling.
		Intent intent = new Intent(this, InputActivity.class);

		intent.putExtra("oldContent", oldContent);
		intent.putExtra("max", max);

		intent.putExtra("title", type == 1 ? getString(R.string.mynick)
				: getString(R.string.myfeeling));
		intent.putExtra("type", type);

		startActivityForResult(intent, EDIT_WITH_INPUT);

		MobclickAgent.onEvent(this, "101");
	}

	private void showRequestDialog(final String friendPhone) {
		String name = app.getLocalNameByPhone(friendPhone);
		// Falls back to the phone number when no local contact name exists.
		if ("".equals(name) || name == null) {
			name = friendPhone;
		}
		String requestMsg = "请求您对其公开位置";

		// Not cancelable, so the user must agree or refuse.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示")
				.setCancelable(false)
				.setMessage("".equals(name) ? friendPhone + requestMsg : name + requestMsg)
				.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Refusing passes byte 8 to requestOpen, and agreeing passes byte 7.
						app.requestOpen((byte) 8, friendPhone);
					}
				}).setPositiveButton("同意", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						app.requestOpen((byte) 7, friendPhone);
						FriendDataItem friend = app
								.getFriendDataItem(friendPhone);
						if (friend != null) {
							// Share 0 becomes 1 and 2 becomes 3; other values stay. The result is
							// written to the t_friend row with the friend's uid. For example, -1
							// turns into 0 in the handler, then into 1 on agree.
							int share = friend.getShare();
							if (share == 0) {
								friend.setShare(1);
							} else if (share == 2) {
								friend.setShare(3);
							}

							DBModel model = new DBModel(
									app.getDBAdapter());
							ContentValues update_friend_share = new ContentValues();

							update_friend_share.put("share",
									friend.getShare());
							model.setTable("t_friend")
									.where("uid=?", friend.getUid())
									.values(update_friend_share).update();
						}

					}
				}).create();
		dialog.show();

	}

	private void initHelpView() {
		String[] group = getResources().getStringArray(R.array.helptitle);
		String[] child = getResources().getStringArray(R.array.helpchild);
		ExpandableListView expandListView = (ExpandableListView) findViewById(R.id.help_list);
		expandListView.setAdapter(new HelpExpandableListAdapter(this, group,
				child));
		// The group indicator sits between 40 and 20 pixels from the right edge; on a
		// 480-pixel-wide display that is 440 to 460.
		expandListView.setIndicatorBounds(getWindowManager()
				.getDefaultDisplay().getWidth() - 40, getWindowManager()
				.getDefaultDisplay().getWidth() - 20);
	}

	public void bindPhone(View view) {
		Intent intent = new Intent(this, GetCodeActivity.class);
		startActivity(intent);
	}

	public void onShockSet(View view) {

	}

	public void onVoiceSet(View view) {

	}

	public void editMyNick(View view) {
		showInputDialog(1, me.getNickName(), 10);
	}

	public void editMyFeeling(View view) {
		showInputDialog(2, me.getFeeling(), 70);
	}

	public void changeIcon(View view) {
		// The picture dialog is rebuilt on each tap.
		createInsertPicDialog();
		insertPicDialog.show();
	}

	// 手机未绑定
	private void showBindPhoneDialog() {

		bindPhoneDialog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(getString(R.string.dialogtitle))
				.setMessage(getString(R.string.nobindPhone))
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						})
				.setPositiveButton("现在绑定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent(SettingActivity.this,
										GetCodeActivity.class);
								startActivity(intent);
							}
						}).create();

		bindPhoneDialog.show();

	}

	private void createInsertPicDialog() {

		insertPicDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.picture))
				.setAdapter(
						new ArrayAdapter<String>(getBaseContext(),
								android.R.layout.select_dialog_item,
								android.R.id.text1, getResources()
										.getStringArray(R.array.insertPic)),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int position) {
								MobclickAgent.onEvent(getBaseContext(), "100");// 插入图片
								Intent intent = null;
								// Positions follow the order of R.array.insertPic: 0 opens the
								// camera writing to tmpFile, 1 opens the image picker.
								switch (position) {
								case 0:
									intent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									intent.putExtra("outputFormat",
											Bitmap.CompressFormat.JPEG
													.toString());
									intent.putExtra("scale", true);
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(tmpFile));
									// If no app can take the capture intent, the exception is
									// swallowed and nothing happens.
									try {
										startActivityForResult(intent,
												PHOTO_TAKED_WITH_DATA);
									} catch (Exception e) {
									}
									break;

								case 1:
									intent = new Intent(
											Intent.ACTION_GET_CONTENT);
									intent.addCategory(Intent.CATEGORY_OPENABLE);
									intent.setType("image/*");
									intent.putExtra("outputFormat",
											Bitmap.CompressFormat.JPEG
													.toString());
									startActivityForResult(intent,
											PHOTO_PICKED_WITH_DATA);
									MobclickAgent.onEvent(getBaseContext(),
											"70");
									break;
								}
							}
						}).create();

	}

	public void updateMyEdit(View v) {

		MobclickAgent.onEvent(this, "102");// 点击保存

		// Without a network, the network settings dialog is shown and all changed flags stay set.
		if (!app.isNetWorkAvailable()) {
			new ZuDialog(this).showNetWorkSetDialog();
			return;
		}
		if (nickChanged || feelChanged || photoChanged || uploadTimeChanged) {

			// The upload interval is applied and stored only on the device, with no server
			// request.
			if (uploadTimeChanged) {
				uploadTimeChanged = false;
				app.setUploadTime(uploadTime);
				Preferences.storeUploadCheckedItem(checkedItem);
			}
			

			// CommitTask starts waiting, the photo is saved again under a new timestamp name in
			// storage type 1, and UploadPictureTask sends it. The settings update is sent later
			// from taskFinished, which reads this new iconName.
			if (photoChanged) {
				new CommitTask().execute();
				iconName = FuncUtils.getTime() + ".jpg";
				FileUtil.saveImage(photoBytes, iconName, 1);
				new UploadPictureTask(this, iconName, app.getMasterUid())
						.start();
			} else {
				// With no photo, nick and feeling go straight to updateSetting and CommitTask
				// waits for the reply. If only the interval changed, success is shown at once with
				// no server call.
				Setting set = new Setting();
				if (nickChanged || feelChanged) {
					if (nickChanged) {
						set.setNickName(app.getTmpNick());
					}
					if (feelChanged) {
						set.setFeeling(app.getTmpFeeling());
					}
					new CommitTask().execute();
					app.updateSetting(set);
				} else {
					Toast.makeText(getBaseContext(), R.string.editsuccess,
							Toast.LENGTH_SHORT).show();
				}
			}

		} else {
			Toast.makeText(this, getString(R.string.noedition),
					Toast.LENGTH_SHORT).show();

		}
	}

	private void saveNick(String content) {
		// Only staged and shown; the server sees it when updateMyEdit runs.
		app.setTmpNick(content);
		nickChanged = true;
		tvNickName.setText(content);
	}

	private void saveFeeling(String content) {
		app.setTmpFeeling(content);
		feelChanged = true;
		tvFeeling.setText(content);
	}

	private void updateIcon(byte[] photo, String url) {
		// Only the file name is staged; the handler copies it onto the user after a successful
		// reply.
		app.setTmpIconUrl(url);
	}

	private void setHypeLink() {
		TextView tvVersion = (TextView) findViewById(R.id.about_version);
		// Appends the version constant to the text from the layout.
		tvVersion.setText(tvVersion.getText() + Valdalia.VERSION);
		TextView tvUrl = (TextView) findViewById(R.id.aboutme_copryright1);
		if (tvUrl != null) {
			String copyright = getString(R.string.copyright1);
			SpannableString span = new SpannableString(copyright);
			span.setSpan(new URLSpan(getString(R.string.httpurl)), 17,
					copyright.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new ForegroundColorSpan(Color.BLUE), 17,
					copyright.length(), 34);
			tvUrl.setText(span);
		}
	}

	private void initSuggestionView() {

		etSugContent = (EditText) findViewById(R.id.suggestion_content);
		tvRemain = (TextView) findViewById(R.id.suggestion_remain);
		tvRemain.setText(String.valueOf(MAX));

		etSugContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				try {

					String content = editable.toString();
					// Tracks whether any suggestion text exists, so the back key knows whether to
					// prompt.
					if (content.length() > 0) {
						suggestionChanged = true;
					} else {
						suggestionChanged = false;
					}
					// With 1990 characters the counter shows 10. With 2005, characters 2000 to
					// 2005 are deleted; that edit runs this watcher again with 2000 characters,
					// which shows 0.
					int delta = MAX - content.length();

					if (delta >= 0) {// 未超过上限则显示剩余字数

						tvRemain.setTextColor(Color.BLACK);
						tvRemain.setText(String.valueOf(delta));
					} else {// 如果多则截去
						int start = MAX;
						int end = editable.length();
						editable.delete(start, end);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});

		// After 500 ms on the timer thread, the soft keyboard is toggled for the suggestion form.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 500);

	}

	public void clear(View v) {
		// Asks only when there is text; clearing it fires the watcher, which resets
		// suggestionChanged.
		if (!"".equals(etSugContent.getText().toString())) {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.tip).setMessage(R.string.asktoclear)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							etSugContent.setText("");
						}
					}).create();
			dialog.show();
		}
	}

	public void commitSuggestion(View v) {

		if (!app.isNetWorkAvailable()) {
			new ZuDialog(this).showNetWorkSetDialog();
		} else {
			String content = etSugContent.getText().toString();
			if (content == null || "".equals(content)) {
				Toast.makeText(this, getResources().getString(R.string.suggestionisblank),
						Toast.LENGTH_LONG).show();
				return;
			}
			// CommitTask waits for the suggestion reply, which packetArrived maps to a success or
			// failure message.
			new CommitTask().execute();
			app.commitSuggestion(content);
		}
	}

	private void startProgressBar(String message) {
		try {
			// Dismisses any previous dialog; the dialog is created once and reused with the new
			// message, and any exception from a closed window is swallowed.
			stopProgressBar();
			if (mDlgProgress == null) {
				mDlgProgress = ProgressDialog.show(this, null, message);
				mDlgProgress.setCancelable(true);
			}

			mDlgProgress.setMessage(message);

			mDlgProgress.show();
		} catch (Exception e) {

		}
	}

	private void stopProgressBar() {
		if (mDlgProgress != null) {
			try {
				mDlgProgress.dismiss();
			} catch (Exception ex) {
			}
		}
	}

	private void processRequestOpen(InPacket e) {
		EventNotifyPacket packet = (EventNotifyPacket) e;
		String friendPhone = packet.getFriendPhone();

		// Hands the friend's phone to handler under code 18, so the dialog is built on the main
		// thread.
		Message msg = new Message();
		msg.what = 18;
		Bundle data = new Bundle();
		data.putString("friend", friendPhone);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	private void processAgreeOpen(InPacket e) {
		EventNotifyPacket packet = (EventNotifyPacket) e;
		String friendPhone = packet.getFriendPhone();

		// Same hand-off as processRequestOpen, but under code 16 for the agreement toast.
		Message msg = new Message();
		msg.what = 16;
		Bundle data = new Bundle();
		data.putString("friend", friendPhone);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	@Override
	public void packetArrived(InPacket e) {
		// Unknown and error packets are dropped, so a request answered that way ends only through
		// CommitTask's timeout.
		if (e instanceof UnknownInPacket)
			return;

		if (e instanceof ErrorPacket)
			return;

		// The command byte picks the reply type: 0x0b settings, 0x15 suggestion, 0x23 a friend's
		// location request, 0x24 a friend's agreement. A status of 1 means success.
		switch (e.getCommand()) {
		case (byte) 0x0b: {
			// 设置名字CMD
			hasReturn = true;
			UpdateMySettingReplyPacket packet = (UpdateMySettingReplyPacket) e;
			if (packet.getStatus() == 1) {
				// Cleared before posting, so a back press during the success toast does not prompt
				// again; uploadTimeChanged was already cleared in updateMyEdit.
				photoChanged = false;
				nickChanged = false;
				feelChanged = false;
				handler.sendEmptyMessage(MSG_WHAT_UPDATE_SUCCESS);
			} else {
				handler.sendEmptyMessage(MSG_WHAT_UPDATE_FAILURE);
			}
			break;
		}
		case (byte) 0x15: {
			hasReturn = true;
			SuggestionReplyPacket sPacket = (SuggestionReplyPacket) e;
			if (sPacket.getStatus() == 1) {
				handler.sendEmptyMessage(MSG_WHAT_SUGGESTION_SUCCESS);
			} else {
				handler.sendEmptyMessage(MSG_WHAT_SUGGESTION_FAILURE);
			}
			break;

		}
		case (byte) 0x23: {// 对方请求公开位置
			processRequestOpen(e);
			break;
		}
		case (byte) 0x24: { // 对方允许公开
			processAgreeOpen(e);
			break;
		}
		}
	}

	@Override
	public void taskFinished(Object o) {
		// Null means the upload failed; code 4 ends CommitTask's wait and shows the failure toast.
		if (o == null) {
			handler.sendEmptyMessage(MSG_WHAT_UPDATE_PHOTO_FAILURE);
		} else {
			String fileName = (String) o;
			Setting set = new Setting();
			if (nickChanged) {
				set.setNickName(app.getTmpNick());
			}

			if (feelChanged) {
				set.setFeeling(app.getTmpFeeling());
			}

			// "true" keeps the locally chosen iconName; any other string is used as the server's
			// file name for the image.
			if (fileName.equals("true")) {
				if (photoChanged) {
					set.setImgName(iconName);
				}
			} else {
				if (photoChanged) {
					set.setImgName(fileName);
				}
			}

			// Sends the combined update; its 0x0b reply sets hasReturn and ends CommitTask.
			app.updateSetting(set);
		}

	}

	private String msecTominute(int msec) {

		String minute = msec / (60 * 1000) + "分钟";
		return minute;

	}

	private void createDialog() {

		SDdialog = new AlertDialog.Builder(this).setTitle(R.string.dialogtitle).setMessage("请检查你SD卡")
				.setNegativeButton(getString(R.string.ok), null).create();
	}

	/**
	 * Waits for a server reply while the progress dialog is up, and reports nothing through its
	 * result.
	 */
	public class CommitTask extends AsyncTask<Object, Object, Object> {

		int count = 0;

		@Override
		protected void onPreExecute() {

			hasReturn = false;
			startProgressBar(getString(R.string.commiting));

		}

		@Override
		protected Object doInBackground(Object... params) {

			// Sleeps one second per pass; after 30 passes without hasReturn it posts the timeout
			// message and stops, and the handler also closes the progress dialog.
			while (!hasReturn) {
				try {
					count++;
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				if (count >= 30) {
					handler.sendEmptyMessage(MSG_WHAT_TIME_OUT);
					break;
				}
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			stopProgressBar();
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs whether the wait ended by a reply or by timeout.
			stopProgressBar();

		}

	}

}

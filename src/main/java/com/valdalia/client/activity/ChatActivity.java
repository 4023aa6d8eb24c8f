/*
 * Runs one chat screen with a single contact: it lists stored messages as bubbles, takes text,
 * emoticons, photos and map positions, and hands each outgoing message to a background sender
 * thread. onCreate builds the views and dialogs, reads the contact from the intent, loads the
 * first page of history and starts SendMessage. Messages are queued under the shared lock, and the
 * thread saves each one to get its row id before sending it through the app object. beginUpdateUI
 * and packetArrived only post codes to the Handler, so list rebuilds, toasts and dialogs happen
 * there. onDestroy sets dispose and wakes the thread, which exits once the queue is empty.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.Valdalia;
import com.valdalia.client.ValdaliaProtocol;
import com.valdalia.client.beans.DBMessage;
import com.valdalia.client.beans.Emotion;
import com.valdalia.client.beans.Maps;
import com.valdalia.client.cache.DataItem;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.db.DBModel;
import com.valdalia.client.events.IPacketListener;
import com.valdalia.client.events.IUpdateUIListener;
import com.valdalia.client.net.TaskFinishClass;
import com.valdalia.client.net.UploadPictureTask;
import com.valdalia.client.packets.ErrorPacket;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.in.EventNotifyPacket;
import com.valdalia.client.packets.in.GetAddFriendReplyPacket;
import com.valdalia.client.packets.in.OpenReplyPacket;
import com.valdalia.client.packets.in.ReceiveMessagePacket;
import com.valdalia.client.packets.in.SendIMReplyPacket;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.MsgManager;
import com.valdalia.client.widget.MapSimpleAdapter;
import com.valdalia.client.widget.MessageAdapter;
import com.valdalia.client.widget.MessageEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * IUpdateUIListener stays registered from onCreate to onDestroy, while IPacketListener is
 * registered only between onStart and onStop, so add-friend and open replies that arrive while the
 * screen is hidden are not handled here.
 */
public class ChatActivity extends Activity implements IUpdateUIListener,
		IPacketListener {

	/**
	 * Handler message codes. They share one what space with NO_REGISTER, ALREADY_FRIEND and
	 * INVITE_SUCCEED below, so the nine values 1 to 6, 8, 13 and 110 must stay distinct.
	 */
	private static final int MSG_WHAT_HIDDEN_WRITING_TIP = 4;

	private static final int MSG_WHAT_SET_WRITING_TIP_TEXT = 5;

	private static final int MSG_WHAT_OPEN_TO_SUCCESS = 6;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. They are separate
	 * from the Handler codes, so GET_POSITION_FROM_MAP can equal MSG_WHAT_HIDDEN_WRITING_TIP.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 1;

	private static final int PHOTO_TAKED_WITH_DATA = 2;

	private static final int PHOTO_EDITED_WITH_DATA = 3;

	private static final int GET_POSITION_FROM_MAP = 4;

	private static final int INSERT_CONTACTS = 300;

	/**
	 * Rows backing the MessageAdapter. updateChatList clears and refills this same list object, so
	 * the adapter keeps its reference and only needs notifyDataSetChanged.
	 */
	private List<HashMap<String, ?>> chatList = new ArrayList<HashMap<String, ?>>();

	private MessageAdapter adapter;

	/**
	 * Row view last long-pressed; the context menu handlers read its hidden id, url, position and
	 * status TextViews.
	 */
	private View selectedView;

	private static final int MSG_WHAT_SEND_MESSAGE_UPDATE = 1;
	private static final int MSG_WHAT_GET_MESSAGE_UPDATE = 2;
	private static final int MSG_WHAT_FRIEND_WRITING = 3;
	/**
	 * Longest text sent, in characters. The TextWatcher trims the input box to it, and sendMSG
	 * trims again before sending.
	 */
	private static final int MAX_CONTENT = 2000;
	private static final int ALREADY_FRIEND = 13;
	private static final int NO_REGISTER = 110;
	private static final int INVITE_SUCCEED = 8;
	private static final String TAG = "ChatActivity";
	/**
	 * Milliseconds between writing reports sent to the contact while the user types.
	 */
	private static final int MAX_REPORT_INTERVAL = 10000;
	ImageView imageview;
	MessageEditText content;
	GridView biaoqing;
	String photoPath;

	private AlertDialog insertPicDialog;
	/**
	 * Outgoing messages waiting for the SendMessage thread. Touched only while holding lock; the
	 * thread sets it to null when it exits.
	 */
	private Queue<DBMessage> sendQueue;

	private SendMessage sendMessage;
	MsgManager msgManag;
	private Button btnHeader;
	private InputMethodManager ime;
	private AlertDialog openDialog;
	TextView tvWho;
	private String nickname;
	private long lastKeyDownTime;
	private AlertDialog SDdialog;
	ImageView ivWriting;
	TextView writingTip;
	private String friendPhone;
	AnimationDrawable animat;
	private AlertDialog dialog;
	/**
	 * transmitUrl, transmitBody and transmitPosition hold the message chosen for forwarding until
	 * a receiver is picked and gotoChat passes them on.
	 */
	private String transmitUrl;
	private String transmitBody;
	/**
	 * Number of 30-message pages of history loaded; the header button increases it.
	 */
	int page = 1;
	/**
	 * Monitor shared by enqueueMessage, onDestroy and SendMessage; every wait and notify on
	 * sendQueue and dispose goes through it.
	 */
	private byte[] lock = new byte[0];
	private ValdaliaApp app;
	/**
	 * photoAdded and photoBytes hand a compressed JPEG from onActivityResult to sendMessage, which
	 * writes the bytes to a file and then clears photoBytes.
	 */
	private boolean photoAdded = false;
	private byte[] photoBytes;
	private ListView dynamic;
	View vAddFriend;
	Timer timeroutTimer;
	private String transmitPosition;
	private Timer timer;
	/**
	 * Picture URLs with a GetPicTask in flight. updateChatList adds a URL before starting a task
	 * and onPostExecute removes it, so each URL is fetched by at most one task at a time.
	 */
	private Set<String> loadingPics = new HashSet<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabdynamic);

		app = (ValdaliaApp) getApplication();

		ime = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));

		sendQueue = new LinkedList<DBMessage>();
		msgManag = app.getMsgManager();

		// Order matters: initView must run first because getPassedParams uses vAddFriend and
		// initMessageContent uses dynamic and btnHeader, and getPassedParams must set friendPhone
		// before history is loaded. sendQueue is created above, so a forwarded message queued by
		// getPassedParams waits there until SendMessage starts below.
		initView();
		createDialog();
		getPassedParams();
		initMessageContent();
		app.registerUIUpdateListener(this);

		sendMessage = new SendMessage();
		sendMessage.start();
		// Camera output target; createInsertPicDialog passes it as EXTRA_OUTPUT and the
		// PHOTO_TAKED_WITH_DATA branch reads it back.
		tmpFile = FileUtil.getTmpFile();
	}

	private File tmpFile;

	@Override
	public void onStart() {

		super.onStart();
		// frontRunning is true only between onStart and onStop; the HOME key also clears it.
		app.frontRunning = true;
		app.registerPacketArrivedListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		app.frontRunning = false;
		app.removePacketArrivedListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.currentChatPhone = null;
		app.removeUpdateUIListener(this);

		// dispose is set under the lock and SendMessage is woken. It keeps sending whatever is
		// still queued and only exits once the queue is empty.
		if (sendMessage != null) {
			synchronized (lock) {
				dispose = true;

				try {
					lock.notifyAll();
				} catch (Exception e) {

				}
			}
		}

		if (timer != null) {
			timer.cancel();
		}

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

	/**
	 * If this visit sent, received or deleted anything (haveNew), the contact's latest-message
	 * entry and read status are refreshed in MsgManager and in the database, and the mail list is
	 * flagged for refresh before finishing.
	 */
	protected void backLastActivity() {

		if (haveNew && friendPhone != null) {
			app.getMsgManager().updateLatestMessage(friendPhone, null, false);
			app.getMsgManager().updateReadStatus(friendPhone);
			app.getDBAdapter().updateReadStatus(friendPhone, 0);
			app.setNeedRefreshMailList(true);
		}
		finish();

	}

	@Override
	public void onAttachedToWindow() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		super.onAttachedToWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// BACK first closes the emoticon grid if it is open and consumes the key. Otherwise
		// backLastActivity finishes the activity and the key still falls through to
		// super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 按了回退键

			if (biaoqing.getVisibility() != View.GONE) {
				biaoqing.setVisibility(View.GONE);
				return result;
			}

			backLastActivity();

		}

		// HOME sends the task to the back instead of finishing and marks the screen as not in
		// front.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			app.frontRunning = false;
			result = moveTaskToBack(true);
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * 创建菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// 创建菜单
		menu.add(0, 1, 0, "返回");
		// 返回true才会显示
		return true;
	}

	/**
	 * 菜单项选中之后的操作
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu has a single item, and any choice finishes directly, without the read-status
		// updates done in backLastActivity.
		finish();
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		menu.setHeaderTitle(getString(R.string.operateoption));
		// The menu depends on the long-pressed row's status text. Rows whose status equals
		// FuncUtils.getReceiveStatus(-1), the status sendMessage gives new outgoing messages, get
		// Resend at id 0 and every other item shifted up by one; onContextItemSelected must use
		// the same id mapping.
		if (selectedView != null) {
			TextView tvStatus = (TextView) selectedView
					.findViewById(R.id.bubbling_status);
			String status = tvStatus.getText().toString();

			if (status.equals(FuncUtils.getReceiveStatus(-1))) {
				menu.add(0, 0, 0, getString(R.string.resend));
				menu.add(0, 1, 1, getString(R.string.forward));
				menu.add(0, 2, 2, getString(R.string.shareto));
				menu.add(0, 3, 3, getString(R.string.copy));
				menu.add(0, 4, 4, getString(R.string.deletethis));
			} else {

				menu.add(0, 0, 0, getString(R.string.forward));
				menu.add(0, 1, 1, getString(R.string.shareto));
				menu.add(0, 2, 2, getString(R.string.copy));
				menu.add(0, 3, 3, getString(R.string.deletethis));
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (selectedView != null) {

			TextView vId = (TextView) selectedView
					.findViewById(R.id.bubbling_id);
			TextView vContent = (TextView) selectedView
					.findViewById(R.id.bubbling_content);
			TextView vUrl = (TextView) selectedView
					.findViewById(R.id.bubbling_url);
			TextView vposition = (TextView) selectedView
					.findViewById(R.id.bubbling_position);
			String rowid = vId.getText().toString();
			TextView tvStatus = (TextView) selectedView
					.findViewById(R.id.bubbling_status);
			String status = tvStatus.getText().toString();

			String body = vContent.getText().toString();
			String url = vUrl.getText().toString();
			String position = vposition.getText().toString();
			int itemId = item.getItemId();

			// Item ids mirror onCreateContextMenu: for rows with the pending status, id 0 is
			// resend and the other actions come one id later.
			if (status.equals(FuncUtils.getReceiveStatus(-1))) {

				switch (itemId) {
				case 0:
					resend(rowid, body, position, url);
					MobclickAgent.onEvent(getBaseContext(), "85");
					break;

				case 1:
					// The row's body, url and position are kept in fields because the receiver is
					// picked later in a dialog.
					transmitBody = body;
					transmitUrl = url;
					transmitPosition = position;
					
					addReceiver();
					MobclickAgent.onEvent(getBaseContext(), "82");
					break;
				case 2:
					share(url, body);
					break;
				case 3:
					copyText(body);
					MobclickAgent.onEvent(getBaseContext(), "83");
					break;
				case 4:
					delete(rowid, url);
					MobclickAgent.onEvent(getBaseContext(), "84");
					break;
				default:
					break;
				}

			} else {

				switch (itemId) {
				case 0:
					transmitBody = body;
					transmitUrl = url;
					transmitPosition = position;
					addReceiver();
					break;
				case 1:
					share(url, body);
					break;
				case 2:
					copyText(body);
					break;
				case 3:
					delete(rowid, url);
					break;
				case 4:
					resend(rowid, body, position, url);
					break;
				default:
					break;
				}
			}
		}

		return false;
	}

	/**
	 * Opens another chat screen with the body and, only when it is non-empty, an image url as
	 * extras.
	 */
	private void sendToOther(String body, String curl) {

		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("body", body);
		if (curl != null && !"".equals(curl)) {
			intent.putExtra("url", curl);
		}
		startActivity(intent);

	}

	/**
	 * Shows a dialog listing friends from Maps.getFriendsOnMap(2). Both Maps.PHONE and Maps.UID
	 * are bound to singlefrienditem_phone, the view selectReceiveClick reads as the receiver. The
	 * dialog is stored in the dialog field so selectReceiveClick can dismiss it.
	 */
	public void addReceiver() {
		View view = LayoutInflater.from(this).inflate(R.layout.multireceiver,
				null);

		ListView list = (ListView) view.findViewById(R.id.multireceiver_list);

		List<HashMap<String, Object>> tmp = Maps.getFriendsOnMap(2);

		list.setAdapter(new MapSimpleAdapter(this, tmp,
				R.layout.singlefrienditem, new String[] { Maps.NAME,
						Maps.PHONE, Maps.ICON, Maps.UID }, new int[] {
						R.id.singlefrienditem_name,
						R.id.singlefrienditem_phone,
						R.id.singlefrienditem_icon, R.id.singlefrienditem_phone

				}));

		dialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.menu_contact))
				.setView(view).create();

		dialog.show();

	}

	/**
	 * Click handler for a friend row in the receiver dialog; addReceiver must have run first so
	 * that dialog is set.
	 */
	public void selectReceiveClick(View v) {

		
		dialog.dismiss();

		TextView tvPhone = (TextView) v
				.findViewById(R.id.singlefrienditem_phone);
		String receiver = tvPhone.getText().toString();

		gotoChat(receiver);
	}

	/**
	 * Starts a new ChatActivity for the chosen contact; its getPassedParams sees isTransmit and
	 * sends or pre-fills the forwarded content. friendPhone is left out when phone is empty.
	 */
	public void gotoChat(String phone) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("isStranger", true);
		intent.putExtra("isTransmit", true);
		intent.putExtra("transmitBody", transmitBody);
		intent.putExtra("transmitUrl", transmitUrl);
		intent.putExtra("transmitPosition", transmitPosition);
		if (phone != null && !"".equals(phone)) {
			intent.putExtra("friendPhone", phone);
		}
		startActivity(intent);
	}

	/**
	 * With an image url the chooser gets a JPEG stream, attached only if the local copy from
	 * FileUtil.getFile(url, 1) exists; without one it shares plain text. The body always goes as
	 * EXTRA_TEXT.
	 */
	private void share(String url, String body) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		if (url != null && !"".equals(url)) {

			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.setType("image/jpeg");

			File imgFile = FileUtil.getFile(url, 1);
			if (imgFile.exists()) {
				Uri uri = Uri.fromFile(imgFile);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}

		} else {
			shareIntent.setType("text/plain");
		}

		shareIntent.putExtra(Intent.EXTRA_TEXT, body);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareto));

		startActivity(Intent.createChooser(shareIntent, getTitle()));

	}

	private void copyText(CharSequence text) {
		ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(text);
	}

	/**
	 * rowid is the text of the row's bubbling_id view, filled from the message id by
	 * updateChatList, so parseInt throws if it is not numeric. The cache entry, the image file and
	 * the list are touched only after the database reports at least one deleted row.
	 */
	private void delete(String rowid, String url) {

		int num = app.getDBAdapter().deleteMsgById(Integer.parseInt(rowid));
		if (num > 0) {
			app.getMsgManager().deleteMsgByRowid(Integer.parseInt(rowid));
			if (url != null) {
				FileUtil.deleteFile(url, 1);
			}
			{
				updateChatList();
				adapter.notifyDataSetChanged();
				haveNew = true;
			}

		}

	}

	/**
	 * Offline it only shows a toast. Otherwise it rebuilds a message with the existing row id,
	 * turns empty position or url strings into null, and passes it to app.re_send instead of
	 * sendQueue, so no new row is saved.
	 */
	private void resend(String id, String body, String position, String imgUrl) {
		if (!app.isNetWorkAvailable()) {

			showNoNetwork();

		} else {
			DBMessage msg = new DBMessage();

			msg.setReceiverUid(friendPhone);
			msg.setId(Integer.parseInt(id));
			msg.setMsgbody(body);

			if (position != null && !"".equals(position)) {
				msg.setXy(position);
			} else {
				msg.setXy(null);
			}

			if (imgUrl != null && !"".equals(imgUrl)) {
				msg.setImageUrl(imgUrl);
			} else {
				msg.setImageUrl(null);
			}

			app.re_send(msg);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// -1 is Activity.RESULT_OK; cancelled or failed results are ignored.
		if (resultCode == -1) {
			switch (requestCode) {
			case GET_POSITION_FROM_MAP:

				// The map screen returns integer coordinates, stored as "1,lon,lat" with the
				// address as body. For example x=116397000 and y=39908000 give
				// "1,116397000,39908000", which showImage divides by 1E6 into 116.397 and 39.908.
				int lon = data.getIntExtra("x", 0);
				int lat = data.getIntExtra("y", 0);

				String addr = data.getStringExtra("addr");
				String title = data.getStringExtra("title");

				if (addr == null) {
					addr = "";
				}

				sendMessage(addr, false, "1" + "," + lon + "," + lat, null);
				break;
			case PHOTO_PICKED_WITH_DATA:
				// 从图库中选取
				try {

					Uri uri = data.getData();

					InputStream is = getContentResolver().openInputStream(uri);
					Bitmap photo = BitmapFactory.decodeStream(is);

					Display display = getWindowManager().getDefaultDisplay();

					// Both ratios use integer division before widening, so they are whole numbers:
					// a 2448-pixel-wide photo on a 720-pixel display gives 3 and is scaled to 816
					// wide, while a 1000-wide photo gives 1 and is not scaled.
					double delW = photo.getWidth() / display.getWidth();
					double delH = photo.getHeight() / display.getHeight();

					double scale = 0F;
					if (delH > 1 || delW > 1) {
						scale = Math.max(delW, delH);
					}
					if (scale != 0) {
						photo = Bitmap.createScaledBitmap(photo,
								(int) (photo.getWidth() / scale),
								(int) (photo.getHeight() / scale), true);
					}

					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					// JPEG at quality 60. photoAdded is true only for the sendMessage call, which
					// saves photoBytes to a file and clears them; any exception is logged and
					// nothing is sent.
					photo.compress(Bitmap.CompressFormat.JPEG, 60, baos);

					photoBytes = baos.toByteArray();

					baos.close();
					photoAdded = true;
					int length = photoBytes.length;

					sendMessage("", photoAdded, "", null);

					photoAdded = false;
					if (!app.isNetWorkAvailable()) {
						showNoNetwork();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case PHOTO_EDITED_WITH_DATA:
				// The preview screen can report that the photo was deleted, which drops the
				// pending photo flag.
				boolean delete = data.getBooleanExtra("delete", false);
				if (delete) {
					photoAdded = false;
				}

				break;

			case PHOTO_TAKED_WITH_DATA:
				try {

					Bitmap photo = BitmapFactory
							.decodeStream(getContentResolver()
									.openInputStream(Uri.fromFile(tmpFile)),
									null, null);

					Display display = getWindowManager().getDefaultDisplay();

					double delW = photo.getWidth() / display.getWidth();
					double delH = photo.getHeight() / display.getHeight();

					// Same whole-number ratios as above, but the reduction is capped at 2: a
					// 3264x2448 photo on a 720x1280 display gives ratios 4 and 1, scale 4 capped
					// to 2, so 1632x1224 is sent. Smaller photos are copied unscaled. Errors in
					// this branch are dropped silently.
					double scale = 1;
					if (delH > 1 || delW > 1) {
						scale = Math.max(delW, delH);
					}

					if (scale > 1) {
						if (scale > 2) {
							scale = 2;
						}
						photo = Bitmap.createScaledBitmap(photo,
								(int) (photo.getWidth() / scale),
								(int) (photo.getHeight() / scale), true);
					} else {
						photo = Bitmap.createBitmap(photo, 0, 0,
								photo.getWidth(), photo.getHeight(), null, true);
					}

					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					photo.compress(Bitmap.CompressFormat.JPEG, 60, baos);
					photoBytes = baos.toByteArray();
					baos.close();

					photoAdded = true;

					sendMessage("", photoAdded, "", null);
					photoAdded = false;

				} catch (Exception e) {

				}

				break;

			case INSERT_CONTACTS:

				if (data != null) {
					Uri uri = data.getData();

					Cursor cursor = getContentResolver().query(uri, null, null,
							null, null);

					// The chosen contact's display name becomes the title. When a friend data item
					// exists, it also becomes that item's local name and the localname column in
					// t_friend.
					if (cursor != null && cursor.getCount() > 0) {
						int nameFieldColumnIndex = cursor

						.getColumnIndex(PhoneLookup.DISPLAY_NAME);
						cursor.moveToFirst();
						if (nameFieldColumnIndex >= 0) {
							String name = cursor
									.getString(nameFieldColumnIndex);
							tvWho.setText(name);

							DataItem item = app.getCacheManager().getDataItem(
									ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_GET_ONE,
									friendPhone);

							if (item != null) {
								FriendDataItem friendItem = (FriendDataItem) item;

								friendItem.setLocalName(name);

								DBModel model = new DBModel(app.getDBAdapter());
								ContentValues update_friend_nick = new ContentValues();
								update_friend_nick.put("localname", name);
								model.setTable("t_friend")
										.where("uid=?", friendItem.getUid())
										.values(update_friend_nick).update();

							}
						}

					}

				}
			}
		}

	}

	/**
	 * Opens the preview with the tapped image's bitmap and a delete button; its result comes back
	 * as PHOTO_EDITED_WITH_DATA. The analytics event is sent even when the view has no bitmap.
	 */
	public void previewPhoto(View v) {

		ImageView iv = (ImageView) v;

		BitmapDrawable draw = (BitmapDrawable) iv.getDrawable();
		if (draw != null && draw.getBitmap() != null) {

			Intent intent = new Intent(this, ImagePreViewActivity.class);

			intent.putExtra("data", draw.getBitmap());
			intent.putExtra("tmpFile", true);
			intent.putExtra("showdelete", true);
			startActivityForResult(intent, PHOTO_EDITED_WITH_DATA);

		}
		MobclickAgent.onEvent(getBaseContext(), "74");

	}

	/**
	 * The tapped image's parent holds the hidden url and position views, while the text comes from
	 * the grandparent. A non-empty url opens the image preview; otherwise a "1,x,y" position is
	 * turned into degrees by dividing x and y by 1E6 and opens the map preview with the content
	 * text as address.
	 */
	public void showImage(View v) {
		View parent = (View) v.getParent();

		TextView tvUrl = (TextView) parent.findViewById(R.id.bubbling_url);

		TextView tvXy = (TextView) parent.findViewById(R.id.bubbling_position);

		TextView tvAddr = (TextView) ((View) v.getParent().getParent())
				.findViewById(R.id.bubbling_content);

		if (tvUrl != null || tvXy != null) {

			String url = tvUrl.getText().toString();

			String sXy = tvXy.getText().toString();

			if (url != null && !"".equals(url)) {

				Intent intent = new Intent(this, ImagePreViewActivity.class);

				intent.putExtra("url", url);
				intent.putExtra("showdelete", false);
				startActivity(intent);

			} else if (sXy != null && !"".equals(sXy)) {

				String addr = tvAddr.getText().toString();

				String[] positions = sXy.split(",");

				float lon = (float) (Integer.parseInt(positions[1]) / 1E6);
				float lat = (float) (Integer.parseInt(positions[2]) / 1E6);

				Intent intent = app.getPreviewActivity(this);

				intent.putExtra("lat", lat);
				intent.putExtra("lon", lon);
				intent.putExtra("title", "");
				intent.putExtra("addr", addr);

				startActivity(intent);

			}

			MobclickAgent.onEvent(getBaseContext(), "75");

		}

	}

	public void sendMSG(View view) {
		try {

			String text = content.getText().toString();
			// Empty input sends nothing. Text over MAX_CONTENT is cut to its first 2000 characters
			// with a toast. The message is queued and the box cleared even without a network; the
			// toast only warns.
			if (!text.equals("")) {
				int len = text.length();
				if (len > MAX_CONTENT) {
					text = text.substring(0, MAX_CONTENT);
					Toast.makeText(this, R.string.overlength, Toast.LENGTH_LONG).show();
					;
				}

				sendMessage(text, false, "", null);

				content.setText("");

				if (!app.isNetWorkAvailable()) {
					showNoNetwork();

				}

				MobclickAgent.onEvent(getBaseContext(), "72");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a pending outgoing message (send status -1) and queues it. A first positions field of
	 * "1" makes it a location message; otherwise, with photoAdds, photoBytes are saved under a
	 * timestamp name that becomes the image url. An empty positions string splits to one empty
	 * field, so the location test fails. imageUrl carries forwarded pictures.
	 */
	private void sendMessage(String texts, boolean photoAdds, String positions,
			String imageUrl) {
		DBMessage message = new DBMessage();
		message.setUuid(0);
		message.setCreateTime(System.currentTimeMillis());
		message.setMsgbody(texts);
		message.setReceiverUid(friendPhone);
		message.setSenderUid(app.getUser_2().getUid());
		message.setSendStatus(-1);

		String[] position = positions.split(",");

		if (imageUrl != null) {
			message.setImageUrl(imageUrl);
		}
		if (position[0].equals("1")) {
			message.setXy(positions);
		} else if (photoAdds) {

			String imgName = FuncUtils.getTime() + ".jpg";

			if (photoBytes != null) {

				FileUtil.saveMailImage(this, photoBytes, imgName);
				if (imgName == null) {
					imgName = "";
				}
				message.setImageUrl(imgName);
				photoBytes = null;
			}

		}
		enqueueMessage(message);
		haveNew = true;
	}

	private void showNoNetwork() {
		Toast.makeText(getBaseContext(), getString(R.string.nonetwork),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Adds under the lock and wakes SendMessage if it is waiting. The thread holds the lock while
	 * it saves and sends a message, so this call waits until that message is done.
	 */
	private void enqueueMessage(DBMessage msg) {

		synchronized (lock) {
			sendQueue.add(msg);
			lock.notifyAll();
		}
	}

	/**
	 * True once this visit sent, received or deleted a message, or when the intent passed haveNew;
	 * backLastActivity then refreshes latest-message and read state.
	 */
	private boolean haveNew;
	View layout;
	private ProgressDialog mDlgProgress;

	/**
	 * Shows the progress dialog and sends an add-friend request; packetArrived handles the reply
	 * as command 19, and the handler dismisses the dialog.
	 */
	public void addAsFriend(View view) {
		startProgressBar(getString(R.string.processing));
		app.addFriend((byte) 21, friendPhone);
		MobclickAgent.onEvent(getBaseContext(), "78");

	}

	/**
	 * Sends the same open request as openTo, but without the timeout timer; the reply arrives as
	 * command 9 in packetArrived.
	 */
	public void openTofriend(View view) {
		startProgressBar(getString(R.string.processing));
		app.requestOpen((byte) 9, friendPhone);

	}

	/**
	 * Reads the contact from the intent and records it as app.currentChatPhone. With no friend
	 * data item the add-friend bar is hidden and the method stops there, so the title stays unset
	 * and forwarded content is not used. Category 1 contacts show the add-friend bar; others hide
	 * it.
	 */
	private void getPassedParams() {
		Intent intent = getIntent();
		friendPhone = intent.getStringExtra("friendPhone");
		intent.getStringExtra("nickname");

		app.currentChatPhone = friendPhone;

		haveNew = intent.getBooleanExtra("haveNew", false);

		FriendDataItem isFriend = app.getFriendDataItem(friendPhone);
		if (isFriend == null) {
			vAddFriend.setVisibility(View.GONE);
		} else {

			String localName = "";
			if (isFriend == null) {
				if (friendPhone.equals(Valdalia.Mishu_Number)) {
					localName = getResources().getString(R.string.mishu);
					vAddFriend.setVisibility(View.GONE);
				}
			} else if (isFriend.getCategory() == 1) {
				vAddFriend.setVisibility(View.VISIBLE);

				localName = isFriend.getDisplayName("陌生人");
			} else {
				vAddFriend.setVisibility(View.GONE);

				if (friendPhone.equals(Valdalia.Mishu_Number)) {
					localName = getResources().getString(R.string.mishu);
				} else {
					localName = isFriend.getDisplayName(getString(R.string.stranger));
				}

			}

			tvWho = (TextView) findViewById(R.id.tabdynamic_who);
			tvWho.setText(localName);

			// Forwarded content from gotoChat: an image url is sent again as is, a position is
			// sent as a location with its body, and plain text only fills the input box. dispose
			// is still false here, so the default is false.
			if (intent.getBooleanExtra("isTransmit", dispose)) {
				String url = intent.getStringExtra("transmitUrl");
				String body = intent.getStringExtra("transmitBody");
				String postition = intent.getStringExtra("transmitPosition");

				if (!url.equals("")) {
					sendMessage("", false, "", url);
				} else if (!postition.equals("")) {
					sendMessage(body, false, postition, null);
				} else {
					EditText messageET = (EditText) findViewById(R.id.dynamic_message);
					messageET.setText(body);
				}
			}

		}

	}

	/**
	 * Loads history, shows the early-messages header only when updateChatList reports more, and
	 * builds a new adapter whose key array and view id array pair up by index. The final selection
	 * scrolls to the newest row; the count includes the header.
	 */
	private void initMessageContent() {
        boolean showAll = updateChatList();

		if(!showAll){
			btnHeader.setVisibility(View.VISIBLE);
		}else{
			btnHeader.setVisibility(View.GONE);
		}
      
		adapter = new MessageAdapter(this, chatList, new String[] { "id",
				"content", "image", "time", "status", "url", "attach",
				"progress", "position", "openbutton" }, new int[] {
				R.id.bubbling_id, R.id.bubbling_content, R.id.bubbling_image,
				R.id.bubbling_time, R.id.bubbling_status, R.id.bubbling_url,
				R.id.bubbling_imageout, R.id.bubbling_progress,
				R.id.bubbling_position, R.id.bubbling_openbutton });

		dynamic.setAdapter(adapter);
		
		dynamic.setOnCreateContextMenuListener(this);
		dynamic.setSelection(dynamic.getAdapter().getCount() - 1);
	}

	/**
	 * Rebuilds chatList from up to page*30 stored messages with the contact, for example 60 on
	 * page 2. It returns false, meaning more history exists, when the total exceeds both page*30
	 * and the number loaded. With no logged-in user the list stays empty and it returns true.
	 */
	private boolean updateChatList() {
		chatList.clear();
		
		boolean showAll = true;
		if (app.getUser_2() == null || app.getUser_2().getUid() == null) {
			return showAll;
		}
		MsgManager msgManager = null;
		if (app.getMsgManager() == null) {
			msgManager = msgManag;
		} else {
			msgManager = app.getMsgManager();
		}

		ArrayList<DBMessage> items = msgManager.getChatMsgByPhone(
				app.getUser_2().getUid(), friendPhone, page * 30);

		if (items != null) {
			long total = app.getMsgManager().getToatalChatSize();
			
			if(total > (page * 30) && total > items.size()){
				showAll = false;
			}

			long firstTime = 0;
			// Items are walked from the last index back to the first; category 8 messages produce
			// no row.
			for (int i = items.size() - 1; i >= 0; i--) {

				HashMap<String, Object> map = new HashMap<String, Object>();

				DBMessage msg = items.get(i);
				long time = msg.getCreateTime();
				map.put("id", msg.getId());
				String str = app.getNickNameByPhone(msg.getSenderUid());

			
				String position = msg.getXy();

				if (msg.getCategory() != 8) {

					map.put("openbutton", false);
					
					// A stored body of "(null)" is shown as empty text.
					if (msg.getMsgbody().equals("(null)")) {
						map.put("content", "");
					} else {
						if (msg.getMsgbody().equals(8)) {
							map.put("content", R.string.recommendfriend);
						} else {

							map.put("content", msg.getMsgbody());
						}

					}
					// A sender nickname of "我" marks the user's own bubble; a position containing
					// "system" marks a system notice, whose position is then cleared so it gets no
					// map icon; everything else is a friend bubble.
					if (str != null && str.equals("我")) {

						map.put("type", "me");

					} else {
						if (position != null
								&& position.indexOf("system") != -1) {

							map.put("type", "system");

							int share = app
									.getFriendDataItem(msg.getSenderUid())
									.getShare();
							
						
							// A system notice whose position contains "open" gets the
							// open-position button and extra text, unless the sender's share value
							// is 1 or 3.
							if ((position.indexOf("open") != -1)) {
								 if(share != 1 && 
										share != 3){
									 
									 map.put("openbutton", true);
									 map.put("content", msg.getMsgbody()+",对TA也公开位置吧。");
								 }
								
							}
					
								position = null;

						} else {
							map.put("type", "friend");
						}
					}
					// The first row walked is always labelled with a time; a later row is labelled
					// only when it is more than five minutes after the last labelled row. With
					// messages at 10:00, 10:03 and 10:06, only 10:00 and 10:06 show a time.
					if (i == items.size() - 1) {
						firstTime = time;
						map.put("time", FuncUtils.getShortDescript(time));
					} else {
						if (time - firstTime > 1000 * 60 * 5) {
							firstTime = time;
							map.put("time", FuncUtils.getShortDescript(time));
						} else {

							map.put("time", false);
						}
					}
					String pic = msg.getImageUrl();
					map.put("url", pic);
					// Send status text appears only on the user's own messages.
					if (msg.getSenderUid().equalsIgnoreCase(
							app.getUser_2().getUid())) {

						map.put("status",
								FuncUtils.getReceiveStatus(msg
										.getSendStatus()));

					} else {
						map.put("status", "");
					}
					
					
					// A stored picture is shown from local storage. A missing one is fetched only
					// when its URL starts with "http" and is not already being fetched, and
					// GetPicTask refreshes the list once it is saved. Until then the row has no
					// "image" key.
					if (pic != null && !pic.equals("")) {
						if (FileUtil.isImageExit(pic, 1)) {

							Bitmap bitmap = FileUtil.getImageFromLocal(pic,
									1, true);
							map.put("image", bitmap);
							map.put("progress", false);
						} else {
							if (pic.startsWith("http") && loadingPics.add(pic)) {
								new GetPicTask().execute(pic);
							}
						}
						map.put("attach", true);
					} else if (position != null && !position.equals("")) {

						// Only positions whose first field is "1" get the 60dp map icon and keep
						// the position string for showImage; other positions leave the row without
						// image or attach keys.
						String[] positions = position.split(",");

						if (positions[0] == "1" || positions[0].equals("1")) {
							Bitmap bitmap = BitmapFactory.decodeStream(this
									.getResources().openRawResource(
											R.drawable.positionmsg));

							bitmap = Bitmap.createScaledBitmap(bitmap,
									FuncUtils.dip2px(this, 60),
									FuncUtils.dip2px(this, 60), true);

							map.put("image", bitmap);
							map.put("progress", false);
							map.put("attach", true);
							map.put("position", position);
						}
					} else {
						map.put("image", false);
						map.put("attach", false);
						map.put("progress", false);
					}

					chatList.add(map);
				}
			}

		}
		return showAll;

	}

	private void initView() {

		writingTip = (TextView) findViewById(R.id.tabdynamic_writing);
		vAddFriend = findViewById(R.id.tabdynamic_stranger);

		content = (MessageEditText) findViewById(R.id.dynamic_message);

		content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				if (biaoqing.getVisibility() != View.GONE) {
					biaoqing.setVisibility(View.GONE);
				}

			}
		});

		content.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

				// Typing reports writing at most once per MAX_REPORT_INTERVAL: keystrokes at 0 s,
				// 4 s and 11 s report at 0 s and 11 s. Text longer than MAX_CONTENT is cut back,
				// which fires this watcher again with the shorter text.
				if (!"".equals(s.toString())) {
					long now = System.currentTimeMillis();
					if (now - lastKeyDownTime > MAX_REPORT_INTERVAL) {

						lastKeyDownTime = System.currentTimeMillis();

						if (friendPhone != null && !"".equals(friendPhone)) {
							app.reportIamWriting(friendPhone);
						}
					}
					String cc = s.toString();
					if (cc.length() > MAX_CONTENT) {// 字数超出max的限制，截掉多出的字数
						s.delete(MAX_CONTENT, s.length());
					}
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

		biaoqing = (GridView) findViewById(R.id.biaoqing);

		biaoqing.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The grid position indexes faceCode in the same order initBiaoQing laid out
				// Emotion.faces.
				content.insertIcon(Emotion.faceCode[position]);
				content.requestFocus();
			}

		});

		initBiaoQing(biaoqing);

		dynamic = (ListView) findViewById(R.id.bubblinglistview);

		dynamic.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Remembered for the context menu; returning false lets the list go on to open the
				// menu registered in initMessageContent.
				selectedView = v;

				ime.hideSoftInputFromWindow(content.getWindowToken(), 0);
				biaoqing.setVisibility(View.GONE);
				return false;
			}
		});

		dynamic.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false keeps normal scrolling and clicks after the keyboard and
				// emoticons are hidden.
				ime.hideSoftInputFromWindow(content.getWindowToken(), 0);
				biaoqing.setVisibility(View.GONE);
				return false;
			}
		});

		btnHeader = new Button(this);
		btnHeader.setText(getString(R.string.showearlymessage));
		btnHeader.setOnClickListener(new View.OnClickListener() {

			public void onClick(View paramView) {
				// Loads one more page, then keeps the view near the rows that were on top: with 60
				// rows the count with the header is 61, newSize is 31 and the selection goes to
				// 30.
				page++;
				updateChatList();

				initMessageContent();
				int newSize = dynamic.getAdapter().getCount() - (page - 1) * 30;
				dynamic.setSelection(newSize - 1);
			}
		});
		// The header is added here, before initMessageContent sets the adapter.
		dynamic.addHeaderView(btnHeader);

	}

	public void biaoqingClick(View view) {
		switch (view.getId()) {
		case R.id.tools_biaoqing:
			if (biaoqing.getVisibility() != View.GONE) {
				biaoqing.setVisibility(View.GONE);
			} else {
				biaoqing.setVisibility(View.VISIBLE);
				ime.hideSoftInputFromWindow(content.getWindowToken(), 0);
			}
			break;
		// Pictures need mounted external storage; otherwise the SD-card dialog is shown. The
		// picture dialog is built once and reused.
		case R.id.tools_tupian:
			String status = Environment.getExternalStorageState();
			if (!status.equals(Environment.MEDIA_MOUNTED)) {
				SDdialog.show();
			} else {
				if (insertPicDialog == null) {
					createInsertPicDialog();
				}
				insertPicDialog.show();
			}
			break;
		case R.id.tools_weizhi:
			// The chosen position comes back to onActivityResult as GET_POSITION_FROM_MAP.
			Intent intent = app.getSelectActivity(this);
			startActivityForResult(intent, GET_POSITION_FROM_MAP);
			;
			break;
		}
	}

	private void createInsertPicDialog() {

		insertPicDialog = new AlertDialog.Builder(this).setTitle(
				getString(R.string.picture))
				.setAdapter(
						new ArrayAdapter<CharSequence>(getBaseContext(),
								android.R.layout.select_dialog_item,
								android.R.id.text1, getResources()
										.getStringArray(R.array.insertPic)),
						new android.content.DialogInterface.OnClickListener() {
							// Choice 0 is the camera, writing to tmpFile, and 1 the gallery; the
							// order must match R.array.insertPic. A failure to start the camera is
							// ignored.
							public void onClick(DialogInterface arg0, int p) {
								switch (p) {
								case 0:

									Intent intentCamera = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									intentCamera.putExtra("outputFormat",
											"JPEG");
									intentCamera.putExtra("scale", true);

									intentCamera.putExtra(
											MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(tmpFile));
									try {
										startActivityForResult(intentCamera,
												PHOTO_TAKED_WITH_DATA);
									} catch (Exception e) {
									}
									MobclickAgent
											.onEvent(getBaseContext(), "71");
									break;
								case 1:
									Intent intent = new Intent(
											Intent.ACTION_GET_CONTENT);
									intent.addCategory(Intent.CATEGORY_OPENABLE);
									intent.setType("image/*");

									startActivityForResult(intent,
											PHOTO_PICKED_WITH_DATA);
									MobclickAgent
											.onEvent(getBaseContext(), "70");
									break;

								}
							}

						}).create();

	}

	/**
	 * Builds the emoticon grid from the parallel arrays Emotion.faces and Emotion.tips, six per
	 * row; the item index is what the click listener maps into faceCode.
	 */
	private void initBiaoQing(GridView biaoqing) {

		List<HashMap<String, Object>> titleitems = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < Emotion.faces.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("image", Emotion.faces[i]);
			map.put("title", Emotion.tips[i]);
			titleitems.add(map);
		}
		biaoqing.setNumColumns(6);
		SimpleAdapter titleAdapter = new SimpleAdapter(getBaseContext(),
				titleitems, R.layout.biaoqingitem, new String[] { "image",
						"title" }, new int[] { R.id.image, R.id.title });
		biaoqing.setAdapter(titleAdapter);

	}

	/**
	 * UI changes requested from packet callbacks and worker threads go through this Handler, which
	 * runs on the looper of the thread that created the activity.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_WHAT_SEND_MESSAGE_UPDATE:

				haveNew = true;
				updateListUI();

				break;
			case MSG_WHAT_GET_MESSAGE_UPDATE:
				updateListUI();

				// Messages from this contact are reported read and marked received as soon as the
				// list shows them.
				app.reportMessageRead(friendPhone);
				app.getMsgManager().updateReceiveStatus(friendPhone);
				app.setNeedRefreshMailList(true);
				haveNew = true;
				break;

			case NO_REGISTER:
				stopProgressBar();

				Toast.makeText(getBaseContext(), R.string.noregisterm, Toast.LENGTH_LONG)
						.show();
				break;
			case ALREADY_FRIEND:
				stopProgressBar();
				vAddFriend.setVisibility(View.GONE);
				Toast.makeText(getBaseContext(), R.string.friendexist, Toast.LENGTH_LONG)
						.show();
				break;
			case INVITE_SUCCEED:
				stopProgressBar();
				vAddFriend.setVisibility(View.GONE);
				// After a successful invite, openDialog asks whether to open the position to the
				// contact; its OK button calls openTo.
				openDialog.show();

				break;

			case MSG_WHAT_HIDDEN_WRITING_TIP:
				writingTip.setVisibility(View.GONE);
				ivWriting.setVisibility(View.GONE);
				if (animat != null) {
					animat.stop();
				}
				break;
			case MSG_WHAT_FRIEND_WRITING:

				// ivWriting is first assigned in this case, so MSG_WHAT_HIDDEN_WRITING_TIP relies
				// on this case having run before it.
				ivWriting = (ImageView) findViewById(R.id.tabadynamic_writing_animation);
				writingTip = (TextView) findViewById(R.id.tabdynamic_writing);

				animat = (AnimationDrawable) ivWriting.getBackground();
				animat.start();

				ivWriting.setVisibility(View.VISIBLE);
				writingTip.setVisibility(View.VISIBLE);

				new PlayAnimationTask().execute();

				break;
			case MSG_WHAT_SET_WRITING_TIP_TEXT:

				String text = msg.getData().getString("text");
				writingTip.setText(text);

				break;
			case MSG_WHAT_OPEN_TO_SUCCESS:

				// The notice that the position was opened is fed to the client as an incoming
				// ReceiveMessagePacket instead of being added to chatList directly.
				DBMessage dbmsg = DBMessage.createMessage(friendPhone, "你对TA公开了位置",
						"system");

				ReceiveMessagePacket rPacket = new ReceiveMessagePacket(dbmsg);

				app.getClient().addIncomingPacket(rPacket);

			}

		}
	};

	/**
	 * Runs twelve 500 ms ticks, about six seconds, posting the tip text plus dots each time. Dots
	 * reset when i is a multiple of 5: i=0 shows none, i=1 to 4 show one to four, i=5 none again.
	 * It then restores the plain text and hides the tip; finally sends the hide message again,
	 * also after an interrupt.
	 */
	public class PlayAnimationTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			String seq = writingTip.getText().toString();
			char point = '.';
			String points = "";
			try {
				for (int i = 0; i < 12; i++) {
					Thread.sleep(500);
					points = points + point;
					if (i % 5 == 0) {
						points = "";
					}
					Message msg = getMsg(seq + points);
					handler.sendMessage(msg);
				}
				Message msg = getMsg(seq);
				handler.sendMessage(msg);
				handler.sendEmptyMessage(MSG_WHAT_HIDDEN_WRITING_TIP);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				handler.sendEmptyMessage(MSG_WHAT_HIDDEN_WRITING_TIP);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}

		private Message getMsg(String text) {
			Message msg = new Message();
			msg.what = MSG_WHAT_SET_WRITING_TIP_TEXT;
			Bundle bundle = new Bundle();
			bundle.putString("text", text);
			msg.setData(bundle);
			return msg;
		}
	}



	/**
	 * Only status 1 in the send reply redraws the list.
	 */
	private void onSendMsgTaskComplete(byte status) {

		if (status == 1) {

			handler.sendEmptyMessage(MSG_WHAT_SEND_MESSAGE_UPDATE);
		}
	}

	private void onGetMsg() {
		handler.sendEmptyMessage(MSG_WHAT_GET_MESSAGE_UPDATE);

	}

	/**
	 * Routes by command: 12 is a send reply, 30 a received message, 31 a writing notice, and 41
	 * and 42 force a redraw. Received messages and writing notices count only when they come from
	 * friendPhone. All UI work is posted to the handler.
	 */
	@Override
	public void beginUpdateUI(InPacket packet) {

		switch (packet.getCommand()) {
		case 12:

			SendIMReplyPacket sP = (SendIMReplyPacket) packet;

			onSendMsgTaskComplete(sP.getStatus());

			break;

		case 30:
			ReceiveMessagePacket rP = (ReceiveMessagePacket) packet;

			String friend = rP.getMessage().getSenderUid();
			if (friend != null && friend.equals(friendPhone)) {
				onGetMsg();
			}
			break;

		case 31:

			EventNotifyPacket gP = (EventNotifyPacket) packet;

			friend = gP.getFriendPhone();
			if (friend != null && friend.equals(friendPhone)) {
				handler.sendEmptyMessage(MSG_WHAT_FRIEND_WRITING);
			}
			break;

		case 41:
		case 42:
			
			handler.sendEmptyMessage(MSG_WHAT_SEND_MESSAGE_UPDATE);

			break;

		}

	}

	/**
	 * Rebuilds rows and keeps the current selection, clamped to the last item when the list
	 * shrank: a selection of 45 with 40 items becomes 39.
	 */
	private void updateListUI() {
		int sel = dynamic.getSelectedItemPosition();

		boolean showAll = updateChatList();
		
		if(!showAll){
			btnHeader.setVisibility(View.VISIBLE);
		}else{
			btnHeader.setVisibility(View.GONE);
		}
		
		adapter.notifyDataSetChanged();
		dynamic.setSelection(sel >= dynamic.getAdapter().getCount() ? dynamic
				.getAdapter().getCount() - 1 : sel);

	}

	/**
	 * Drains sendQueue while holding lock. Each message is saved through MsgManager for its row
	 * id, then text and location go through app.im_send and pictures without a position through
	 * UploadPictureTask. A negative row id ends the thread, and later messages are then not sent.
	 * An empty queue makes it wait, or, with dispose set, null the queue and return.
	 */
	class SendMessage extends Thread {

		public SendMessage() {
			super();
		}

		@Override
		public void run() {

			while (true) {

				DBMessage msg = null;

				synchronized (lock) {

					while (msg == null) {

						// A null queue counts as empty. The dispose branch below leaves the queue
						// in that state as it ends the loop.
						if (sendQueue != null && sendQueue.size() > 0) {

							msg = sendQueue.remove();

							if (msg == null) {
								continue;
							}

							try {
								// save msg to local db
								int rowid = app.getMsgManager()
										.saveMessage(msg);

								if (rowid >= 0) {
										
										msg.setId(rowid);
										if (msg.getImageUrl() == null) {

											app.im_send(friendPhone,
													rowid, msg.getMsgbody(),
													null, msg.getXy(),
													0);

										} else { // send picture

											// A picture message that also has a position goes
											// through im_send only when the position starts with
											// "1"; otherwise it is neither sent nor uploaded.
											if (msg.getXy() != null) {

												String[] positions = msg
														.getXy().split(",");
												// 1:x:y
												if (positions[0] == "1"
														|| positions[0]
																.equals("1")) {

													app.im_send(friendPhone,
															rowid, msg.getMsgbody(),
															null, msg.getXy(),
															0);

												}

											} else {
												new UploadPictureTask(
														new TaskFinishClass(msg, app),
														msg.getImageUrl(), app
																.getUser_2()
																.getUid())
														.start();
											}

										}

										// The redraw is posted for every saved message, before any
										// server reply arrives.
										handler.sendEmptyMessage(MSG_WHAT_SEND_MESSAGE_UPDATE);
									

								} else { // insert into db failed
									return;
								}

							} catch (Exception e) {
								// A failure with one message is logged and the loop goes on to the
								// next.
								e.printStackTrace();
							}

						} else {

							if (dispose) {
								// empty queue, notify dispose signal
								sendQueue = null;
								return;

							}

							try {
								// An interrupt only loops back to check the queue again.
								lock.wait();
							} catch (InterruptedException e) {
								continue;
							}

						}

					}
				}
			}
		}

	}

	/**
	 * Set by onDestroy under lock; tells SendMessage to return once sendQueue is empty.
	 */
	private boolean dispose = false;

	private class GetPicTask extends AsyncTask<String, Void, Void> {

		private String picUrl;
		private boolean saved = false;

		public GetPicTask() {

		}

		@Override
		protected Void doInBackground(String... params) {
			String sUrl = params[0];
			picUrl = sUrl;

			if (sUrl != null) {
				URL url = null;
				try {
					url = new URL(sUrl);
				} catch (MalformedURLException e) {
					return null;
				}

				// The picture is saved under the name FileUtil derives from the URL. Failures are
				// only logged, and onPostExecute refreshes the list only after a save.
				String name = FileUtil.getNormName(sUrl);

				if (url != null) {
					try {

						FileUtil.createFile(name, 1);

						URLConnection conn = url.openConnection();

						InputStream in = conn.getInputStream();

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						while (true) {
							int c = in.read();
							if (c == -1)
								break;
							baos.write(c);
						}

						byte[] b = baos.toByteArray();

						FileUtil.saveMailImage(ChatActivity.this, b, name);
						saved = true;

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			loadingPics.remove(picUrl);
			if (saved) {
				onGetPicTaskComplete();
			}
		}
	}

	/**
	 * Redraws so updateChatList reads the newly saved picture from local storage.
	 */
	private void onGetPicTaskComplete() {
		updateListUI();
	}



	/**
	 * Keeps one ProgressDialog: the first call creates and shows it, later calls reset its message
	 * and show it again. It is cancelable, and any exception is only logged.
	 */
	public void startProgressBar(String message) {

		try {
			stopProgressBar();
			if (mDlgProgress == null) {

				mDlgProgress = ProgressDialog.show(this, null, message);
				mDlgProgress.setCancelable(true);

			}
			mDlgProgress.setMessage(message);
			mDlgProgress.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void stopProgressBar() {

		if (mDlgProgress != null) {
			mDlgProgress.dismiss();

		}
	}

	/**
	 * Runs on the Timer's thread, so it posts to the UI thread to dismiss the progress dialog and
	 * show the timeout toast.
	 */
	class TimeoutTask extends TimerTask {

		@Override
		public void run() {

			try {

				runOnUiThread(new Runnable() {
					public void run() {
						stopProgressBar();
						Toast.makeText(getBaseContext(), "操作超时，请稍后再试.", Toast.LENGTH_SHORT).show();
					}
				});

			} catch (Exception e) {

			}

		}
	}

	private void onOpenToTaskComplete(byte status) {
		switch (status) {
		case 1:

			handler.sendEmptyMessage(MSG_WHAT_OPEN_TO_SUCCESS);

			break;

		}
	}

	/**
	 * Sends the open request and starts a 90-second timeout, cancelling any earlier timer so only
	 * one is pending.
	 */
	private void openTo() {

		startProgressBar("正在处理");

		app.requestOpen((byte) 9, friendPhone);

		if (timeroutTimer != null) {
			try {
				timeroutTimer.cancel();
			} catch (Exception e) {

			}
		}
		timeroutTimer = new Timer();
		timeroutTimer.schedule(new TimeoutTask(), 90000);

	}

	/**
	 * Builds the SD-card warning and the invite-succeeded dialog once; openDialog's OK button
	 * calls openTo.
	 */
	private void createDialog() {

		SDdialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialogtitle).setMessage("请检查你SD卡")
				.setNegativeButton(getString(R.string.ok), null).create();

		openDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.invitesucceed)
				.setMessage(R.string.dialogmassage_opento)
				.setNegativeButton(getString(R.string.cancel), null)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {

								openTo();

							}
						}).create();

	}

	/**
	 * Error packets are ignored. Command 9 is the open reply; command 19 is the add-friend reply,
	 * where statuses 13 and 23 post ALREADY_FRIEND, 12 and 22 post NO_REGISTER, and any other
	 * status posts INVITE_SUCCEED.
	 */
	@Override
	public void packetArrived(InPacket packet) {
		if (!(packet instanceof ErrorPacket)) {
			
		
		switch (packet.getCommand()) {
		

		
		case 9:

			OpenReplyPacket p = (OpenReplyPacket) packet;

			onOpenToTaskComplete(p.getStatus());

			// The progress dialog is dismissed for every open reply, whether or not it succeeded.
			stopProgressBar();
			break;
			
		case 19:

			GetAddFriendReplyPacket lPacket = (GetAddFriendReplyPacket) packet;

			
			switch (lPacket.getStatus()) {
			case 13:

				handler.sendEmptyMessage(ALREADY_FRIEND);

				break;
			case 12:

				handler.sendEmptyMessage(NO_REGISTER);

				break;
			case 22:

				handler.sendEmptyMessage(NO_REGISTER);

				break;

			case 23:

				handler.sendEmptyMessage(ALREADY_FRIEND);

				break;
			default:
				handler.sendEmptyMessage(INVITE_SUCCEED);

				break;
			}

		
			break;

		}
	}
	}

	
}

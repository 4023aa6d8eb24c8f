/*
 * Runs a group chat screen. It loads the group's stored messages in pages of 30 into a list of row
 * maps that MultiMessageAdapter binds to the bubble list. Text, emoticons, photos and map
 * positions are turned into DBMessage objects and put on a queue. A background SendMessage thread
 * takes them off the queue, saves each one and hands it to the application to send or upload.
 * Reply and incoming-message packets reach beginUpdateUI and are passed to the UI handler, which
 * rebuilds the list. A long-pressed bubble can be resent, forwarded to chosen receivers (tracked
 * in rowId with a progress dialog), shared, copied or deleted.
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
import com.valdalia.client.beans.DBMessage;
import com.valdalia.client.beans.Emotion;
import com.valdalia.client.beans.Group;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.db.DBModel;
import com.valdalia.client.events.IUpdateUIListener;
import com.valdalia.client.net.TaskFinishClass;
import com.valdalia.client.net.UploadPictureTask;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.in.ReceiveGroupMessagePacket;
import com.valdalia.client.packets.in.SendGroupIMReplyPacket;
import com.valdalia.client.packets.in.SendIMReplyPacket;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.MsgManager;
import com.valdalia.client.widget.MessageEditText;
import com.valdalia.client.widget.MultiMessageAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiChatActivity extends Activity implements IUpdateUIListener
{
	private static final String TAG = "MultiChatActivity";
	private static final int PHOTO_PICKED_WITH_DATA = 1;
	private static final int PHOTO_TAKED_WITH_DATA = 2;
	private static final int PHOTO_EDITED_WITH_DATA = 3;
	private static final int GET_POSITION_FROM_MAP = 4;
	private static final int REQUEST_ADD_ONE_FRIEND = 5;
	private static final int INSERT_CONTACTS = 300;
	private static final int MAX_REPORT_INTERVAL = 10 * 1000;

	// 消息相关
	private static final int MSG_WHAT_SEND_MESSAGE_UPDATE = 1;
	private static final int MSG_WHAT_GET_MESSAGE_UPDATE = 2;
	/**
	 * Longest message text in characters; longer input is cut in the text watcher and again in
	 * sendMSG.
	 */
	private static final int MAX_CONTENT = 2000;

	// 画面显示的头像大小
	private static final int TALK_ASIDE_SIZE = 128;
	private ValdaliaApp app;

	private MultiMessageAdapter adapter;
	private ListView dynamic;

	private InputMethodManager ime;
	MessageEditText content;

	private AlertDialog dialog;

	private AlertDialog insertPicDialog;
	private String friendPhone;
	/**
	 * Messages waiting for the SendMessage thread; every read and write happens while holding the
	 * object monitor, and it is created in onCreate before anything can be enqueued.
	 */
	private Queue<DBMessage> sendQueue;
	private Button btnHeader;
	GridView biaoqing;
	String photoPath; // 图片名
	private AlertDialog SDdialog;

	private File tmpFile;
	private byte[] photoBytes;
	AnimationDrawable animat; // animation
	View layout; // view
	TextView writingTip; // TextView
	ImageView imageview; // ImageView
	TextView tvWho;
	private View selectedView;
	private boolean photoAdded = false;
	/**
	 * Group looked up from the "groupid" extra; it stays null when the extra is missing or
	 * unknown, and updateChatList then returns false without loading any rows.
	 */
	private Group group;

	private int groupId;
	/**
	 * Set whenever a message is sent, received or deleted; the code shown only writes it.
	 */
	private boolean haveNew;
	/**
	 * Body, image address and position of the bubble chosen for forwarding, kept between the
	 * receiver picker and its result in onActivityResult or gotoChat.
	 */
	private String transmitBody, transmitUrl, transmitPosition;

	/**
	 * Created on the main thread, so it runs list rebuilds there even when the SendMessage thread
	 * or the packet listener posts the message.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_WHAT_SEND_MESSAGE_UPDATE:

				haveNew = true;
				updateListUI();
				break;
			case MSG_WHAT_GET_MESSAGE_UPDATE:

				updateListUI();
				// An incoming group message also updates the group's receive status and flags the
				// mail list for refresh, which a send update does not do.
				app.getMsgManager().updateGroupReceiveStatus(groupId);
				app.setNeedRefreshMailList(true);
				haveNew = true;
				break;
			}
		}
	};

	private long lastKeyDownTime;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 不显示标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout has to be set before initView looks up its views.
		setContentView(R.layout.multichat);
		app = ((ValdaliaApp) this.getApplication());
		ime = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		this.sendQueue = new LinkedList<DBMessage>();
		msgManag = app.getMsgManager();
		// Views, then the extras, then the history. parseExtraData may already enqueue a forwarded
		// message, and initMessageContent needs the group that parseExtraData sets.
		initView();
		createDialog();
		parseExtraData();
		initMessageContent();
		// From here on, reply and incoming packets reach beginUpdateUI.
		app.registerUIUpdateListener(this);
		sendMessage = new SendMessage();
		// The thread starts after parseExtraData may have queued a message; that message waits in
		// sendQueue until run takes it.
		sendMessage.start();
		tmpFile = FileUtil.getTmpFile();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Cleared again when the HOME key moves the task to the back in onKeyDown.
		app.frontRunning = true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		this.app.currentChatPhone = null;
		app.removeUpdateUIListener(this);

		if (null != sendMessage)
		{
			// The sender thread returns only once the queue is empty and dispose is set, so
			// messages still queued are saved and sent before it stops; notifyAll wakes it if it
			// is waiting.
			synchronized (object)
			{
				dispose = true;
				try
				{
					object.notifyAll();
				} catch (Exception e)
				{

				}
			}
		} else
		{
			// Only reached when no sender thread exists, so nobody else touches the queue.
			sendQueue.clear();
			sendQueue = null;
		}

		if (null != timer)
		{
			timer.cancel();
		}
	}

	/**
	 * Downloads one web image into local storage, then rebuilds the chat list so updateChatList
	 * finds the saved file on its next pass.
	 */
	private class GetPicTask extends AsyncTask<String, Void, Void>
	{
		public GetPicTask()
		{

		}

		protected Void doInBackground(String... Params)
		{
			String sUrl = Params[0];
			// A null or malformed address returns early, but onPostExecute still runs and rebuilds
			// the list.
			if (null != sUrl)
			{
				URL url;

				try
				{
					url = new URL(sUrl);
				} catch (MalformedURLException e)
				{
					return null;
				}

				// The file is saved under the name FileUtil derives from the address, the same
				// name FileUtil.isImageExit checks with the address in updateChatList.
				String name = FileUtil.getNormName(sUrl);
				try
				{

					FileUtil.createFile(name, 1);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					InputStream in = conn.getInputStream();

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int c;
					// Reads one byte at a time into memory and writes the file only when the
					// stream ends; any exception leaves nothing saved.
					while (true)
					{
						c = in.read();
						if (-1 == c)
						{
							byte[] b = baos.toByteArray();
							FileUtil.saveMailImage(MultiChatActivity.this, b, name);
							break;
						}

						baos.write(c);
					}

				} catch (Exception e)
				{
					e.printStackTrace();
				}

			}

			return null;
		}

		protected void onPostExecute(Void n)
		{

			// Runs on the main thread, so the list can be rebuilt directly; the address stays in
			// requestedPics, so it is not requested again.
			onGetPicTaskComplete();

		}
	}

	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void onSendMsgTaskComplete(byte status)
	{
		// A reply with any status other than 1 causes no list refresh.
		if (status == 1)
		{
			handler.sendEmptyMessage(MSG_WHAT_SEND_MESSAGE_UPDATE);
		}
	}

	private void onGetMsg()
	{
		handler.sendEmptyMessage(MSG_WHAT_GET_MESSAGE_UPDATE);
	}

	@Override
	public void beginUpdateUI(InPacket e)
	{

		// The command value picks the packet class to cast to. A plain IM reply belongs to a
		// forward, a group reply to a message sent from this screen, and a received group message
		// refreshes the list only when its uuid equals this groupId.
		switch (e.getCommand())
		{
		case 12:
			SendIMReplyPacket _packet = (SendIMReplyPacket) e;
			updateProgressDlg(_packet.getRowId());
			break;

		case 28:
			SendGroupIMReplyPacket packet = (SendGroupIMReplyPacket) e;
			onSendMsgTaskComplete(packet.getStatus());
			break;
		case 72:
			ReceiveGroupMessagePacket pgp = (ReceiveGroupMessagePacket) e;
			int id = (int) pgp.getMessage().getUuid();
			if (id == groupId)
			{
				onGetMsg();
			}
			break;
		}
	}

	/**
	 * Marks the forward with this row id as answered, then counts all answered forwards. The
	 * dialog closes and the map is emptied once that count reaches the dialog's maximum. Replies
	 * to anything but a forward are ignored.
	 */
	private synchronized void updateProgressDlg(int id)
	{
		if (rowId == null || rowId.get(id) == null)
		{
			return;
		} else
		{
			rowId.put((Integer) id, true);
		}
		int _index = 0;
		Iterator iter = rowId.values().iterator();
		while (iter.hasNext())
		{
			// A Boolean value's toString gives "true" for answered entries, so this counts
			// forwards that have their reply.
			if (iter.next().toString().equals("true"))
			{
				_index++;
			}
		}
		// The bar moves by one per matching reply, while closing depends on the recount above, so
		// a repeated reply for the same row moves the bar without changing the count.
		progressDialog.incrementProgressBy(1);
		if (_index == progressDialog.getMax())
		{
			rowId.clear();
			progressDialog.dismiss();
		}
	}

	private void parseExtraData()
	{
		Intent intent = getIntent();

		// Without a group id the method stops here: the title, the current chat and group stay
		// unset.
		groupId = intent.getIntExtra("groupid", -1);
		if (groupId == -1)
			return;
		// Records this group as the chat currently shown; onDestroy clears it.
		app.currentChatPhone = String.valueOf(groupId);

		haveNew = intent.getBooleanExtra("haveNew", false);
		group = app.getGroup(groupId);
		if (group != null)
		{
			String name = this.getString(R.string.multichattitle);
			// The title shows the group's member count plus one, e.g. a group whose getNumber is 4
			// shows "(5人)".
			String localName = name + "(" + (group.getNumber() + 1) + "人)";

			tvWho = (TextView) this.findViewById(R.id.tabdynamic_who);
			tvWho.setText(localName);
			// A forwarded item is sent at once when it has an image address or a position; plain
			// text is only placed in the input box for the user to send. Both the url and position
			// extras must be present, since equals is called on them.
			if (intent.getBooleanExtra("isTransmit", dispose))
			{
				String url = intent.getStringExtra("transmitUrl");
				String body = intent.getStringExtra("transmitBody");
				String postition = intent.getStringExtra("transmitPosition");
				if (!url.equals(""))
					this.sendMessage("", false, "", url);
				else if (!postition.equals(""))
					this.sendMessage(body, false, postition, null);
				else
				{
					EditText messageET = (EditText) findViewById(R.id.dynamic_message);
					messageET.setText(body);
				}
			}
		}
	}

	public void showMember(View v)
	{
		Intent intent = new Intent(this, MembersActivity.class);
		intent.putExtra("groupId", groupId);
		startActivity(intent);
	}

	/**
	 * Builds one group message and queues it for the SendMessage thread; it returns true when a
	 * real message was queued. A group with no members instead gets a local notice whose sender
	 * uid is the group id, which updateChatList shows as a system row, and the method returns
	 * false.
	 */
	private boolean sendMessage(String texts, boolean photoAdds, String positions, String imageUrl)
	{
		if (group.getNumber() <= 0)
		{
			DBMessage message = new DBMessage();
			message.setUuid(groupId);
			message.setCreateTime(System.currentTimeMillis());
			message.setCategory(3);
			message.setMsgbody(this.getString(R.string.novalidmember));
			message.setSenderUid(String.valueOf(groupId));
			message.setReceiverUid(app.getMasterUid());
			message.setSendStatus(1);
			enqueueMessage(message);
			return false;
		}

		DBMessage message = new DBMessage();
		message.setUuid(groupId);
		message.setCreateTime(System.currentTimeMillis());
		message.setCategory(3);

		message.setMsgbody(texts);

		message.setReceiverUid(String.valueOf(groupId));
		message.setSenderUid(app.getUser_2().getUid());
		// A send status of -1 marks the message as not yet sent; the context menu uses the
		// matching status text to offer resend.
		message.setSendStatus(-1);
		// An empty positions string splits to one empty element, so only strings starting with
		// "1," such as "1,116397000,39916000" from the map picker become a location.
		String[] position = positions.split(",");
		if (imageUrl != null)
			message.setImageUrl(imageUrl);
		if (position[0].equals("1"))
			message.setXy(positions);
		else if (photoAdds)
		{
			// A photo is stored under a time-based name with ".jpg", and the message's image url
			// is that local name; the upload is started later by the sender thread. photoBytes is
			// cleared so the same picture cannot be attached twice.
			String imgName = new StringBuilder(String.valueOf(FuncUtils.getTime())).append(".jpg").toString();
			if (photoBytes != null)
			{
				FileUtil.saveMailImage(this, photoBytes, imgName);
				message.setImageUrl(imgName == null ? "" : imgName);
				photoBytes = null;
			}
		}

		enqueueMessage(message);
		haveNew = true;
		return true;
	}

	private void enqueueMessage(DBMessage msg)
	{
		// Adding and notifying under the shared monitor wakes a sender thread that is waiting on
		// an empty queue. The call blocks while that thread is saving and sending, because it
		// holds the same monitor.
		synchronized (object)
		{
			sendQueue.add(msg);
			object.notifyAll();
		}
	}

	private void createDialog()
	{
		SDdialog = new AlertDialog.Builder(this).setTitle(R.string.dialogtitle).setMessage("请检查你SD卡").setNegativeButton(
				getString(R.string.ok), null).create();
	}

	private void initView()
	{
		this.content = (MessageEditText) findViewById(R.id.dynamic_message);
		this.content.setOnClickListener(new View.OnClickListener()
		{

			// Tapping the input box hides the emoticon grid so it does not sit under the soft
			// keyboard.
			@Override
			public void onClick(View paramView)
			{
				if (biaoqing.getVisibility() != View.GONE)
				{
					biaoqing.setVisibility(View.GONE);
				}
			}
		});

		this.content.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s)
			{

				if (!"".equals(s.toString()))
				{

					long now = System.currentTimeMillis();
					// At most one writing report per 10 seconds: typing at 0 s and 12 s reports
					// twice, while typing at 0 s and 8 s reports once.
					if (now - lastKeyDownTime > MAX_REPORT_INTERVAL)
					{
						lastKeyDownTime = System.currentTimeMillis();

						if (friendPhone != null && !"".equals(friendPhone))
						{
							app.reportIamWriting(friendPhone);
						}

					}

					String cc = s.toString();
					if (cc.length() > MAX_CONTENT)
					{

						// Cutting the text starts this callback again; the second pass finds at
						// most 2000 characters and stops.
						s.delete(MAX_CONTENT, s.length());

					}

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

		});
		this.biaoqing = (GridView) findViewById(R.id.biaoqing);
		this.biaoqing.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Grid positions line up with Emotion.faceCode because initBiaoQing fills the grid
				// from Emotion.faces in the same index order.
				MultiChatActivity.this.content.insertIcon(Emotion.faceCode[position]);
				MultiChatActivity.this.content.requestFocus();
			}
		});
		initBiaoQing(this.biaoqing);
		dynamic = (ListView) findViewById(R.id.bubblinglistview);
		dynamic.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
			{
				selectedView = v;
				ime.hideSoftInputFromWindow(content.getWindowToken(), 0);
				biaoqing.setVisibility(View.GONE);
				// Returning false lets the long press go on to open the context menu, which reads
				// selectedView.
				return false;
			}
		});
		dynamic.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				ime.hideSoftInputFromWindow(content.getWindowToken(), 0);
				biaoqing.setVisibility(View.GONE);
				return false;
			}
		});
		// Header button for loading older messages; initMessageContent and updateListUI show it
		// only while more history exists than is loaded.
		btnHeader = new Button(this);
		btnHeader.setText(getString(R.string.showearlymessage));
		btnHeader.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View paramView)
			{
				page += 1;
				updateChatList();
				initMessageContent();
				// Header and older rows come before the newest rows, so subtracting the newly
				// added page keeps the view near the rows that were on top before. For example,
				// with page 2 and an adapter count of 46, the list is placed at row 15.
				int newSize = MultiChatActivity.this.dynamic.getAdapter().getCount() - (page - 1) * 30;
				MultiChatActivity.this.dynamic.setSelection(newSize - 1);
			}
		});

		btnHeader.setVisibility(View.GONE);
		dynamic.addHeaderView(btnHeader);
	}

	public void sendMSG(View view)
	{
		try
		{
			String text = this.content.getText().toString();
			// Empty text sends nothing and leaves the box as it is.
			if (!text.equals(""))
			{
				int len = text.length();
				if (len > MAX_CONTENT)
				{
					text = text.substring(0, MAX_CONTENT);
					Toast.makeText(this, R.string.overlength, Toast.LENGTH_LONG).show();
				}

				if (sendMessage(text, false, "", null))
				{
					// The no-network toast only appears when a real message was queued; the
					// group-has-no-member notice does not show it.
					if (!app.isNetWorkAvailable())
					{
						showNoNetwork();
					}
				}
				this.content.setText("");

				MobclickAgent.onEvent(this.getBaseContext(), "72");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	private void showNoNetwork()
	{
		Toast.makeText(getBaseContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
	}

	private void initMessageContent()
	{

		// updateChatList returns true when every stored message is loaded, so the header button
		// shows only when there are older pages.
		boolean showAll = updateChatList();
		if (!showAll)
		{
			this.btnHeader.setVisibility(View.VISIBLE);
		} else
		{
			this.btnHeader.setVisibility(View.GONE);
		}

		// Each key names a row-map entry from updateChatList and is bound to the view id at the
		// same index; "type" is also put in each row, but it is not in this list.
		this.adapter = new MultiMessageAdapter(this, chatList, new String[]
		{ "id", "content", "image", "time", "status", "url","attach","progress","position", "icon", "name" }, new int[]
		{ R.id.bubbling_id, R.id.bubbling_content, R.id.bubbling_image, R.id.bubbling_time, R.id.bubbling_status,
				R.id.bubbling_url,R.id.bubbling_imageout,R.id.bubbling_progress, R.id.bubbling_position, R.id.bubbling_icon, R.id.bubbling_name });
		this.dynamic.setAdapter(this.adapter);
		this.dynamic.setOnCreateContextMenuListener(this);
		// Starts at the last row, where the most recent entries sit.
		this.dynamic.setSelection(this.dynamic.getAdapter().getCount() - 1);

	}

	public void goLastPage(View v)
	{
		finish();
	}

	private void initBiaoQing(GridView gv)
	{
		List<HashMap<String, Object>> titleitems = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < Emotion.faces.length; i++)
		{

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("image", Emotion.faces[i]);
			map.put("title", Emotion.tips[i]);

			titleitems.add(map);
		}
		Context mContext = this.getBaseContext();
		// Six columns; the rows follow from the number of Emotion.faces.
		gv.setNumColumns(6);
		SimpleAdapter titleAdapter = new SimpleAdapter(mContext, titleitems, R.layout.biaoqingitem, new String[]
		{ "image", "title" }, new int[]
		{ R.id.image, R.id.title });
		gv.setAdapter(titleAdapter);
	}

	/**
	 * Rebuilds chatList in place from up to page * 30 stored group messages and returns whether
	 * all of them are loaded. Returns false when group is null, and true without rows when the
	 * message manager has nothing.
	 */
	private boolean updateChatList()
	{
		boolean retVal = true;

		if (group == null)
			return false;
		this.chatList.clear();
		if ((app.getUser_2() != null) && (app.getMasterUid() != null))
		{

			// Falls back to the manager captured in onCreate if the application no longer returns
			// one.
			MsgManager msgManager = app.getMsgManager() == null ? msgManag : app.getMsgManager();
			ArrayList<DBMessage> items = msgManager.getChatMsgByGroup(this.app.getUser_2().getUid(), groupId, page * 30);
			if (items == null)
			{
				return true;
			}

			long total = app.getMsgManager().getToatalChatSize();
			// Example for page 1 with a total of 45: 45 > 30 and the 30 loaded items are fewer
			// than 45, so retVal is false and older messages stay available.
			if ((total <= page * 30) || (total <= items.size()))
			{
				retVal = true;
			} else
			{
				retVal = false;
			}

			long firstTime = 0;

			// Rows are added from the last item to the first, so chatList holds them in reverse of
			// the order getChatMsgByGroup returns them.
			for (int i = items.size() - 1; i >= 0; i--)
			{
				HashMap<String, Object> map = new HashMap<String, Object>();
				DBMessage msg = items.get(i);

				long time = msg.getCreateTime();

				map.put("id", msg.getId());

				Bitmap bt = null;
				String icon = null;
				// A sender uid equal to the group id marks a local notice, a receiver uid equal to
				// the group id marks this user's own message, and anything else is a message from
				// a member.
				if (msg.getSenderUid().equals(String.valueOf(groupId)))
				{
					map.put("name", "system");
					map.put("type", "system");
				} else if (msg.getReceiverUid().equals(String.valueOf(groupId)))
				{
					map.put("type", "local");
					map.put("name", app.getNickNameByPhone(msg.getSenderUid()));
					icon = app.getUser_2().getIcon();
					bt = FileUtil.getImageFromLocal(icon, 2, true);

				} else
				{
					map.put("type", "remote");
					FriendDataItem temp = group.getMember(msg.getSenderUid());
					String _name;
					// A member message names its sender from the memo JSON when there is one. If
					// the JSON cannot be parsed, or there is no memo and the sender is not a group
					// member, the row is left out.
					if (msg.getMemo() != null && !msg.getMemo().equals(""))
					{

						try
						{
							JSONObject object = new JSONObject(msg.getMemo());
							_name = object.getString("nickname");

							icon = object.optString("icon", null);

						} catch (JSONException e)
						{
							e.printStackTrace();
							continue;
						}

					} else if (temp != null)
					{
						_name = group.getMember(msg.getSenderUid()).getDisplayName(this.getString(R.string.stranger));
						icon = group.getMember(msg.getSenderUid()).getIcon();

					} else
					{
						continue;
					}
					map.put("name", _name);
					bt = FileUtil.getImageFromLocal(icon, 2, true);
				}
				// 头像不是128大小时进行缩放
				if (null != bt)
				{
					int heigth = bt.getHeight();
					int width = bt.getWidth();
					if (heigth != TALK_ASIDE_SIZE || width != TALK_ASIDE_SIZE)
					{
						bt = Bitmap.createScaledBitmap(bt, TALK_ASIDE_SIZE, TALK_ASIDE_SIZE, true);
					}
					map.put("icon", bt);
				} else
				{
					// With no local avatar, a missing icon name gets the default picture, and a
					// web address gets a loading picture while the group refreshes its member
					// icons. Any other icon name gets no "icon" entry.
					if (icon == null)
					{
						// 如果是默认图片
						bt = ((BitmapDrawable) this.getResources().getDrawable(R.drawable.vakeer)).getBitmap();
						int heigth = bt.getHeight();
						int width = bt.getWidth();
						if (heigth != TALK_ASIDE_SIZE || width != TALK_ASIDE_SIZE)
						{
							bt = Bitmap.createScaledBitmap(bt, TALK_ASIDE_SIZE, TALK_ASIDE_SIZE, true);
						}
					} else if (icon.toUpperCase().startsWith("HTTP"))
					{
						// 如果是网络图片
						bt = ((BitmapDrawable) this.getResources().getDrawable(R.drawable.loading_bg)).getBitmap();
						int heigth = bt.getHeight();
						int width = bt.getWidth();
						if (heigth != TALK_ASIDE_SIZE || width != TALK_ASIDE_SIZE)
						{
							bt = Bitmap.createScaledBitmap(bt, TALK_ASIDE_SIZE, TALK_ASIDE_SIZE, true);
						}
						group.refreshGroupMemberIcon(((BitmapDrawable) (app.getResources().getDrawable(
								R.drawable.face_groupnew))).getBitmap());
					}

					map.put("icon", bt);

				}
				// The first row added always has a time label. Later rows get one only when more
				// than five minutes have passed since the last labelled row: after a label at
				// 10:00, a row at 10:03 gets false and a row at 10:06 gets a label and becomes the
				// new reference.
				if (i == (items.size() - 1))
				{
					firstTime = time;
					map.put("time", FuncUtils.getShortDescript(time));
				} else
				{
					if ((time - firstTime) > 5 * 60 * 1000)
					{
						firstTime = time;
						map.put("time", FuncUtils.getShortDescript(time));
					}else{
						map.put("time", false);
					}
				}
				// A stored body of "(null)" is shown as empty text.
				if (msg.getMsgbody().equals("(null)"))
				{
					map.put("content", "");

				} else
				{
					map.put("content", msg.getMsgbody());

				}
				map.put("url", msg.getImageUrl());
				// Only this user's own messages show a delivery status.
				if (msg.getSenderUid().equalsIgnoreCase(this.app.getMasterUid()))
				{
					map.put("status", FuncUtils.getReceiveStatus(msg.getSendStatus()));
				} else
				{

					map.put("status", "");
				}
				String url = msg.getImageUrl();
				if (url != null && !"".equals(url))
				{
					// An image already on disk is shown directly. A web address with no local copy
					// starts one GetPicTask per address, whose completion rebuilds the list so the
					// downloaded file is found on the next pass.
					if (FileUtil.isImageExit(url, 1))
					{
						Bitmap bitmap = FileUtil.getImageFromLocal(url, 1, true);
						map.put("image", bitmap);
						map.put("progress", false);
					} else if (url.startsWith("http") && requestedPics.add(url))
					{
						new GetPicTask().execute(url);
					}
					map.put("attach", true);
				} else if (msg.getXy() != null)
				{
					// Only positions beginning with "1" show the location picture; any other value
					// leaves the image, attach and progress entries unset.
					String[] positions = msg.getXy().split(",");
					if ((positions[0]) == "1" || positions[0].equals("1"))
					{
						Bitmap bitmap = BitmapFactory.decodeStream(this.getResources().openRawResource(R.drawable.positionmsg));
						bitmap = Bitmap.createScaledBitmap(bitmap, FuncUtils.dip2px(this, 60), FuncUtils.dip2px(this, 60), true);
						map.put("image", bitmap);
						map.put("progress", false);
						map.put("attach", true);
						map.put("position", msg.getXy());
					}
				}else{
					map.put("image", false);
					map.put("attach", false);
					map.put("progress", false);
				}
				this.chatList.add(map);
			}

		}
		return retVal;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// BACK first closes the emoticon grid and consumes the key; with the grid hidden it
			// marks the chat read through backLastActivity and then lets the default handling run.
			if (biaoqing.getVisibility() != View.GONE)
			{
				biaoqing.setVisibility(View.GONE);
				return flag;
			} else
			{
				backLastActivity();
			}

		}
		if (keyCode == KeyEvent.KEYCODE_HOME)
		{
			app.frontRunning = false;
			flag = moveTaskToBack(true);
		} else
		{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	public void biaoqingClick(View view)
	{
		switch (view.getId())
		{
		case R.id.tools_biaoqing:
			if (biaoqing.getVisibility() != View.GONE)
			{
				biaoqing.setVisibility(View.GONE);
			} else
			{
				biaoqing.setVisibility(View.VISIBLE);
				ime.hideSoftInputFromWindow(content.getWindowToken(), 0);

			}
			break;
		case R.id.tools_tupian:
			// Pictures need mounted external storage; without it only the SD-card dialog is shown.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				SDdialog.show();
				return;
			}
			// The picture source dialog is built on first use and reused.
			if (insertPicDialog == null)
			{
				createInsertPicDialog();
			}
			insertPicDialog.show();
			break;
		case R.id.tools_weizhi:
			Intent intent = app.getSelectActivity(this);
			this.startActivityForResult(intent, GET_POSITION_FROM_MAP);
			break;
		}
	}

	private void createInsertPicDialog()
	{
		insertPicDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.picture)).setAdapter(new ArrayAdapter<String>(

		getBaseContext(), android.R.layout.select_dialog_item, android.R.id.text1, this.getResources().getStringArray(R.array.insertPic)), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int position)
			{
				switch (position)
				{
				case 0:
					// The camera writes its picture to tmpFile, and the PHOTO_TAKED_WITH_DATA
					// result reads it back from there; a failure to start the camera is ignored.
					Intent intentCamera = new Intent("android.media.action.IMAGE_CAPTURE");
					intentCamera.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
					intentCamera.putExtra("scale", true);
					intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
					try
					{
						MultiChatActivity.this.startActivityForResult(intentCamera, MultiChatActivity.PHOTO_TAKED_WITH_DATA);
					} catch (Exception e)
					{
					}

					MobclickAgent.onEvent(MultiChatActivity.this.getBaseContext(), "71");
					break;
				case 1:
					Intent intent = new Intent("android.intent.action.GET_CONTENT");
					intent.addCategory("android.intent.category.OPENABLE");
					intent.setType("image/*");
					MultiChatActivity.this.startActivityForResult(intent, MultiChatActivity.PHOTO_PICKED_WITH_DATA);
					MobclickAgent.onEvent(MultiChatActivity.this.getBaseContext(), "70");
				}
			}
		}).create();
	}

	/**
	 * Opens the one-to-one chat with the stored forward fields and finishes this screen; the
	 * friendPhone extra is added only for a non-empty phone.
	 */
	public void gotoChat(String phone)
	{
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("isStranger", true);
		intent.putExtra("isTransmit", true);
		intent.putExtra("transmitBody", transmitBody);
		intent.putExtra("transmitUrl", transmitUrl);
		intent.putExtra("transmitPosition", transmitPosition);
		if (phone != null && !"".equals(phone))
		{
			intent.putExtra("friendPhone", phone);
		}
		this.startActivity(intent);
		this.finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled; a cancelled picker, camera or map result does
		// nothing.
		switch (resultCode)
		{
		case RESULT_OK:
			switch (requestCode)
			{

			case PHOTO_PICKED_WITH_DATA:
				try
				{
					Uri uri = data.getData();
					InputStream is = this.getContentResolver().openInputStream(uri);
					Bitmap photo = BitmapFactory.decodeStream(is);
					Display display = getWindowManager().getDefaultDisplay();

					// Both divisions are integer divisions, so scaling starts at twice the screen
					// size. A 1500x2000 photo on a 720x1280 display gives 2 and 1, scale 2 and a
					// 750x1000 result, while a 1000-wide photo on the same display is left as it
					// is.
					double delW = photo.getWidth() / display.getWidth();
					double delH = photo.getHeight() / display.getHeight();
					double scale = 0;
					if (delH > 1 || delW > 1)
					{
						scale = Math.max(delW, delH);
					}

					if (0 != scale)
					{
						photo = Bitmap.createScaledBitmap(photo, (int) (photo.getWidth() / scale), (int) (photo.getHeight() / scale), true);
					}

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// JPEG at quality 60; sendMessage consumes photoBytes and clears it.
					photo.compress(Bitmap.CompressFormat.JPEG, 60, baos);
					photoBytes = baos.toByteArray();
					baos.close();
					photoAdded = true;
					int length = photoBytes.length;

					sendMessage("", photoAdded, "", null);
					photoAdded = false;
					if (!app.isNetWorkAvailable())
					{
						showNoNetwork();
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				break;
			case PHOTO_TAKED_WITH_DATA:
				try
				{
					Bitmap photo = BitmapFactory.decodeStream(this.getContentResolver().openInputStream(Uri.fromFile(tmpFile)), null, null);
					Display display = getWindowManager().getDefaultDisplay();

					double delW = photo.getWidth() / display.getWidth();
					double delH = photo.getHeight() / display.getHeight();
					double scale = 0;
					if (delH > 1 || delW > 1)
					{
						scale = Math.max(delW, delH);
					}

					if (0 != scale)
					{
						photo = Bitmap.createScaledBitmap(photo, (int) (photo.getWidth() / scale), (int) (photo.getHeight() / scale), true);
					}
					// Copies the bitmap with a null matrix before compressing; unlike the picked
					// photo, no no-network toast is shown here.
					photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), null, true);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG, 60, baos);
					photoBytes = baos.toByteArray();
					baos.close();

					photoAdded = true;
					sendMessage("", photoAdded, "", null);
					photoAdded = false;
				} catch (Exception e)
				{
				}
				break;

			case PHOTO_EDITED_WITH_DATA:
				boolean delete = data.getBooleanExtra("delete", false);
				if (delete)
				{
					photoAdded = false;
				}
				break;
			case GET_POSITION_FROM_MAP:
				int lon = data.getIntExtra("x", 0);
				int lat = data.getIntExtra("y", 0);
				String addr = data.getStringExtra("addr");
				String title = data.getStringExtra("title");
				if (addr == null)
				{
					addr = "";
				}
				// Position strings take the form "1,x,y" with whole-number coordinates; showImage
				// divides them by 1E6 before opening the map preview.
				sendMessage(addr, false, "1," + lon + "," + lat, null);
				break;
			case REQUEST_ADD_ONE_FRIEND:
			{
				try
				{
					Bundle bundle = data.getExtras();
					int result = bundle.getInt("result");
					if (result == 1)
					{
						ArrayList mark = bundle.getStringArrayList("list");

						progressDialog = new ProgressDialog(this);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setTitle("转发消息");
						progressDialog.setMessage("消息正在转发中，请稍候...");
						progressDialog.setCancelable(true);
						progressDialog.setProgress(0);
						// One progress step is allowed per selected receiver other than this user.
						// addDeliverMsg records each sent row id as false until its reply packet
						// arrives.
						mark.remove(app.getMasterUid());
						progressDialog.setMax(mark.size());
						for (Object elem : mark)
						{
							// The user's own uid was removed above, so this check only skips
							// repeats of that uid left in the list.
							if (((String) elem).equals(app.getMasterUid()))
								continue;
							addDeliverMsg((String) elem, transmitBody, transmitPosition, transmitUrl);

						}
						progressDialog.show();
					}
				} catch (Exception e)
				{

				}
				break;
			}
			case INSERT_CONTACTS:
				if (data != null)
				{
					Uri uri = data.getData();
					Cursor cursor = getContentResolver().query(uri, null, null, null, null);
					// No row or no cursor ends the handler without changing the title.
					if (cursor == null || cursor.getCount() <= 0)
						return;
					int nameFieldColumnIndex = cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
					cursor.moveToFirst();
					if (nameFieldColumnIndex >= 0)
					{
						String name = cursor.getString(nameFieldColumnIndex);
						tvWho.setText(name);
						FriendDataItem friend = app.getFriendDataItem(friendPhone);
						// The friend's local name is written to memory and to the t_friend row
						// only when it differs from the contact's display name.
						if (friend != null && !friend.getLocalName().equals(name))
						{
							friend.setLocalName(name);
							DBModel model = new DBModel(app.getDBAdapter());
							ContentValues update_friend_nick = new ContentValues();
							update_friend_nick.put("localname", name);
							model.setTable("t_friend").where("uid=?", friend.getUid()).values(update_friend_nick).update();
						}
					}
				}
				break;
			}

		}
	}

	/**
	 * Sends one forwarded message to a single receiver as a one-to-one message. It saves the
	 * message first to get its row id, records that id as unanswered in rowId, then passes it to
	 * im_send. Returns false without recording or sending when saving gives a negative row id.
	 */
	private boolean addDeliverMsg(String receiver, String texts, String positions, String imageUrl)
	{
		DBMessage message = new DBMessage();
		message.setUuid(0);
		message.setCreateTime(System.currentTimeMillis());
		message.setMsgbody(texts);

		message.setReceiverUid(receiver);
		message.setCategory(1);

		message.setSenderUid(app.getMasterUid());
		message.setSendStatus(-1);
		String[] position = positions.split(",");
		if (imageUrl != null)
			message.setImageUrl(imageUrl);
		if (position[0].equals("1"))
			message.setXy(positions);
		int rowid = app.getMsgManager().saveMessage(message);
		if (rowid < 0)
		{
			return false;
		} else
		{
			message.setId(rowid);
			if (rowId == null)
			{
				rowId = new HashMap<Integer, Boolean>();
			}

			// The row id is the key that a command-12 reply carries back to updateProgressDlg.
			rowId.put(rowid, false);
			if (message.getImageUrl() == null)
			{
				app.im_send(receiver, rowid, message.getMsgbody(), null, message.getXy(), 1);
			} else
			{
				app.im_send(receiver, rowid, message.getMsgbody(), message.getImageUrl(), message.getXy(), 1);
			}

			return true;
		}
	}

	protected void backLastActivity()
	{

		// Only a real group id, set by parseExtraData, marks the group's messages read and flags
		// the mail list for refresh.
		if (groupId >= 0)
		{
			app.getMsgManager().updateLatestMessage(String.valueOf(groupId), null, false);
			app.getMsgManager().updateReadStatus(String.valueOf(groupId));
			app.getDBAdapter().updateReadStatus(String.valueOf(groupId), 3);

			app.setNeedRefreshMailList(true);
		}
		finish();

	}

	@Override
	public void onAttachedToWindow()
	{
		// Keeps the status bar visible even if the window would go full screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		super.onAttachedToWindow();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, 1, 0, "返回");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any menu item closes the screen directly, without the read-status update that
		// backLastActivity does.
		finish();
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.setHeaderTitle(this.getString(R.string.operateoption));
		if (this.selectedView != null)
		{

			TextView tvStatus = (TextView) this.selectedView.findViewById(R.id.bubbling_status);
			String status = tvStatus.getText().toString();

			// A bubble whose status text matches that of send status -1 gets "resend" at item 0,
			// which shifts every other item id up by one; onContextItemSelected uses the same test
			// to decode the ids.
			if (status.equals(FuncUtils.getReceiveStatus(-1)))
			{
				menu.add(0, 0, 0, this.getString(R.string.resend));
				menu.add(0, 1, 1, this.getString(R.string.forward));
				menu.add(0, 2, 2, this.getString(R.string.shareto));
				menu.add(0, 3, 3, this.getString(R.string.copy));
				menu.add(0, 4, 4, this.getString(R.string.deletethis));
			} else
			{
				menu.add(0, 0, 0, this.getString(R.string.forward));
				menu.add(0, 1, 1, this.getString(R.string.shareto));
				menu.add(0, 2, 2, this.getString(R.string.copy));
				menu.add(0, 3, 3, this.getString(R.string.deletethis));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (this.selectedView != null)
		{
			TextView vId = (TextView) this.selectedView.findViewById(R.id.bubbling_id);
			TextView vContent = (TextView) this.selectedView.findViewById(R.id.bubbling_content);
			TextView vUrl = (TextView) this.selectedView.findViewById(R.id.bubbling_url);
			TextView vposition = (TextView) this.selectedView.findViewById(R.id.bubbling_position);

			// The row id, body, image address and position come from the hidden bubble views that
			// the adapter filled from the "id", "content", "url" and "position" keys.
			String rowid = vId.getText().toString();
			TextView tvStatus = (TextView) this.selectedView.findViewById(R.id.bubbling_status);
			String status = tvStatus.getText().toString();
			String body = vContent.getText().toString();
			String url = vUrl.getText().toString();
			String position = vposition.getText().toString();
			int itemId = item.getItemId();
			if (status.equals(FuncUtils.getReceiveStatus(-1)))
			{
				switch (itemId)
				{
				case 0:
					resend(rowid, body, url, position);
					MobclickAgent.onEvent(this.getBaseContext(), "85");
					break;
				case 1:
					transmitBody = body;
					transmitUrl = url;
					transmitPosition = position;
					// Forwarding keeps the bubble's fields and opens the receiver picker; the
					// chosen list returns through REQUEST_ADD_ONE_FRIEND.
					addReceiver();
					MobclickAgent.onEvent(this.getBaseContext(), "82");
					break;
				case 2:
					share(url, body);
					break;
				case 3:

					copyText(body);
					MobclickAgent.onEvent(this.getBaseContext(), "83");
					break;
				case 4:
					delete(rowid, url);
					MobclickAgent.onEvent(this.getBaseContext(), "84");
					break;
				default:
				}
			} else
			{
				switch (itemId)
				{
				case 0:
					transmitBody = body;
					transmitUrl = url;
					transmitPosition = position;
					this.addReceiver();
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
					resend(rowid, body, url, position);
					break;
				default:
				}
			}
		}
		// Returning false lets other handlers also see the selection.
		return false;

	}

	public void addReceiver()
	{
		Intent intent = new Intent(this, PopActivity.class);
		intent.putExtra("style", 6);
		startActivityForResult(intent, REQUEST_ADD_ONE_FRIEND);
	}

	/**
	 * Rebuilds the message with its stored row id so the application can send it again; empty
	 * position or image strings become null. Without network it only shows the toast.
	 */
	private void resend(String id, String body, String imgUrl, String position)
	{
		if (!app.isNetWorkAvailable())
		{
			showNoNetwork();
		} else
		{
			DBMessage msg = new DBMessage();
			msg.setReceiverUid(String.valueOf(groupId));
			// The row id text must hold a whole number, or parseInt throws.
			msg.setId(Integer.parseInt(id));
			msg.setCategory(3);
			msg.setMsgbody(body);
			if (position != null && !"".equals(position))
			{
				msg.setXy(position);
			} else
			{
				msg.setXy(null);
			}
			if (imgUrl != null && !"".equals(imgUrl))
			{
				msg.setImageUrl(imgUrl);
			} else
			{
				msg.setImageUrl(null);
			}
			app.re_send(msg);
		}
	}

	private void delete(String rowid, String url)
	{
		// The cached message and its image file are removed only when the database delete reports
		// at least one row.
		int num = app.getDBAdapter().deleteMsgById(Integer.parseInt(rowid));
		if (num > 0)
		{
			app.getMsgManager().deleteMsgByRowid(Integer.parseInt(rowid));
			if (url != null)
				FileUtil.deleteFile(url, 1);
			updateChatList();
			adapter.notifyDataSetChanged();
			haveNew = true;
		}
	}

	private void share(String url, String body)
	{
		final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

		if (url != null && !"".equals(url))
		{
			// An image bubble is shared as JPEG with the file attached only if it exists locally.
			// The body is added as text in both cases.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.setType("image/jpeg");
			File imgFile = FileUtil.getFile(url, 1);
			if (imgFile.exists())
			{
				Uri uri = Uri.fromFile(imgFile);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}
		} else
		{
			shareIntent.setType("text/plain");
		}

		shareIntent.putExtra(Intent.EXTRA_TEXT, body);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.shareto));
		startActivity(Intent.createChooser(shareIntent, getTitle()));
	}

	private void copyText(CharSequence text)
	{
		ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(text);
	}

	private void updateListUI()
	{

		int sel = this.dynamic.getSelectedItemPosition();
		boolean showAll = updateChatList();
		if (!showAll)
		{
			this.btnHeader.setVisibility(View.VISIBLE);
		} else
		{
			this.btnHeader.setVisibility(View.GONE);
		}

		this.adapter.notifyDataSetChanged();

		// Keeps the current selection, clamped to the last row when the list shrank: a selection
		// of 40 with 35 rows becomes 34.
		dynamic.setSelection(sel >= dynamic.getAdapter().getCount() ? (dynamic.getAdapter().getCount() - 1) : sel);

	}

	private void onGetPicTaskComplete()
	{
		updateListUI();
	}

	public void showImage(View v)
	{
		View parent = (View) v.getParent();
		TextView tvUrl = (TextView) parent.findViewById(R.id.bubbling_url);
		TextView tvXy = (TextView) parent.findViewById(R.id.bubbling_position);
		TextView tvAddr = (TextView) ((View) v.getParent().getParent()).findViewById(R.id.bubbling_content);
		// Both the image address and position views live beside the tapped view; the address label
		// comes from the parent one level higher.
		if (tvUrl == null && tvXy==null)
			return;
		String url = tvUrl.getText().toString();
		String sXy = tvXy.getText().toString();
		// An image address opens the picture preview; otherwise a "1,x,y" position opens the map
		// preview. For example, 116397000 becomes 116.397.
		if (url != null && !"".equals(url))
		{
			Intent intent = new Intent(this, ImagePreViewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("showdelete", false);
			this.startActivity(intent);
		}
		else if (sXy != null && !"".equals(sXy))
		{
			String addr = tvAddr.getText().toString();
			String[] positions = sXy.split(",");
			float lon = (float) (Integer.parseInt(positions[1]) / 1E6);
			float lat = (float) (Integer.parseInt(positions[2]) / 1E6);
			Intent intent = app.getPreviewActivity(this);
			intent.putExtra("lat", lat);
			intent.putExtra("lon", lon);
			intent.putExtra("title", "nihao");
			intent.putExtra("addr", addr);
			startActivity(intent);
		}
		MobclickAgent.onEvent(this.getBaseContext(), "75");
	}

	/**
	 * Single consumer of sendQueue. It waits on the object monitor while the queue is empty and
	 * returns once dispose is set and the queue is empty. Each message is saved for its row id,
	 * then sent as text or location through im_send, or uploaded with UploadPictureTask when it
	 * has a local image, and a list refresh is posted. All this work happens while holding the
	 * monitor.
	 */
	class SendMessage extends Thread
	{
		public SendMessage()
		{

		}

		@Override
		public void run()
		{
			while (true)
			{
				DBMessage msg = null;

				synchronized (object)
				{
					while (msg == null)
					{
						if (null == sendQueue || sendQueue.size() <= 0)
						{
							if (dispose)
							{
								return;
							}
							try
							{
								object.wait();
							} catch (InterruptedException e)
							{

							}
						} else
						{
							msg = sendQueue.remove();
							if (msg == null)
							{
								continue;
							}

							try
							{
								int rowid = app.getMsgManager().saveMessage(msg);
								if (rowid < 0)
								{
									return;
								} else
								{
									msg.setId(rowid);

									// A message with no image url carries text, or text plus a
									// position. An image url together with a position is sent as a
									// location message to the group, and an image url alone is
									// uploaded, with TaskFinishClass receiving the result.
									if (msg.getImageUrl() == null)
									{
										app.im_send(msg.getReceiverUid(), rowid, msg.getMsgbody(), null, msg.getXy(), 3);
									} else if (msg.getXy() != null)
									{
										String[] positions = msg.getXy().split(",");
										if ((positions[0]) == "1" || positions[0].equals("1"))
										{
											app.im_send(String.valueOf(groupId), rowid, msg.getMsgbody(), null, msg.getXy(), 3);
										}
									} else
									{
										new UploadPictureTask(new TaskFinishClass(msg, app), msg.getImageUrl(), app.getUser_2().getUid()).start();
									}

									handler.sendEmptyMessage(MSG_WHAT_SEND_MESSAGE_UPDATE);
								}
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	MsgManager msgManag;
	/**
	 * Number of 30-message pages loaded; the header button raises it and it never goes down.
	 */
	int page = 1;
	/**
	 * Lock and wait/notify monitor shared by enqueueMessage, onDestroy and the SendMessage thread.
	 */
	private byte[] object = new byte[0];
	/**
	 * Row maps shown by the adapter; updateChatList clears and refills this same list so
	 * notifyDataSetChanged picks up the change.
	 */
	private List<HashMap<String, ?>> chatList = new ArrayList<HashMap<String, ?>>();

	/**
	 * Row id of each forwarded message mapped to whether its reply has arrived; addDeliverMsg
	 * creates it on first use and updateProgressDlg empties it once all replies have arrived.
	 */
	HashMap<Integer, Boolean> rowId;
	private Timer timer;
	private HashMap<String, FriendDataItem> charFriendMap = new HashMap<String, FriendDataItem>();
	/**
	 * Web image addresses already handed to a GetPicTask, so each address is downloaded at most
	 * once while this screen lives.
	 */
	private HashSet<String> requestedPics = new HashSet<String>();
	private SendMessage sendMessage;
	/**
	 * Set under the object monitor in onDestroy to let the sender thread stop once the queue is
	 * empty.
	 */
	private boolean dispose = false;
}

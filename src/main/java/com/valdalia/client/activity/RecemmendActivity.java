/*
 * Lists the locally stored suggestion entries (mail rows of category 8), one row per distinct
 * sender, each with a type label, distance, nickname, mood and avatar. getData turns the database
 * cursor into adapter maps, and initList rebuilds the adapter from them. initList runs again
 * whenever an avatar download completes and after an invite succeeds. The add button sends an
 * add-friend request whose reply comes back through packetArrived and is passed to the UI through
 * handler messages; a successful invite offers a dialog that requests location sharing, guarded by
 * a 90-second timeout. The packet listener is registered only between onStart and onStop.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.ValdaliaProtocol;
import com.valdalia.client.beans.MessageItem;
import com.valdalia.client.beans.MessageStatistcItem;
import com.valdalia.client.beans.Position;
import com.valdalia.client.cache.DataItem;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.db.DBModel;
import com.valdalia.client.db.MessageTable;
import com.valdalia.client.events.IOnTaskFinish;
import com.valdalia.client.events.IPacketListener;
import com.valdalia.client.net.GetIconTask;
import com.valdalia.client.packets.ErrorPacket;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.in.GetAddFriendReplyPacket;
import com.valdalia.client.packets.in.OpenReplyPacket;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.widget.MapSimpleAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IPacketListener so that add-friend and open replies reach packetArrived while the
 * activity is started.
 */
public class RecemmendActivity extends Activity implements IPacketListener {
  /**
   * The next three values are handler message codes that packetArrived chooses from the status of
   * an add-friend reply.
   */
  private static final int INVITE_SUCCEED = 8;
  private static final int NO_REGISTER = 110;
  private static final int ALREADY_FRIEND = 13;


  /**
   * Handler code posted by onOpenToTaskComplete when the share flag of a cached friend was
   * updated.
   */
  private static final int MSG_WHAT_OPEN_TO_SUCCESS = 6;
  private ListView listView;
  private ValdaliaApp app;
  private ProgressDialog mDlgProgress;
  private ArrayList<MessageStatistcItem> friendItems;
  private Button btnHeader;
  private AlertDialog openDialog;
  private String icon;
  private String friend_uid;
  private String pos;
  private boolean havaNew;
  /**
   * Sender of the most recently kept row; getData resets it at the start of every call so that
   * duplicates in a row are skipped quickly.
   */
  private String lastuid = "";
  /**
   * Number of 30-row pages the header button has asked for; initList uses it to decide whether the
   * button is visible.
   */
  int page = 1;

  Timer timeroutTimer;
  String mobileStr = "smsto:";
  private int friendTrpe;
  /**
   * The handler is created when the activity is, so the toasts, dialogs and list rebuilds it runs
   * happen on that thread and not on the thread that delivers packets.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case MSG_WHAT_OPEN_TO_SUCCESS:
          Toast.makeText(getBaseContext(), "设置成功", Toast.LENGTH_SHORT).show();
          break;
        // Closes the progress dialog, offers the location-sharing dialog, then removes the invited
        // sender's entries and rebuilds the list through updateCountUI.
        case INVITE_SUCCEED:
          stopProgressBar();
          Toast.makeText(getBaseContext(), R.string.invitesucceed,
                  Toast.LENGTH_SHORT).show();
          openDialog.show();
          updateCountUI();

          break;
        case ALREADY_FRIEND:
          stopProgressBar();
          Toast.makeText(getBaseContext(), R.string.friendexist,
                  Toast.LENGTH_LONG).show();
          break;
        // An unregistered target only closes the progress dialog; no toast is shown.
        case NO_REGISTER:
          stopProgressBar();
          break;
        case 90000:
          Toast.makeText(getBaseContext(), R.string.timeout,
                  Toast.LENGTH_LONG).show();
          break;
      }
    }
  };

  /**
   * Overwritten for every cursor row in getData, so afterwards it holds the sender of the last row
   * read, or null if no rows were read; backLastActivity relies on this.
   */
  private String friendid = null;

  private int gory;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
    setContentView(R.layout.recemmend);
    listView = (ListView) findViewById(R.id.recemmend_list);
    // The category extra defaults to 0 when the launching intent does not carry it.
    gory = getIntent().getIntExtra("category", 0);
    app = (ValdaliaApp) getApplication();
    // listView and app must be assigned before initList, and openDialog must exist before any
    // invite reply can ask the handler to show it.
    initList();
    createDialog();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Paired with the removal in onStop, so replies are handled only while the activity is
    // started.
    app.registerPacketArrivedListener(this);
  }

  /**
   * Reads every category-8 mail row, keeps the first map for each sender, then walks the kept maps
   * backwards to build the returned list and to thin out the time labels; a null or empty cursor
   * gives an empty list.
   */
  private List<Map<String, Object>> getData() {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> listview = new ArrayList<Map<String, Object>>();
    long firstTime = 0;
    Map<String, String> allfriendid = new HashMap<String, String>();
    Map<String, Object> map;
    lastuid = "";
    // 查询指定的列表
    DBModel model = new DBModel(app.getDBAdapter());
    Cursor cur = model.from("t_mail").where("category=?",
            String.valueOf(8)).select();
    // 判断所查询的结果，有的话进入循环，添加到一个新的map对象中，在遍历map做一个日期格式的时间差。。。

    JSONObject obj;
    int i;
    if (cur != null && cur.getCount() > 0) {
      cur.moveToFirst();
      do {
        MessageItem item = MessageTable.parseCursor(cur);
        map = new HashMap<String, Object>();
        map.put("senderuid", item.getSender());

        friendid = item.getSender();

        // The receive status chooses the type label; a status outside the listed cases leaves no
        // "type" key in the row map.
        friendTrpe = item.getReceiveStatus();

        switch (friendTrpe) {

        // 通讯录的用户
          case 4:
            map.put("type", "通讯录好友注册");
            break;
          // 推荐的新人
          case 2:
            map.put("type", "无新人推荐");
            break;
          // 陌生人加你为好友(来源)
          case 3:
            map.put("type", "TA添加了你为好友");
            break;
          case 5:
            map.put("type", "新浪微博好友");
            break;
          case 6:
            map.put("type", "腾讯微博好友");
            break;
        }
        // The position is a "lat,lon" string that getDistance splits on the comma.
        pos = item.getPosition();
        map.put("position", getDistance(pos));
        // The memo is JSON with "nick" and "mood" keys. If "nick" is missing, JSONException skips
        // both keys, and an empty memo adds neither, so the row has no nickname.
        if (item.getMemo() != null && !item.getMemo().equals("")) {
          try {
            obj = new JSONObject(item.getMemo());
            String nick = obj.get("nick").toString();

            if (nick != null && !nick.equals("")) {
              map.put("nickname", nick);
            } else {
              map.put("nickname", getResources().getString(R.string.stranger));
            }

            String mood = obj.get("mood").toString();
            map.put("mood", "个性签名：" + mood);

          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        map.put("time", item.getTime());
        map.put("memo", item.getMemo());
        icon = item.getIcon();
        // The default avatar goes in first, so every row has an icon even when the real one is
        // missing or still loading.
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.vakeer)).getBitmap();

        map.put("icon", bitmap);

        // 判断icon是不是为空，不为空就去获取这个图标，获取不到就用默认图标显示
        if (icon != null && !"".equals(icon)) {
          // 判断当前的图片是不是已经存在了
          if (FileUtil.isImageExit(icon, 2)) {
            // 存在就直接获取图片
            bitmap = FileUtil.getImageFromLocal(icon, 2, false);

            if (bitmap == null) {
              bitmap = ((BitmapDrawable) getResources().getDrawable(
                      R.drawable.vakeer)).getBitmap();
            }

            map.put("icon", bitmap);
          } else {
            // An icon that is not cached is downloaded asynchronously; this pass keeps the default
            // avatar, and the whole list is rebuilt through initList when the download finishes.
            new GetIconTask(new FinishLoadIcon() {
              @Override
              public void taskFinished(Object result) {
                initList();
              }
            }).execute(icon);

          }
        }
        // Duplicates are dropped in two steps: a sender equal to the last kept one is skipped at
        // once, and otherwise allfriendid rejects any sender seen before. For example, senders A,
        // A, B, A give rows A, B.
        if (lastuid.equals(friendid)) {

        } else {
          // 已经加入列表的好友不再重复加入
          if (allfriendid.size() != 0 && allfriendid.get(friendid) != null) {

          } else {

            allfriendid.put(friendid, friendid);
            list.add(map);
            lastuid = friendid;
          }
        }

      }
      while (cur.moveToNext());
      cur.close();

      // A row shows a time label only if it is the first one processed or is more than 300000 ms
      // after the last labelled time; other rows get false. For example, times 1000000, 1200000
      // and 1400000 give a label, then false, then a label.
      for (i = list.size(); i > 0; i--) {
        Map<String, Object> llist = list.get(i - 1);
        // The stored time is converted to a long through Float.
        long time = Float.valueOf(llist.get("time").toString())
                .longValue();
        if (firstTime == 0) {
          firstTime = time;
          llist.put("time", FuncUtils.getShortDescript(time));
        } else {
          // 当本身的时间减去上次的时间后不等于0并且大于5分钟的话，说明这之间超过5分钟
          if ((time - firstTime) > 300000L) {
            firstTime = time;
            llist.put("time", FuncUtils.getShortDescript(time));
          } else {
            llist.put("time", false);
          }
        }
        listview.add(llist);
      }

      return listview;
    }
    return listview;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean flag = false;

    // The back key marks messages read and finishes the activity, and the key event is still
    // passed on to super below.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      backLastActivity();
    }
    // The home key sends the task to the back instead of finishing, and clears frontRunning on the
    // app.
    if (keyCode == KeyEvent.KEYCODE_HOME) {
      app.frontRunning = false;
      flag = moveTaskToBack(true);
    } else {
      flag = super.onKeyDown(keyCode, event);
    }
    return flag;
  }

  /**
   * Only the sender held in friendid is marked read, both in the message manager and in the
   * database under category 8, and the mail list is flagged for refresh; with no rows, the
   * activity just finishes.
   */
  protected void backLastActivity() {
    if (friendid != null) {
      app.getMsgManager().updateLatestMessage(friendid, null, false);
      app.getMsgManager().updateReadStatus(friendid);
      app.getDBAdapter().updateReadStatus(friendid, 8);
      app.setNeedRefreshMailList(true);
    }
    finish();
  }

  /**
   * Shared click handler for the chat and add buttons in a row. The row's hidden uid and nick
   * TextViews are found through the button's grandparent, so the layout must keep the buttons two
   * levels below that LinearLayout.
   */
  public void goChat(View v) {
    if (v.getId() == R.id.recemm_chat) {
      MobclickAgent.onEvent(getBaseContext(),"32");
      TextView uidText = (TextView) ((LinearLayout) v.getParent().getParent())
              .findViewById(R.id.recomm2_friendid);
      TextView nick = (TextView) ((LinearLayout) v.getParent().getParent())
              .findViewById(R.id.recomm2_nick);
      String friendUid = uidText.getText().toString();
      String nickname = nick.getText().toString();

      Intent intent = new Intent(this, ChatActivity.class);
      intent.putExtra("status", 50);
      intent.putExtra("nickname", nickname);
      intent.putExtra("friendPhone", friendUid);
      startActivity(intent);

    }

    else if (v.getId() == R.id.recomm_and) {
      TextView uidText = (TextView) ((LinearLayout) v.getParent().getParent())
              .findViewById(R.id.recomm2_friendid);
      String friendUid = uidText.getText().toString();
      startProgressBar(getString(R.string.coming), getString(R.string.processing));
      // The reply to this request arrives in packetArrived as command 19. The uid is stored so
      // that updateCountUI and openTo act on the same friend.
      app.addFriend((byte) 21, friendUid);
      setFriend_uid(friendUid);
      MobclickAgent.onEvent(getBaseContext(), "78");
    }
  }

  /**
   * The dialog is created once and then reused, so the title and message apply only on the first
   * call. For example, once the add request has created it, openTo shows it again with the add
   * request's text.
   */
  protected void startProgressBar(String title, String message) {
    if (mDlgProgress == null) {
      mDlgProgress = ProgressDialog.show(this, title, message);
      mDlgProgress.setCancelable(true);
    }
    mDlgProgress.show();
  }

  /**
   * @param pos 0是纬度，1是经度
   */
  private String getDistance(String pos) {
    String distance = "距离";
    float[] dis = {-1, -1};

    if (pos != null && app.getUser_2().getPosition() != null) {
      String[] lls = pos.split(",");
      double lat = Double.parseDouble(lls[0]);
      double lon = Double.parseDouble(lls[1]);
      Position position = app.getUser_2().getPosition();
      if (position == null) {
        distance = "没有获取地址";
      } else {
        double userLat = position.getLat();
        double userLon = position.getLon();
        // [out] dis:
        // The computed distance is stored in results[0]. If results has length 2
        // or greater, the initial bearing is stored in results[1].
        // If results has length 3 or greater, the final bearing is stored in
        // results[2].
        // 计算两点之间的距离和方位角
        Location.distanceBetween(lat, lon, userLat, userLon, dis);
        if (dis[0] >= 1000) {
          DecimalFormat fmt = new DecimalFormat("0.#");
          distance += fmt.format(dis[0] / 1000) + "千米";
        } else if (dis[0] > 0) {
          DecimalFormat fmt = new DecimalFormat("0");
          distance += fmt.format(dis[0]) + "米";
        } else {
          distance = "";
        }
      }
    } else {
      distance = "";
    }
    return distance;
  }

  /**
   * Sends a delete on t_mail filtered by the invited sender, asks the cache manager to recount
   * unread category-8 items, then rebuilds the list.
   */
  public void updateCountUI() {
    DBModel model = new DBModel(app.getDBAdapter());
    ContentValues cv = new ContentValues();
    cv.put("category", 8);
    model.setTable("t_mail").where(
            "senderuid=?", getFriend_uid()).values(cv).delete();

    Bundle recommend = new Bundle();
    recommend.putInt("category", 8);
    app.getCacheManager().requestInt(
            ValdaliaProtocol.LOCAL_DB_REMIND_SET_TOTAL_UNREAD, recommend);

    initList();
    adapter.notifyDataSetChanged();

  }

  private MapSimpleAdapter adapter;

  /**
   * Rebuilds the adapter from fresh database data. The header button is visible only when the
   * total chat size is above page*30 and above the row count (for example, total 75, page 1 and 10
   * rows makes it visible). getData runs twice here, once for this check and once for the adapter.
   */
  public void initList() {
    btnHeader = new Button(this);
    btnHeader.setText(getString(R.string.showearlymessage));
    long total = app.getMsgManager().getToatalChatSize();
    boolean showAll = total > (page * 30) && total > getData().size() ? false
            : true;

    if (!showAll) {
      btnHeader.setVisibility(View.VISIBLE);
    } else {
      btnHeader.setVisibility(View.GONE);
    }

    btnHeader.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View paramView) {
        // Moves to the next page and selects the row just above the newly exposed block. For
        // example, with 50 rows and page going to 2, newSize is 20 and row 19 is selected.
        page++;
        int newSize = listView.getAdapter().getCount() - (page - 1)
                * 30;
        listView.setSelection(newSize - 1);
      }
    });
    // The key and id arrays are parallel; "nickname" is bound twice, to the visible name and to
    // the hidden recomm2_nick view that goChat reads.
    adapter = new MapSimpleAdapter(this, getData(), R.layout.recomm2,
            new String[]{"time", "icon", "nickname", "position", "type",
                    "mood", "senderuid", "nickname"}, new int[]{R.id.recomm2_time,
            R.id.recomm2_image, R.id.recomm2_itemnick,
            R.id.recomm2_itempos, R.id.recomm2_itemText,
            R.id.recomm2_itemmood, R.id.recomm2_friendid, R.id.recomm2_nick});
    listView.setAdapter(adapter);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onStop() {
    super.onStop();
    app.removePacketArrivedListener(this);
  }

  /**
   * Error packets are ignored. Add-friend replies (command 19) with status 12 or 22 mean not
   * registered, 13 or 23 mean already friends, and any other status counts as success. Open
   * replies (command 9) update the share state and close the progress dialog.
   */
  @Override
  public void packetArrived(InPacket e) {
    if (e instanceof ErrorPacket)
      ;
    else if (e.getCommand() == 19) {
      GetAddFriendReplyPacket lPacket = (GetAddFriendReplyPacket) e;
      switch (lPacket.getStatus()) {
        case 12:
          handler.sendEmptyMessage(NO_REGISTER);
          break;
        case 13:
          handler.sendEmptyMessage(ALREADY_FRIEND);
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
    } else if (e.getCommand() == 9) {
      OpenReplyPacket p = (OpenReplyPacket) e;
      onOpenToTaskComplete(p.getStatus());
      stopProgressBar();
    }
  }

  /**
   * Only status 1 is handled: the cached friend's share flag moves from 0 to 1 or from 2 to 3, and
   * other values stay as they are. The success toast appears only when the friend is found in the
   * cache.
   */
  private void onOpenToTaskComplete(byte status) {
    switch (status) {
      case 1:
        DataItem item = app.getCacheManager().getDataItem(
                ValdaliaProtocol.LOCAL_DB_FRIEND_DATA_GET_ONE, getFriend_uid());

        if (item != null) {
          FriendDataItem friendItem = (FriendDataItem) item;

          if (friendItem.getShare() == 0) {
            friendItem.setShare(1);
          } else if (friendItem.getShare() == 2) {
            friendItem.setShare(3);
          }
          handler.sendEmptyMessage(MSG_WHAT_OPEN_TO_SUCCESS);
        }
        break;
    }
  }

  // 弹出对话框询问是否打开对方位置
  private void createDialog() {
    // Built once in onCreate and shown after each successful invite; the positive button sends the
    // open request through openTo.
    openDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.invitesucceed)
            .setMessage(R.string.dialogmassage_opento)
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        openTo();
                      }
                    }).create();
  }

  /**
   * Sends the open request for friend_uid, cancels any earlier timer, and schedules TimeoutTask to
   * fire after 90 seconds.
   */
  private void openTo() {
    startProgressBar("正在处理", "请稍候...");
    app.requestOpen((byte) 9, getFriend_uid());
    if (timeroutTimer != null)
      try {
        timeroutTimer.cancel();
      } catch (Exception e) {

      }
    timeroutTimer = new Timer();
    timeroutTimer.schedule(new TimeoutTask(), 90000L);
  }

  /**
   * Dismisses the dialog but keeps the instance, so the next startProgressBar shows the same
   * dialog again.
   */
  public void stopProgressBar() {
    if (null != mDlgProgress) {
      mDlgProgress.dismiss();
    }
  }

  /**
   * Its callback does nothing; getData overrides it with an anonymous subclass that rebuilds the
   * list.
   */
  class FinishLoadIcon implements IOnTaskFinish {

    public void taskFinished(Object result) {

    }
  }

  /**
   * Uid of the friend most recently sent an add request; it is null until the add button is first
   * used.
   */
  public String getFriend_uid() {
    return friend_uid;
  }

  public void setFriend_uid(String friend_uid) {
    this.friend_uid = friend_uid;
  }

  /**
   * Runs on the Timer's thread, so the dialog and toast work is posted to the UI thread with
   * runOnUiThread.
   */
  class TimeoutTask extends TimerTask {
    public void run() {
      try {
        runOnUiThread(new Runnable() {
          public void run() {
            stopProgressBar();
            Toast.makeText(getBaseContext(), "操作超时，请稍后再试.", Toast.LENGTH_SHORT)
                    .show();
          }
        });
      } catch (Exception e) {

      }
    }
  }
}

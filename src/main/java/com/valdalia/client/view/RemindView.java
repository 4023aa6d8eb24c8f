/*
 * Builds and refreshes the reminder list screen. updateView pulls every reminder from the cache
 * manager and turns each one into a map row: a title prefixed with member names, the message, the
 * creation time, the state, an unread badge, the address and a map image. It binds those rows to a
 * ListView through a MapSimpleAdapter. Missing addresses and map images are requested
 * asynchronously through the cache manager, with this object as the callback; refresh stores each
 * result in the cached item and the t_remind table, then calls updateView again to redraw. init
 * must run before updateView, because it looks up the list view and the empty-list hint layout
 * from the host activity.
 */
package com.valdalia.client.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valdalia.client.ValdaliaProtocol;
import com.valdalia.client.activity.R;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.Remindlog;
import com.valdalia.client.cache.CacheCallback;
import com.valdalia.client.cache.DataItem;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.cache.RemindDataItem;
import com.valdalia.client.cache.Response;
import com.valdalia.client.cache.ResponseException;
import com.valdalia.client.cache.ValdaliaCacheManager;
import com.valdalia.client.db.DBModel;
import com.valdalia.client.json.RemindJson;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.ZuLog;
import com.valdalia.client.widget.MapSimpleAdapter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the CacheCallback for its own geocoding and static-map requests, so every asynchronous
 * result comes back through refresh.
 */
public class RemindView implements CacheCallback
{
    private final static String TAG = "RemindView";

    private static final boolean COVERAGE = false;

    private Activity activity;

    private ValdaliaApp app;

    private ListView remindList;

    private MapSimpleAdapter remindAdapter;

    /**
     * Hint layout shown only when the reminder list is empty and hidden otherwise; its visibility
     * is set at the end of each list rebuild.
     */
    private RelativeLayout pointLayout; // 创建提醒提示图

    public final static int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE;

    // 提醒列表数据（每一条项目可能是个人也可能是群组）
    private List<HashMap<String, ?>> remindCountList = new ArrayList<HashMap<String, ?>>();

    /**
     * Only stores the references; no view is touched until init is called.
     */
    public RemindView(Activity activity, ValdaliaApp app)
    {
        this.activity = activity;
        this.app = app;
    }

    public void init()
    {
        // Registering the activity as the context-menu listener means long-press menus on rows are
        // created and handled by the host activity.
        remindList = (ListView)findViewById(R.id.remindlistview);
        remindList.setOnCreateContextMenuListener(activity);

        pointLayout = (RelativeLayout)findViewById(R.id.tabremind_isShow);
        // Alpha runs from 0 to 255, so 150 leaves the hint background a little more than half
        // opaque.
        pointLayout.getBackground().setAlpha(150);
    }

    /**
     * 查询提醒列表并刷新视图
     */
    public void updateView()
    {
        // 查询提醒列表
        updataRemindCountList();

        // 刷新UI
        if (remindAdapter == null)
        {
            // 如果adapter为空（第一次进入提醒页面），创建并加载
            remindAdapter = new MapSimpleAdapter(activity, remindCountList,
                    R.layout.remindlistitem,
                    new String[] { "icon", "remindid", "title", "message", "ctime", "tip", "status", "category",
                            "address" },
                    new int[] { R.id.remindlistitem_icon, R.id.remindlistitem_phone, R.id.remindlistitem_title,
                            R.id.remindlistitem_content, R.id.remindlistitem_ctime, R.id.remindlistitem_tip,
                            R.id.remindlistitem_status, R.id.remindlistitem_category, R.id.remindlistitem_address });
            // The adapter keeps the remindCountList instance, which is why the list is cleared and
            // refilled in place rather than replaced.
            remindList.setAdapter(remindAdapter);
        }
        else
        {
            // Later calls pass the same refilled list back to the adapter so it redraws with the
            // new rows.
            remindAdapter.setDataResource(remindCountList);
        }
    }

    // 查询提醒列表，并且刷新未读消息的条目数
    private boolean updataRemindCountList()
    {
        // Without a cache manager nothing is queried, and both the list and the hint visibility
        // stay as they were.
        ValdaliaCacheManager cacheManager = app.getCacheManager();
        if (null == cacheManager)
        {
            return false;
        }
        // 获取所有提醒列表
        ArrayList<DataItem> simpleRemind = cacheManager.request("valdalia://remind.local.db.get.list");
        if (simpleRemind != null)
        {
            ZuLog.fileLog(TAG, "simpleRemind size:" + simpleRemind.size());

            // Rows are rebuilt from scratch on each call, so a reminder that was deleted or
            // skipped disappears from the list.
            remindCountList.clear();
            for (int better = 0; better < simpleRemind.size(); better++)
            {
                RemindDataItem mRemindDataItem = (RemindDataItem)simpleRemind.get(better);
                if (mRemindDataItem == null)
                {
                    continue;
                }
                // 提醒remindId
                int rid = mRemindDataItem.getId();
                // Items with a non-positive id are skipped, because the id is the key used for the
                // geocoding, static-map and database updates.
                if (rid <= 0)
                {
                    continue;
                }

                // 提醒参与者
                ArrayList<String> remindMemberList = mRemindDataItem.getMemberList();
                // 第一个参与人的名字
                String name = "";
                if (remindMemberList != null)
                {
                    // The loop stops at the first member who is the signed-in user or a known
                    // friend. Each earlier unrecognised member sets the stranger label and starts
                    // one GetStrangerInfo task, and a later member can still overwrite that label.
                    for (String mFromUid : remindMemberList)
                    {
                        if (app.getMasterUid().equals(mFromUid))
                        {
                            name = "我";
                            break;
                        }
                        FriendDataItem mFriend = app.getFriendDataItem(mFromUid);
                        if (null != mFriend)
                        {
                            name = mFriend.getDisplayName(activity.getString(R.string.zujimifriend));
                            break;
                        }
                        name = activity.getResources().getString(R.string.stranger);
                        new GetStrangerInfo(mFromUid).execute();
                    }
                }

                if (!name.equals(""))
                {
                    // Worked example: with three members the prefix becomes the first resolved
                    // name followed by the "等3人：" suffix; with a single member only a colon is
                    // appended.
                    if (remindMemberList.size() > 1)
                    {
                        name += "等" + remindMemberList.size() + "人：";
                    }
                    else
                    {
                        name += ":";
                    }
                }

                // 提醒待显示的Log
                Remindlog mRemindlog = mRemindDataItem.getShowLog();
                // Reminders with no log to show produce no row at all, so the coordinate check and
                // network requests below run only for reminders that have a log.
                if (null != mRemindlog)
                {
                    String content = mRemindlog.getMsg();
                    // 自动生产msg只在这里执行
                    if ((null == content && mRemindlog.getTrigger() != 0)
                            || (null != content && content.indexOf(activity.getString(R.string.stranger)) != -1))
                    {
                        content = mRemindlog.genMsg(app);
                        mRemindlog.setMsg(content);
                        // When the log time is 0, the row shows the no-message string while the
                        // log keeps the generated text.
                        if (mRemindlog.getTime() == 0)
                        {
                            content = activity.getString(R.string.noremindmsg);
                        }
                    }
                    long ctime = System.currentTimeMillis();
                    if (mRemindDataItem.getRemindCreateTime() > 0)
                    {
                        // The create time is in seconds and is converted to milliseconds; for
                        // example, 1000 becomes 1,000,000.
                        ctime = mRemindDataItem.getRemindCreateTime() * 1000L; // ctimestamp单位为秒
                    }

                    // 经纬度
                    int dx = mRemindDataItem.getLongitude();
                    int dy = mRemindDataItem.getLatitude();
                    // If either coordinate's absolute value is below 100000, the reminder is
                    // deleted through RemindJson and skipped. For example, a longitude of 50000
                    // removes the reminder even when the latitude is valid.
                    if (Math.abs(dx) < 100000 || Math.abs(dy) < 100000)
                    {
                        RemindJson.deleteRemind(app, rid);
                        continue; // 无效地理位置
                    }

                    // 获取展示的地址
                    String showPlace = mRemindDataItem.getAddress();
                    if (null == showPlace || showPlace.equals(""))
                    {
                        // 如果地址为空，获取地址
                        Bundle paras = new Bundle();
                        paras.putInt("lng", dx);
                        paras.putInt("lat", dy);
                        paras.putInt("id", rid);
                        paras.putString("rand", String.valueOf(rid));
                        // refresh reads the "id" value from these paras to find the reminder
                        // again; the list row is shown with an empty address until that callback
                        // triggers another updateView.
                        app.getCacheManager().requestEvent(ValdaliaProtocol.THIRDAPI_GEO_CODING_GOOGLE, paras, this);
                    }
                    // The nearby suffix is added only to a real address, not to an empty one or
                    // the no-address placeholder string.
                    if (null != showPlace && !showPlace.equals("")
                            && !showPlace.equals(activity.getString(R.string.nothaveaddress)))
                    {
                        showPlace += "附近";
                    }

                    HashMap<String, Object> map = new HashMap<String, Object>();

                    // 头像图标
                    Bitmap icon = mRemindDataItem.getRemindBitmap(); // GOOGLE地图时从缓存取图
                    // A bitmap already cached on the item is reused, so the file lookup and the
                    // zoom calculation are skipped after the first successful load.
                    if (null == icon)
                    {
                        String curIconFileName = mRemindDataItem.getIcon();
                        // Only icon names starting with "remind" are used directly. After a static
                        // map is saved, setIcon stores the id string, so the next pass falls back
                        // to the recommended name, which is the file name the map image was saved
                        // under.
                        if (null == curIconFileName || !curIconFileName.startsWith("remind"))
                        {
                            curIconFileName = mRemindDataItem.getIconRecommendName();
                        }
                        icon = FileUtil.getImageFromLocal(curIconFileName, 2, false);
                        int zoom = 16;
                        // Wider radii get lower zoom levels so the circle fits the map; any radius
                        // other than the four listed keeps zoom 16.
                        if (mRemindDataItem.getRadius() == 1000)
                        {
                            zoom = 15;
                        }
                        else if (mRemindDataItem.getRadius() == 2000)
                        {
                            zoom = 14;
                        }
                        else if (mRemindDataItem.getRadius() == 5000)
                        {
                            zoom = 13;
                        }
                        else if (mRemindDataItem.getRadius() == 10000)
                        {
                            zoom = 11;
                        }

                        // Worked example: radius 2000 gives zoom 14 and (14 − 10) × 5 + 89 = 109;
                        // the default zoom 16 gives 119, and radius 10000 gives zoom 11 and 94.
                        // The value is sent as the "radius" parameter.
                        int pixelPerMeter = (zoom - 10) * 5 + 89;

                        // 尝试从网络获取图片，如果还未获取到
                        if (icon == null)
                        {
                            Bundle paras = new Bundle();
                            paras.putInt("lng", dx);
                            paras.putInt("lat", dy);
                            paras.putInt("id", rid);
                            paras.putInt("zoom", zoom);
                            paras.putInt("radius", pixelPerMeter);
                            app.getCacheManager().requestEvent(ValdaliaProtocol.EVENT_REMIND_NET_STATICMAP_GOOGLE, paras,
                                    this);
                        }
                        else
                        {
                            // 设置图片
                            mRemindDataItem.setRemindBitmap(icon);
                        }
                    }

                    // 图片
                    map.put("icon", icon);
                    // 用户名:提醒标题
                    map.put("title",name + mRemindDataItem.getTitle());
                    // 提醒ID
                    map.put("remindid", String.valueOf(rid));
                    // 提醒内容
                    map.put("message", content);
                    // 提醒创建时间
                    map.put("ctime", "创建时间:" + FuncUtils.descriptTime(ctime));
                    // 提醒状态
                    map.put("status", mRemindDataItem.getState());
                    // 提醒新消息的气泡值
                    if (mRemindDataItem.getNewLogCount() > 0)
                    {
                        // The badge shows the count as text up to 999 and "..." above that; for
                        // example, 12 becomes "12" and 1500 becomes "...".
                        map.put("tip", String.valueOf((mRemindDataItem.getNewLogCount() > 999) ? "..."
                                : mRemindDataItem.getNewLogCount()));
                    }
                    else
                    {
                        // A count of zero stores the boolean false instead of a string for the tip
                        // view.
                        map.put("tip", false);
                    }
                    // 提醒关联地址
                    map.put("address", showPlace);
                    // 将一条提醒信息加入列表
                    remindCountList.add(map);
                }
            }
            ZuLog.fileLog(TAG, "uid,remindCount:" + app.getUser_2().getUid() + "," + remindCountList.size());

            // Both branches return false; the only difference is whether the empty-list hint is
            // shown.
            if (remindCountList.size() > 0)
            { // 如有提醒，显示列表，隐藏空白页面图标
                pointLayout.setVisibility(View.GONE);
                return false;
            }
            else
            {
                pointLayout.setVisibility(View.VISIBLE);
                return false;
            }
        }
        return false;
    }

    private View findViewById(int id)
    {

        return activity.findViewById(id);
    }

    // 刷新完毕，更新视图
    @Override
    public void refresh(String protocol, String urlOfCache, Response response, Bundle paras)
    {
        // Only request codes 0 and 200 are processed; any other code shows the "message" value
        // from paras as a toast and ignores the response.
        int rcode = paras.getInt("requestCode");
        if (rcode != 0 && rcode != 200)
        {
            Toast.makeText(app.getBaseContext(), paras.getString("message"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (protocol.equals(ValdaliaProtocol.EVENT_REMIND_NET_STATICMAP_GOOGLE))
        {// 更新地图
            int rid = paras.getInt("id");
            if (rid <= 0)
            {
                return;
            }
            String remindId = String.valueOf(rid);
            ByteArrayOutputStream bout = null;
            try
            {
                final String LOCAL_DB_REMIND_GET_ONE = ValdaliaProtocol.LOCAL_DB_REMIND_GET_ONE;
                // The reminder is looked up again with the same paras, so the "id" placed in them
                // when the request was made selects the reminder.
                DataItem dataItem = app.getCacheManager().getDataItem(LOCAL_DB_REMIND_GET_ONE, paras);
                if (dataItem != null)
                {
                    RemindDataItem remindDataItem = (RemindDataItem)dataItem;
                    String filename = remindDataItem.getIconRecommendName(); // 查询原来的图片名字
                    BufferedInputStream bis = new BufferedInputStream(response.toStream());
                    Bitmap bitmap = BitmapFactory.decodeStream(bis);
                    if (bitmap != null)
                    {
                        bout = new ByteArrayOutputStream();
                        // 将图片压缩为PNG
                        bitmap.compress(Bitmap.CompressFormat.PNG, 0, bout);
                        byte[] bitBytes = bout.toByteArray();
                        int ret = FileUtil.saveImage(bitBytes, filename, 2);
                        // The item, the database and the view are updated only when saveImage
                        // returns 1. If the image is not saved, the item keeps no cached bitmap
                        // and the next updateView requests the map again.
                        if (ret == 1)
                        {
                            remindDataItem.setIcon(String.valueOf(rid));// 设置新的icon保存的本地文件名
                            DBModel dbModel = new DBModel(app.getDBAdapter()); // 更新数据库新icon的名字
                            ContentValues values = new ContentValues();
                            // The database column receives the file name, while the in-memory
                            // item's icon is set to the id string.
                            values.put("icon", filename);
                            dbModel.setTable("t_remind").where("remindid=?", remindId).values(values)
                                    .update();

                            // Rebuilding the list reads the newly saved file through the
                            // recommended name and caches the bitmap on the item.
                            updateView();
                        }
                    }
                }
            }
            catch (ResponseException e)
            {
                e.printStackTrace();
            }
        }
        else if (protocol.equals(ValdaliaProtocol.THIRDAPI_GEO_CODING_GOOGLE))
        {
            int rid = paras.getInt("id");
            if (rid <= 0)
            {
                return;
            }
            String remindId = String.valueOf(rid);

            String resultAddress = null;
            try
            {
                String jstr = response.getString();
                if (jstr == null)
                {
                    return;
                }
                JSONObject jObject = new JSONObject(jstr);
                // In org.json, getJSONObject throws JSONException when the key is missing, and
                // that exception is caught below and leaves resultAddress null.
                JSONObject jLocation = jObject.getJSONObject("location");
                if (jLocation == null)
                {
                    return;
                }
                JSONObject jAddress = jLocation.getJSONObject("address");
                if (jAddress == null)
                {
                    return;
                }
                jAddress.getString("country");
                String city = "";
                // Each part that is absent or JSON null becomes an empty string. The parts are
                // joined with no separator; for example, a city "A", a null street and a number
                // "5" give "A5".
                if (!jAddress.isNull("city"))
                {
                    city = jAddress.getString("city");
                }
                String street = "";
                if (!jAddress.isNull("street"))
                {
                    street = jAddress.getString("street");
                }
                String strnum = "";
                if (!jAddress.isNull("street_number"))
                {
                    strnum = jAddress.getString("street_number");
                }
                resultAddress = city + street + strnum;
            }
            catch (ResponseException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            // When parsing failed, nothing is written and the view is not rebuilt.
            if (resultAddress == null)
            {
                return;
            }
            // The address is written to the cached item and to the t_remind row; the nearby suffix
            // is added only for display during the next updateView.
            DataItem dataItem = app.getCacheManager().getDataItem(ValdaliaProtocol.LOCAL_DB_REMIND_GET_ONE, paras);
            if (dataItem != null)
            {
                RemindDataItem remindDataItem = (RemindDataItem)dataItem;
                remindDataItem.setAddress(resultAddress);
                DBModel dbModel = new DBModel(app.getDBAdapter()); // 更新数据库中的地址
                ContentValues values = new ContentValues();
                values.put("address", resultAddress);
                dbModel.setTable("t_remind").where("remindid=?", remindId).values(values).update();

                updateView();
            }
        }
    }

    /**
     * One task is started for each unrecognised member uid while the list is being built; the uid
     * is passed in the stranger field rather than as an execute parameter.
     */
    class GetStrangerInfo extends AsyncTask<String, Void, Void>
    {
        String stranger;

        public GetStrangerInfo(String stranger)
        {
            this.stranger = stranger;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            return null;
        }
    }
}

/*
 * Shows the log of one remind, found by the "id" intent extra in the app's cache, as a list of
 * rows whose total height is set from the rows. init reads the cached item and the radius from its
 * JSON setting, then updateLogView calls updateLog to turn each Remindlog into a map row keyed by
 * the adapter's column names. A tapped row's location text is parsed by gotoMap to open a map
 * preview. The activity registers with the app for incoming packets, rebuilds the list when a
 * command-20 packet names this remind, and unregisters in onDestroy.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.valdalia.client.ValdaliaProtocol;
import com.valdalia.client.beans.Remindlog;
import com.valdalia.client.cache.RemindDataItem;
import com.valdalia.client.events.IUpdateUIListener;
import com.valdalia.client.packets.ErrorPacket;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.in.RemindMessagePacket;
import com.valdalia.client.widget.RemindlogAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RemindLogActivity extends Activity implements IUpdateUIListener{

    /**
     * Id of the shown remind, used both for the cache lookup and to filter incoming packets in
     * beginUpdateUI.
     */
    private int id;
    private ListView listview;
    /**
     * Rows handed to the adapter; updateLog clears and refills it, and each map's keys match the
     * from-array built in updateLogView.
     */
    private ArrayList<HashMap<String,Object>> listItem=new ArrayList<HashMap<String,Object>>();
    private ValdaliaApp app;
    private RemindlogAdapter contactAdapter;
    private TextView titleTV;
    private RemindDataItem item;
    /**
     * Radius text from the item's JSON setting, added as the third field of every "lonlat" value;
     * it stays "" when the setting is null or has no "radius".
     */
    private String remindRadius="";
    public static final int REQUEST_REMIND_EDIT = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so both calls come first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.remind_log);
        listview=(ListView)findViewById(R.id.myremind_listview);
        titleTV = (TextView)findViewById(R.id.myremind_titlename);

        this.app = (ValdaliaApp) this.getApplication();
        // Paired with removeUpdateUIListener in onDestroy; beginUpdateUI posts its refresh through
        // runOnUiThread.
        this.app.registerUIUpdateListener(this);
        init();
    }

    public void init(){
        Intent intnet = getIntent();
        // Assumes the intent carries extras; a missing "id" key gives 0.
        this.id = intnet.getExtras().getInt("id");
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        // The cached item is used below without a null check, so the id must exist in the cache.
        item = (RemindDataItem) app.getCacheManager().getDataItem(ValdaliaProtocol.LOCAL_DB_REMIND_GET_ONE,bundle);
        String title = item.getTitle();
        // An empty or null title leaves the layout's own title text in place.
        if(title!=null && !title.equals("")){
            titleTV.setText(item.getTitle());
        }

        String setting = item.getSetting();
        if(setting!=null){
            JSONObject settingObj;
            try {
                settingObj = new JSONObject(setting);
                // getString throws JSONException when "radius" is absent; it is caught and
                // remindRadius keeps its previous value.
                remindRadius = settingObj.getString("radius");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        updateLogView();
    }

    /**
     * Rebuilds listItem from the item's log list, skipping null entries. Category 1 entries carry
     * a location: trigger 1 marks an "in" row, trigger 2 an "out" row, and any other trigger shows
     * the message text. All other categories show only the message. Rows that fall back to the
     * message are dropped when it is null or empty.
     */
    public void updateLog(){
        ArrayList<Remindlog> logItem = item.getLogList();
        this.listItem.clear();
        if(logItem!=null){
            for(int i=0;i< logItem.size();i++)
            {
                Remindlog log = logItem.get(i);
                if(log==null)
                    continue;
                HashMap<String, Object> map = new HashMap<String, Object>();
                String message = log.getMsg();

                if(log.getCategory()==1){
                    map.put("remindItemId", log.getRemindId());
                    // Format is "lon,lat,radius", for example "116397000,39908000,1000"; gotoMap
                    // splits it at the first and last comma and parses the first two fields as
                    // ints.
                    map.put("lonlat", log.getLongitude()+","+log.getLatitude()+","+remindRadius);
                    map.put("icon", true);
                    if (log.getTrigger() == 1) {
                        map.put("who", log.getWho(app));
                        map.put("other", "");
                        map.put("othericon", false);
                        map.put("in", true);
                        map.put("out", false);
                        map.put("remindmass", log.getTrigger(app));
                    }else if (log.getTrigger() == 2) {
                        map.put("who", log.getWho(app));
                        map.put("other", "");
                        map.put("othericon", false);
                        map.put("out", true);
                        map.put("in", false);
                        map.put("remindmass", log.getTrigger(app));
                    }else {
                        if (message == null|| message.equals(""))
                            continue;
                        map.put("other", message);
                        map.put("othericon", true);
                        map.put("out", false);
                        map.put("in", false);
                        map.put("who", "");
                        map.put("remindmass", "");
                    }
                }else{
                    if (message == null|| message.equals(""))
                        continue;
                    map.put("other", message);
                    map.put("othericon", true);
                    map.put("remindmass", "");
                    map.put("out", false);
                    map.put("in", false);
                    map.put("who", "");
                    map.put("remindMass", "");
                    map.put("icon", false);
                }

                listItem.add(map);
            }
        }
    }


    /**
     * A new adapter is built on each call, so every refresh re-reads the whole log. The list
     * height is then set to cover every row, assuming all rows are as tall as row 0: with 3 rows
     * of 60px and a 2px divider the height is 3*60 + 2*2 + 8 = 192.
     */
    public void updateLogView(){
        updateLog();
        contactAdapter = new RemindlogAdapter(this, listItem,                  //listItem
            R.layout.remind_logitem,                              //ListItem的XML序列
            new String[] {"remindItemId","othericon","other","in","out","who","remindmass","lonlat","icon"},
            new int[] {R.id.myremind_item_id,R.id.myremind_item_iconother,R.id.myremind_item_other,R.id.myremind_item_iconin,
                    R.id.myremind_item_iconout,R.id.myremind_item_who,R.id.myremind_item_massage,R.id.myremind_item_lonlat,R.id.myremind_right_icon}
        );
        listview.setAdapter(contactAdapter);
        // With no rows there is no row 0 to measure, so sizing is skipped.
        if (this.listItem.isEmpty())
            return;
        View listItem = contactAdapter.getView(0, null, listview);
        // measure(0, 0) passes MeasureSpec UNSPECIFIED for both sides, so the row reports its
        // natural height.
        listItem.measure(0, 0);
        int totalHeight;
        int height = listItem.getMeasuredHeight();
        ViewGroup.LayoutParams params = listview.getLayoutParams();
        int heig = listview.getDividerHeight() * (this.listItem.size() - 1);
        totalHeight = this.listItem.size() * height+heig+8;
        params.height = totalHeight;
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
    }

    /**
     * Opens NewRemindActivity in edit mode for this remind and finishes this screen at once.
     */
    public void remindSetting(View view) {
        Intent intent = new Intent(this, NewRemindActivity.class);
        intent.putExtra("action", "edit");
        intent.putExtra("remindId", id);
        startActivityForResult(intent, REQUEST_REMIND_EDIT);
        this.finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * The view is a list row; its hidden lonlat text decides the map point. Rows with an empty
     * text, or with lon and lat both 0, open nothing. Zoom is 16 by default and 15, 14, 13 or 12
     * for radii of 1000, 2000, 5000 and 10000. For example, "116397000,39908000,2000" gives lon
     * 116.397, lat 39.908 and zoom 14.
     */
    public void gotoMap(View view){
        TextView tvLonLat = (TextView)view.findViewById(R.id.myremind_item_lonlat);
        String latlon=tvLonLat.getText().toString();

        if(!latlon.equals("")){
            int lon=Integer.parseInt(latlon.substring(0, latlon.indexOf(",")));
            int lat=Integer.parseInt(latlon.substring(latlon.indexOf(",")+1, latlon.lastIndexOf(",")));

            if(lon!=0 || lat!=0){
                String radiusText = latlon.substring(latlon.lastIndexOf(",")+1, latlon.length());
                // A row built with an empty remindRadius ends in a comma, so the radius becomes 0
                // and the zoom stays 16.
                int radius = radiusText.equals("") ? 0 : Integer.parseInt(radiusText);
                Intent intent=app.getPreviewActivity(this);
                float flon = (float)(lon/1E6);
                float flat = (float)(lat/1E6);
                float fradius = (float)radius;
                int zoom = 16;
                if(radius==1000)
                    zoom = 15;
                else if(radius==2000)
                    zoom = 14;
                else if(radius==5000)
                    zoom = 13;
                else if(radius==10000)
                    zoom = 12;
                intent.putExtra("lat", flat);
                intent.putExtra("lon",  flon);
                // The map center comes from the remind item itself, while lat/lon mark the logged
                // point.
                intent.putExtra("center_lng",(float)(item.getLongitude()/1E6));
                intent.putExtra("center_lat",(float)(item.getLatitude()/1E6));
                intent.putExtra("radius", fradius);
                TextView view1 = (TextView)view.findViewById(R.id.myremind_item_massage);
                intent.putExtra("title", "提醒地图");
                intent.putExtra("zoom", zoom);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.app.removeUpdateUIListener(this);
    }

    @Override
    public void beginUpdateUI(InPacket packet) {
        if (!(packet instanceof ErrorPacket)) {
            switch (packet.getCommand()) {
                case 20:
                    RemindMessagePacket ePacket = (RemindMessagePacket) packet;
                    Remindlog log = new Remindlog();
                    log.setData(ePacket.getText());
                    int rid = log.getRemindId();

                    // A non-positive remind id marks the packet with pass 1 and skips any refresh.
                    if(rid<=0){
                        packet.setPass(1);
                        break;
                    }

                    // Only messages for the remind shown here trigger a rebuild, on the UI thread.
                    if(rid==this.id)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                updateLogView();
                            }
                        });

                    break;

                default:

            }
        }
    }
}

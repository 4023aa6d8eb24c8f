/*
 * Adds click handlers for the main screen on top of MsgCursorHandler. Each public method that
 * takes a View is a click target: it reads values from the clicked row's TextViews, then starts an
 * activity, calls into the map, contact or remind view, or sends a cache-manager request.
 * showToastView goes through the inherited main-looper handler, and onClick opens a map preview of
 * a reminder's area.
 */
package com.valdalia.client.model;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.ValdaliaProtocol;
import com.valdalia.client.activity.MessageCtrlActivity;
import com.valdalia.client.activity.NewRemindActivity;
import com.valdalia.client.activity.PopActivity;
import com.valdalia.client.activity.R;
import com.valdalia.client.cache.DataItem;
import com.valdalia.client.cache.RemindDataItem;
import com.valdalia.client.cache.ValdaliaCacheManager;
import com.valdalia.client.widget.ZuDialog;

import java.util.ArrayList;

public class UserCommonHandler extends MsgCursorHandler implements View.OnClickListener {


	private static final String TAG = "UserCommonHandler";

	public UserCommonHandler(IBaseActivity a) {
		super(a);
	}

	@Override
	public boolean init() {
		boolean flg = super.init();
		return flg;
	}

	/**
	 * Packs the text under "text" as code 96, so the toast is shown on the main looper whatever
	 * thread calls this.
	 */
	@Override
	public void showToastView(String text) {
		Message msg = new Message();
		msg.what = 96;
		Bundle bundle = new Bundle();
		bundle.putString("text", text);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	public void getPosition(View v) {
		MobclickAgent.onEvent(activity, "24");
		// The phone comes from the contactitem_phone TextView in the clicked view's parent row.
		// The map tab is checked before the network test, so it stays checked even when the
		// settings dialog appears instead of the lookup.
		TextView tvPhone = (TextView) ((View)v.getParent())
				.findViewById(R.id.contactitem_phone);
		String phone = tvPhone
				.getText().toString();
		btnMap.setChecked(true);
		if (!app.isNetWorkAvailable()) {
			new ZuDialog(activity).showNetWorkSetDialog();
		} else {
			mapView.getPositonsByHttp(phone);
			mapView.setTip(phone);
		}
	}

	public void cannotGetPosition(View v) {
		TextView tvPhone = (TextView) ((View)v.getParent())
				.findViewById(R.id.contactitem_phone);
		String phone = tvPhone
				.getText().toString();
		showInviteDialog(phone);
	}

	public void addReceiver(View v) {
		Intent intent = new Intent(activity, PopActivity.class);
		intent.putExtra("style", 6);
		activity.startActivityForResult(intent, 1);
	}

	public void addRemind(View v) {
		ValdaliaCacheManager cmgr = app.getCacheManager();
		if (cmgr != null) {
			@SuppressWarnings("unchecked")
			ArrayList<DataItem> list = cmgr
					.request("valdalia://remind.local.db.get.list");
			if (list != null) {
				// Nothing happens if the cache manager or the remind list is null. With 5 or more
				// reminders only a toast appears; otherwise NewRemindActivity starts with request
				// code 35.
				if (list.size() >= 5) {
					Toast.makeText(activity.getBaseContext(), "提醒不能大于5个",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent1 = new Intent(activity,
							NewRemindActivity.class);
					activity.startActivityForResult(intent1,
							35);
					// 进入新增提醒界面
				}
			}
		}
	}

	public void messageCtrl(View v) {
		Intent intent2 = new Intent(activity,
				MessageCtrlActivity.class);
		activity.startActivity(intent2);
	}

	public void enterRemind(View v) {
		TextView tvStatus = (TextView) v.findViewById(R.id.remindlistitem_status);
		if (tvStatus != null) {
			TextView tvId = (TextView) v.findViewById(R.id.remindlistitem_phone);
			// Both TextViews must hold numeric text, since Integer.valueOf throws
			// NumberFormatException on anything else.
			int status = Integer.valueOf(tvStatus.getText().toString());
			int id = Integer.valueOf(tvId.getText().toString());
			// Not yet a profile: load it from the local DB and reread the item. If it is still not
			// a profile, fetch it over HTTP with this as the callback and return without opening
			// the log.
			if (status != DataItem.State_PROFILE) {
				Bundle local_bundle = new Bundle();
				local_bundle.putInt("id", id);
				app.getCacheManager().request(
						ValdaliaProtocol.LOCAL_DB_REMIND_GET_PROFILE,
						local_bundle, null);
				RemindDataItem item = (RemindDataItem) app.getCacheManager()
						.getDataItem(ValdaliaProtocol.LOCAL_DB_REMIND_GET_ONE,
								local_bundle);
				if (item.getState() != DataItem.State_PROFILE) {
					Bundle bundle = new Bundle();
					bundle.putInt("rid", id);
					bundle.putBoolean("enter", true);
					bundle.putString("url", "http://api.locator.example/R/?action=profile&rid=" + id);
					app.getCacheManager().request(
							ValdaliaProtocol.HTTP_REMIND_GET_PROFILE, bundle,
							this);
					return;
				} else {
					// The profile is now present locally, so the remind list and its tip are
					// refreshed before the log opens.
					remindView.updateView();
					showRemindNumberTip(-1);
				}
			}
			gotoRemindLogActivity(id);
		}
	}

	@Override
	public void logme(View v) {
		MobclickAgent.onEvent(activity, "22");
	}

	public void clearSearchKey(View v) {
		contactView.clearSearchKey();
	}
	
	public void getFocus(View v){
		mapView.selectFriend(v);
	}
	
	public void checkFriend(View v){
		mapView.checkFriend(v);
	}
	
	@Override
	public void onClick(View v) {
		// The id TextView sits three parents above the clicked view, in the remind list item.
		if (v.getParent() != null){
			View layoutContent = (View)(v.getParent());
			if (layoutContent != null){
				if (layoutContent.getParent() != null){
					View viewRemindListItem = (View)(layoutContent.getParent());
					if (viewRemindListItem != null){
						if (viewRemindListItem.getParent() != null){
							View list = (View)(viewRemindListItem.getParent());
							TextView tvId = (TextView) list.findViewById(R.id.remindlistitem_phone);
							int id = Integer.valueOf(tvId.getText().toString());
							Bundle bundle = new Bundle();
							bundle.putInt("id", id);
							RemindDataItem item = (RemindDataItem) app
									.getCacheManager().getDataItem(ValdaliaProtocol.LOCAL_DB_REMIND_GET_ONE,
											bundle);
							if (item != null){
								int lon = item.getLongitude();
								int lat = item.getLatitude();
								// Both coordinates must be nonzero; they are stored as integers
								// scaled by 1e6.
								if (lon != 0 && lat != 0){
									int radius = item.getRadius();
									// The radius sets the preview zoom: 1000 gives 15, 2000 gives
									// 14, 5000 gives 13 and 10000 gives 12, while any other radius
									// keeps 16.
									int zoom = 16;
									if (radius == 1000){
										zoom = 15;
									}else if (radius == 2000){
										zoom = 14;
									}else if (radius == 5000){
										zoom = 13;
									}else if (radius == 10000){
										zoom = 12;
									}
									Intent intent = app.getPreviewActivity(activity);
									// For example, a lon of 116397000 becomes 116.397f.
									float flon = (float) (lon / 1E6);
									float flat = (float) (lat / 1E6);
									float fradius = (float) (radius );
									intent.putExtra("lat", flat);
									intent.putExtra("lon", flon);
									intent.putExtra("radius", fradius);
									intent.putExtra("title", item.getTitle()+"-地图预览");
									intent.putExtra("addr", item.getAddress());
									intent.putExtra("zoom", zoom);
									activity.startActivity(intent);
								}
								
							}
						}
					}
				}
			}
		}
	}
}

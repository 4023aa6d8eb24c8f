/*
 * Runs one background lookup through NetWorkLocation, stores any result as the current user's
 * position, then passes it to the subclass's handle on the UI thread. A short toast is shown
 * before the lookup and another when it yields nothing.
 */
package com.valdalia.client.location;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.Position;

public abstract class GetPositionAsync extends AsyncTask<Void, Void, Position>{
	private Activity activity;
	private ValdaliaApp app;
	
	public GetPositionAsync(Activity activity) {
		this.activity = activity;
		app = (ValdaliaApp)activity.getApplication();
	}
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Toast.makeText(activity, "正在请求位置...", Toast.LENGTH_SHORT).show();
	}


	@Override
	protected Position doInBackground(Void... params) {
		NetWorkLocation nwl = new NetWorkLocation(app);
		
		Location loc = nwl.getLocation();
		Position pos = null;
		if (loc != null) {
			pos = new Position();
			// Accuracy is cast to short, so the fractional metres are dropped, e.g. 35.8 becomes
			// 35.
			pos.setAccuracy((short)loc.getAccuracy());
			pos.setLat((float) loc.getLatitude());
			pos.setLon((float) loc.getLongitude());
			pos.setTime(loc.getTime());
			
			// 设置自己的位置
			app.getUser_2().setPosition(pos);
		}
		return pos;
	}
	
	
	
	@Override
	protected void onPostExecute(Position pos) {
		// A null result means both the cell cache and the remote lookup failed; handle is then not
		// called at all.
		if (pos == null) {
			Toast.makeText(activity, "请求位置失败", Toast.LENGTH_SHORT).show();
		}else {
			this.handle(pos);
		}
	}

	public abstract void handle(Position pos);

}

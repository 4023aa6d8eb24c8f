/*
 * Uploads positions through the cache manager and asks the server for corrected (offset)
 * coordinates. uploadPosition queues an event whose Bundle carries the position and passes this
 * object as the callback; refresh, the CacheCallback method, checks the reply and on status 1
 * records that same position as app.lastUploadPosition. offset is a blocking HTTP call that sends
 * coordinates as integer microdegrees with the user's auth string, converts the returned values
 * back to degrees, and saves any returned dictionary table locally. It returns null when there is
 * no user, no response, a status other than 1, or bad JSON.
 */
package com.valdalia.client.net;

import android.os.Bundle;
import android.widget.Toast;

import com.valdalia.client.ValdaliaProtocol;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.Position;
import com.valdalia.client.cache.CacheCallback;
import com.valdalia.client.cache.Response;
import com.valdalia.client.cache.ResponseException;
import com.valdalia.client.util.DBAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class Geocoders implements CacheCallback  {
	
	private static final String TAG="Geocoder";
	private ValdaliaApp app;
	public Geocoders(ValdaliaApp app) {
		this.app=app;
	}
	public void uploadPosition(Position loc,int request) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("position", loc);
		bundle.putInt("request", request);
		app.getCacheManager().requestEvent(ValdaliaProtocol.EVENT_POSITION_UPLOAD, bundle, this);
	}
	public Position offset(Position loc) {
		Position position;
		if(app.getUser_2()==null){
			position=null;
		}else{
			// Coordinates are truncated to integer microdegrees, so a longitude of 121.4737 is
			// sent as 121473700.
			String result=HttpHandle.httpRequest
					(app, "http://api.app.example/P/?action=offset&uid="+app.getMasterUid()+
							"&lng="+(int)(loc.getLon()*1E06)+"&lat="+(int)(loc.getLat()*1E06)+"&accuracy="+loc.getAccuracy()+
							"&key="+app.getUser_2().getAuthStr());
			if(result==null){
				position=null;
			}else{
				try {
					JSONObject object=new JSONObject(result);
					if(object.getInt("status")!=1){
						position=null;
					}else{
						position=new Position();	
						JSONObject data=object.getJSONObject("data");
						// The reply is also in microdegrees; dividing 31230400 by 1E06 gives back
						// 31.2304.
						float lng=data.getInt("lng");
						position.setLat((float)((float)data.getInt("lat")/1E06));
						position.setLon((float)(lng/1E06));
						//返回的偏移字典表存入本地数据库
						String table=data.getString("table");
						// A missing table key throws and makes the whole result null, while an
						// empty string only skips the save.
						if(table!=null && !"".equals(table)){
							 DBAdapter db=app.getDBAdapter();
							 if(db!=null){
								 db.saveDictionary(table);
							 }
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					position=null;
				}
			}
		}
		return position;
	}

	@Override
	public void refresh(String protocol, String url, Response response, Bundle bundle) {
		int code = bundle.getInt("requestCode");
	
		// A requestCode of 0 or 200 counts as success; any other code shows the bundle's message
		// as a toast and skips parsing.
		if (code != 0 && code != 200 ) {
			String msg = bundle.getString("message");
			Toast.makeText(app.getBaseContext(), msg, Toast.LENGTH_SHORT).show();
		} else {
			try {
				String ret=response.getString();
				if (protocol.equals(ValdaliaProtocol.EVENT_POSITION_UPLOAD)) {
					
					JSONObject object=new JSONObject(ret);
					if(object!=null&&object.getInt("status")==1)
					{
						// The position read back here is the one put into the bundle by
						// uploadPosition, so lastUploadPosition advances only after the server
						// confirms with status 1.
						app.lastUploadPosition=(Position)bundle.getSerializable("position");
					}
					
				}
			} catch (ResponseException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
}

/*
 * Fetches a list of apps from a remote service when the screen opens and shows them in the
 * app_list view through a ZuAdapter. Each app becomes one map holding its name, link, icon and
 * description. Icons already on disk are loaded at once, and the rest are fetched by GetIconTask.
 * Each finished icon download reloads every icon from the shared maps field and rebinds the list.
 * Tapping a row runs gotoApp, which reads that row's link and name, asks for confirmation, and on
 * the positive button starts DownloadTask with the link.
 */
package com.valdalia.client.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.valdalia.client.events.IOnTaskFinish;
import com.valdalia.client.net.GetIconTask;
import com.valdalia.client.net.HttpAsync;
import com.valdalia.client.util.DownloadTask;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.widget.DialogBase;
import com.valdalia.client.widget.ZuAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListActivity extends BaseActivity {
	
	ListView listView;
	/**
	 * Shared between handle, which replaces it with a new list on each successful reply, and the
	 * icon callbacks, which reread it later.
	 */
	ArrayList<HashMap<String,Object>> maps;
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.applist);
		
		 // updateList uses listView, which is only assigned just after the request is started.
		 new getAppAsync("正在请求数据...", this).execute();
			
		listView =(ListView)findViewById(R.id.app_list);
		
	}

	public void updateList(ArrayList<HashMap<String,Object>> appMaps){
		// Keys and view ids are matched by position: name to app_name, link to app_link, img to
		// app_icon and desc to app_desc; the iconUrl entry is kept only for updateIcon.
		ZuAdapter adapter = new ZuAdapter(this, appMaps,
				R.layout.appitem, new String[] {"name","link","img","desc"}, new int[] { R.id.app_name,R.id.app_link,R.id.app_icon,R.id.app_desc });
		listView.setAdapter(adapter);
		
	}
	
	 public class getAppAsync extends HttpAsync {
	    	public getAppAsync(String tip,Context context){
				super();
				String uri = "http://api.service.example/gettopapps.php?client=1";
				init(context,uri);
				setProgressBar(tip);
			}
			@Override
			public void handle(String content){
				try {
					
				// A null reply or any status other than 1 leaves the list unchanged. A
				// JSONException, including a missing field in any entry, is printed, and because
				// updateList runs only after the loop, nothing is shown.
				if(content != null)
				{

					JSONObject object = new JSONObject(content);
					int status = object.getInt("status");
					switch(status){
						case 1:

							maps = new ArrayList<HashMap<String,Object>>();
							JSONObject data = object.getJSONObject("data");

							JSONArray res = data.getJSONArray("res");
							for(int i=0;i<res.length();i++){
								JSONObject app = res.getJSONObject(i);
								HashMap<String,Object> map = new HashMap<String,Object>(); 
								map.put("name",app.getString("name"));
								map.put("link", app.getString("link"));
								String iconUrl = app.getString("icon");
								map.put("iconUrl",iconUrl);
								// There are three outcomes: an empty URL gets the default icon, a
								// cached image gets its Drawable, and otherwise the map has no img
								// entry until the download callback fills one in.
								if(iconUrl!=null&&!"".equals(iconUrl)){
									if(FileUtil.isImageExit(iconUrl,2)){
								 		Drawable drawable = FileUtil.getIcon(AppListActivity.this,iconUrl,R.drawable.icon);
								 		map.put("img",drawable);
								 					 	}
									else{
										// 图标下载完成后刷新列表
										new GetIconTask(new FinishLoadIcon(){
											@Override
											public void taskFinished(Object data) {
												// Uses the maps field rather than the local map, so
												// the callback sees the whole list; every entry's
												// icon is reloaded, not just this one.
												updateIcon(maps);
												
											}}).execute(iconUrl);
										
									}
								}else{
									// Here img holds an int resource id, whereas the cached branch
									// stores a Drawable.
									map.put("img",R.drawable.icon);
								}
								map.put("desc",app.getString("desc"));
								maps.add(map);
							}
							updateList(maps);
							break;
				        }
			      }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

	    }
	 
	 
	  public void gotoApp(View view) {
		  
		  TextView tvLink = (TextView)view.findViewById(R.id.app_link);
		  TextView tvName = (TextView)view.findViewById(R.id.app_name);
		  // The download URL is read back from the row's app_link view, which the adapter filled
		  // from the link key.
		  String apkUrl = (String)tvLink.getText();
		  
		  	Resources res = getResources();
			String title = res.getString(R.string.tip);
			String msg = "确认安装"+tvName.getText()+"?";
			String ok = res.getString(R.string.ok);
			String cancel = res.getString(R.string.cancel);
			// createDialog takes the cancel text before the ok text; only the positive button
			// reaches PositiveHandle.
			AlertDialog dialog = new DownloadDialog(this,apkUrl).createDialog(title, msg,
					cancel, ok);
			dialog.show();

		  
	  }
	  
	  /**
	   * Does nothing itself; the anonymous subclass in handle overrides taskFinished.
	   */
	  class FinishLoadIcon implements IOnTaskFinish{
		
		@Override
		public void taskFinished(Object data) {
  		
		}}
	  
	  public void updateIcon(ArrayList<HashMap<String,Object>> maps){
		  
		  for(HashMap<String,Object> map:maps){
			  // Reloads every entry with R.drawable.icon as the fallback, so entries that held the
			  // int default id now hold a Drawable.
			  Drawable drawable = FileUtil.getIcon(this,(String)map.get("iconUrl"),R.drawable.icon);
		 	  map.put("img",drawable);
		  }
		  updateList(maps);
	  }
	  
	  public class DownloadDialog extends DialogBase{

			String url;
			DownloadDialog(Context context,String url) {
				super(context);
				this.url = url;
			}

			@Override
			protected void PositiveHandle(DialogInterface dialogInterface, int which) {
				// Downloads the URL captured when the dialog was built for the tapped row.
				new DownloadTask(AppListActivity.this).execute(url);
				
			}
		}

}

/*
 * Asks the server whether a newer Android build exists and, when the reply carries a download
 * link, offers it in a dialog that starts the download once the user confirms. The constructor
 * builds the GET query from the user's uid and the running version, then passes it to the
 * inherited task. handle parses the JSON reply after the request finishes.
 */
package com.valdalia.client.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valdalia.client.Valdalia;
import com.valdalia.client.activity.R;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.util.DownloadTask;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.widget.DialogBase;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionAsync extends HttpAsync{

	private Activity activity;
	public CheckVersionAsync(Activity activity,FriendDataItem user,String tip)
	{
		this.activity=activity;
		// init must run before setProgressBar, because the spinner is built from the context that
		// init stores.
		String uri=Valdalia.CHECK_NEW_VERSION+"?phone="+user.getUid()+"&platform=Android&version="+Valdalia.VERSION;
		this.init(activity,uri);
		this.setProgressBar(tip);
	}
	

	@Override
	public void handle(String content) {
		try
		{
			if(content!=null)
			{
				JSONObject jo=new JSONObject(content);
				if(jo.getInt("status")==1)
				{
					String newVersion=jo.getString("data");
					// Any data string containing "http" counts as a link; any other value under
					// status 1 is treated as no update.
					if(newVersion!=null&&newVersion.indexOf("http")>-1)
					{
						showNewVersionDialog(newVersion);
					}
					else
					{
						hasNoNewVersionHandle();
					}
					// The check time is saved only for a status-1 reply, whether or not an update
					// was offered; failed or unparsable replies leave it unchanged.
					Preferences.storeLatestVersionCheckTime(System.currentTimeMillis());
				}
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		
	}
	
	public void showNewVersionDialog(String url)
	{
		AlertDialog dialog = new NewVersionDialog(activity,url).createDialog(R.string.tip,R.string.askdownnewversion, R.string.cancel,R.string.ok);
		dialog.show();
	}
	public class NewVersionDialog extends DialogBase
	{
		String url;
		NewVersionDialog(Context context,String url) {
			super(context);
			this.url=url;
		}
		@Override
		protected void PositiveHandle(DialogInterface dialogInterface, int which) {
			// The download is given the outer activity rather than the dialog's context.
			new DownloadTask(CheckVersionAsync.this.activity).execute(url);
		}
	}
	/**
	 * Empty hook that subclasses can override to react when no newer version is offered.
	 */
	public void hasNoNewVersionHandle()
	{
		
	}

}

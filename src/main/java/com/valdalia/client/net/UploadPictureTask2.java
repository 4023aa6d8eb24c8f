/*
 * AsyncTask that shows a progress dialog and uploads the image through HttpHandle on a background
 * thread. On the UI thread it then hides the dialog and passes the result to the listener. The
 * reply is parsed from its first brace, and only status 1 counts as success. Any exception gives
 * null, including a reply without a brace.
 */
package com.valdalia.client.net;

import android.app.Activity;
import android.os.AsyncTask;

import com.valdalia.client.Valdalia;
import com.valdalia.client.events.IOnTaskFinish;
import com.valdalia.client.widget.ZuProcess;

import org.json.JSONObject;

/**
 * 带进度框的图片上传。结果：服务器文件名，无文件名时为"true"，失败为null
 */
public class UploadPictureTask2 extends AsyncTask<Void, Integer, String> {
	private IOnTaskFinish listener;
	private String fileName;
	private String uid;
	private ZuProcess process;

	public UploadPictureTask2(Activity activity, String progressTip, IOnTaskFinish listener, String fileName, String uid) {
		this.listener = listener;
		this.fileName = fileName;
		this.uid = uid;
		process = new ZuProcess(activity);
		process.setProgressBar(progressTip);
	}

	@Override
	protected void onPreExecute() {
		process.startProgressBar();
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			// uid is sent in the phone field.
			String reply = HttpHandle.openConnection(Valdalia.UPLOAD_PICTURE_URL, "filename=" + fileName + "&phone=" + uid, fileName);
			JSONObject object = new JSONObject(reply.substring(reply.indexOf("{")));
			if (object.getInt("status") != 1)
				return null;
			JSONObject data = object.optJSONObject("data");
			// A data object lacking filename counts as success without a name, so the caller gets
			// "true".
			return data != null && data.has("filename") ? data.getString("filename") : "true";
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		process.stopProgressBar();
		listener.taskFinished(result);
	}
}

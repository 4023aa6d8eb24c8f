/*
 * Base for GET tasks: a subclass calls init with a context and a full URI, optionally chooses a
 * progress style, then executes the task. The request runs in the background, and handle receives
 * the body on the UI thread; a null body produces a toast instead. The chosen progress indicator
 * is started before the request and stopped after it, according to processType.
 */
package com.valdalia.client.net;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valdalia.client.util.MD5;
import com.valdalia.client.widget.ZuProcess;

/**
 * 通用的网络请求Task. 用于GET请求
 * 
 */
public abstract class HttpAsync extends AsyncTask<String, Integer, String> {
	String uri;
	Context context;
	byte processType = 0;	//1=标题进度条，2=spinner
	String tip="";
	ZuProcess process=null;
	
	/**
	 * @param context 上下文
	 * @param uri 完整的uri地址
	 */
	public void init(Context context, String uri) {
		this.uri = uri;
		this.context = context;
	}

	/**得到随机数及验证码(访问接口时需要用到)。用于Http Get请求
	 * @return
	 */
	public static String getSuffix() {
		// rand is the current time in milliseconds; for a 13-digit value, characters 2 to 8 give a
		// 7-digit slice that is hashed, characters 9 to 19 of that hash are kept, and the salted
		// second hash yields the 4-character ap.
		long _rand = System.currentTimeMillis();
		String rand = _rand + "";
		String ap = rand.substring(2, 9);
		ap = MD5.md5(ap, false).substring(9, 20);
		ap = MD5.md5("APP_SALT" + ap, false).substring(6, 10);
		return "rand=" + rand + "&ap=" + ap;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.startProgress();
	}

	@Override
	protected String doInBackground(String... params) {
		return HttpHandle.httpRequest(context,uri);
	}

	@Override
	protected void onPostExecute(String content) {
		if (content != null)
			handle(content);
		else
			Toast.makeText(context, "网络访问失败，请稍后再试！", Toast.LENGTH_SHORT).show();
		// Progress stops only after handle returns, and it also stops when the request failed.
		this.stopProgress();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}
	//设置Spinner进度条
	public void setProgressBar(String tip) {
		// A null tip leaves processType at 0, so startProgress and stopProgress do nothing;
		// calling either setProgressBar again replaces the earlier process and type.
		if(tip!=null) {
			processType=2;
			process=new ZuProcess(context);
			process.setProgressBar(tip);
		}
	}
	// 设置标题栏进度条
	public void setProgressBar(ProgressBar progressBar) {
		if (progressBar != null) {
			processType = 1;
			process=new ZuProcess(context);
			process.setProgressBar(progressBar);
		}
	}

	/**
	 * Called on the UI thread only with non-null content.
	 */
	public abstract void handle(String content);
	
	public void startProgress() {
		if (processType == 1)
			process.startTitleProgressBar();
		else if (processType == 2)
			process.startProgressBar();
	}

	public void stopProgress() {
		if (processType == 1)
			process.stopTitleProgressBar();
		else if (processType == 2)
			process.stopProgressBar();
	}
}

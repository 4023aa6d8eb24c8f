/*
 * Runs on its own thread to fetch a friend-id string, from Sina Weibo when isWeibo is 2 or from QQ
 * when it is 3, using FriendListAdapte. It calls handle on this worker thread, not the UI thread,
 * and only when ids were found.
 */
package com.valdalia.client.widget;

import android.app.Activity;

import com.valdalia.client.model.FriendListAdapte;
import com.valdalia.client.util.Preferences;

/** 
 * 异步获取微博好友列表
 */
public abstract class WeiboContactTask extends Thread {
	private FriendListAdapte listAdapte;
	private int isWeibo;
	private String friendIds;
	
	/** 
	 * 构造函数
	 * @param isweibo
	 * 		是weibo还是qq
	 * @param activity
	 * 		调用页面
	 */
	public WeiboContactTask(int isweibo, Activity activity){
		this.isWeibo = isweibo ;
		this.listAdapte = new FriendListAdapte(activity,null);
	}
	
	@Override
	public void run() {
		//获取微博朋友
		if(isWeibo==2){
			if(listAdapte.sinaFriendInit()){
				friendIds= listAdapte.getfriendIds();
			}
		}
		//获取QQ朋友
		else if(isWeibo==3){
			String uid = Preferences.getQQUid();
			String access_token = Preferences.getQQToken();
			String QQ_UID=uid;
			String QQ_KEY=access_token;
			// Builds a follow-list request from the stored QQ uid and token, asking for 30 entries
			// per page. The start index is passed separately.
			String QQ_URL="https://graph.qq.com/relation/get_idollist?access_token="+QQ_KEY+"&oauth_consumer_key=YOUR_QQ_APP_ID&openid="+QQ_UID+"&format=json&reqnum=30";	
			if (listAdapte.qqFriendInit(QQ_URL,"&startindex=0")) {
				friendIds= listAdapte.getfriendIds();
			}
		}
		// Any other isWeibo value, a failed fetch or an empty result skips the callback.
		if (friendIds!=null&&!friendIds.equals("")) {
			handle(friendIds);
		}
	}
	
	/** 
	 * 获取到好友id后执行回调方法
	 * @param friendIds
	 */
	public abstract void handle(String friendIds);

}

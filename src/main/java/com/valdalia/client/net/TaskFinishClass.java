/*
 * Receives the result of a chat image upload. That is the server's file name, or "true" when the
 * server gave none, in which case the message's own image URL is sent. On null nothing is sent.
 */
package com.valdalia.client.net;

import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.DBMessage;
import com.valdalia.client.events.IOnTaskFinish;

/**
 * 聊天图片上传完成后发送该消息；失败时消息保持未发送(-1)，登录后重发
 */
public class TaskFinishClass implements IOnTaskFinish {
	private DBMessage msg;
	private ValdaliaApp app;

	public TaskFinishClass(DBMessage msg, ValdaliaApp app) {
		this.msg = msg;
		this.app = app;
	}

	public void taskFinished(Object data) {
		if (data != null) {
			String name = "true".equals(data) ? msg.getImageUrl() : (String) data;
			app.im_send(msg.getReceiverUid(), msg.getId(), msg.getMsgbody(), name, msg.getXy(), msg.getCategory());
		}
	}
}

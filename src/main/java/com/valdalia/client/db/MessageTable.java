/*
 * Declares the SQLite schema for the mail table and rebuilds a MessageItem from one of its rows.
 * Sender, receiver, ctime, read status, category and receiverStatus are declared not null without
 * a default, so every insert must supply them. parseCursor reads columns by name from whatever row
 * the cursor is on and returns null for a null or empty cursor. No conversion exists in the other
 * direction, so callers build insert values themselves.
 */
package com.valdalia.client.db;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.valdalia.client.beans.MessageItem;

/**
 * 
 * @ClassName MessageTable
 * @Description 信件表的字段抽取
 * 
 */

public class MessageTable implements BaseColumns {

	public static final String TAG = "Message-Table";

	public static final String TABLE_NAME = "t_mail";

	/**
	 * 发件人地址id
	 */
	public static final String FIELD_MESSAGE_SENDER_ID = "senderuid";

	/**
	 * 收件人地址id
	 */
	public static final String FIELD_MESSAGE_RECEIVER_ID = "receiveruid";

	/**
	 * 邮件类别
	 */
	public static final String FIELD_MESSAGE_CATEGORY = "category";

	/**
	 * 读取状态
	 */
	public static final String FIELD_MESSAGE_READ_STATUS = "readStatus";

	/**
	 * 接收状态
	 */
	public static final String FIELD_MESSAGE_RECEIVER_STATUS = "reciverStatus";

	/**
	 * 创建时间
	 */
	public static final String FIELD_MESSAGE_CTIME = "ctime";

	/**
	 * 位置
	 */
	public static final String FIELD_MESSAGE_POSITION = "position";

	/**
	 * 邮件类型
	 */
	public static final String FIELD_MESSAGE_TYPE = " ";

	/**
	 * 邮件uuid
	 */
	public static final String FIELD_MESSAGE_UUID = "uuid";

	/**
	 * 邮件正文
	 */
	public static final String FIELD_MESSAGE_MESSAGE_BODY = "msgbody";

	/**
	 * 头像地址
	 */
	public static final String FIELD_MESSAGE_URL = "url";

	/**
	 * 备注
	 */
	public static final String FIELD_MESSAGE_MEMO = "memo";

	/**
	 * With autoincrement, SQLite never reuses the _id of a deleted row, so row ids only grow. memo
	 * defaults to an empty string, and body, position, url and uuid may be null.
	 */
	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "( _id integer primary key autoincrement,"
	        + FIELD_MESSAGE_SENDER_ID + " text not null," + FIELD_MESSAGE_RECEIVER_ID + " text not null,"
	        + FIELD_MESSAGE_CTIME + " long not null," + FIELD_MESSAGE_READ_STATUS + " integer not null,"
	        + FIELD_MESSAGE_CATEGORY + " integer not null," + FIELD_MESSAGE_MESSAGE_BODY + " text , "
	        + FIELD_MESSAGE_POSITION + " text, " + FIELD_MESSAGE_URL + " text,"
	        + "receiverStatus" + " interger not null," + FIELD_MESSAGE_UUID + " long,"
	        + FIELD_MESSAGE_MEMO + " text default '')";

	/**
	 * Projection for queries feeding parseCursor. Each name parseCursor looks up must be in it,
	 * because getColumnIndex returns -1 for an absent column.
	 */
	public final static String[] TABLE_COLUMNS = { _ID, FIELD_MESSAGE_SENDER_ID, FIELD_MESSAGE_RECEIVER_ID,
	        FIELD_MESSAGE_POSITION, FIELD_MESSAGE_READ_STATUS, FIELD_MESSAGE_CATEGORY, FIELD_MESSAGE_MESSAGE_BODY,
	        FIELD_MESSAGE_URL, FIELD_MESSAGE_RECEIVER_STATUS, FIELD_MESSAGE_MEMO, FIELD_MESSAGE_CTIME, FIELD_MESSAGE_UUID };

	/**
	 * @Title: parseCursor
	 * @Description: 解析数据库返回
	 * @param @param cursor
	 * @param @return
	 * @return MessageItem
	 * @throws
	 */
	public static MessageItem parseCursor(Cursor cursor) {
		// The caller must move the cursor onto a row first, since checking the count does not
		// change its position.
		MessageItem msgItem = null;
		if (cursor == null || cursor.getCount() == 0) {
			Log.w(TAG, "数据解析出错");
		} else {
			msgItem = new MessageItem();
			int category = cursor.getInt(cursor.getColumnIndex(MessageTable.FIELD_MESSAGE_CATEGORY));
			msgItem.setCategory(category);
			int readStatus = cursor.getInt(cursor.getColumnIndex(MessageTable.FIELD_MESSAGE_READ_STATUS));
			msgItem.setReadStatus(readStatus);
			String body = cursor.getString(cursor.getColumnIndex(MessageTable.FIELD_MESSAGE_MESSAGE_BODY));
			msgItem.setMessage(body);
			int receiverStatus = cursor.getInt(cursor.getColumnIndex(MessageTable.FIELD_MESSAGE_RECEIVER_STATUS));
			msgItem.setReceiveStatus(receiverStatus);
			long time = cursor.getLong(cursor.getColumnIndex(MessageTable.FIELD_MESSAGE_CTIME));
			msgItem.setTime(time);
			// _id becomes the item's row id, which is kept separate from the uuid read next.
			int _id = cursor.getInt(cursor.getColumnIndex(MessageTable._ID));
			msgItem.setRowId(_id);
			int uuid = cursor.getInt(cursor.getColumnIndex(MessageTable.FIELD_MESSAGE_UUID));
			msgItem.setUUid(uuid);

			String receiver = cursor.getString(cursor.getColumnIndex(MessageTable.FIELD_MESSAGE_RECEIVER_ID));
			msgItem.setReceiver(receiver);

			String sender = cursor.getString(cursor.getColumnIndex(MessageTable.FIELD_MESSAGE_SENDER_ID));
			msgItem.setSender(sender);
			String memo = cursor.getString(cursor.getColumnIndex(MessageTable.FIELD_MESSAGE_MEMO));
			msgItem.setMemo(memo);

			// position and url are passed on as raw strings, with no parsing here.
			String position = cursor.getString(cursor.getColumnIndex(MessageTable.FIELD_MESSAGE_POSITION));
			msgItem.setPosition(position);

			String icon = cursor.getString(cursor.getColumnIndex(MessageTable.FIELD_MESSAGE_URL));
			msgItem.setIcon(icon);
		}
		return msgItem;
	}
}

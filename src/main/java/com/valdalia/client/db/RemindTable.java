/*
 * Declares the SQLite schema for the remind table and turns one of its rows into a Remind.
 * parseCursor copies only remindid, title, icon, ctime, data and address. rsn, owner, type,
 * number, status and mtime stay in the table and are not set on the object. It logs a warning and
 * returns null for a null or empty cursor; otherwise it reads the row the cursor is positioned on.
 */
package com.valdalia.client.db;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.valdalia.client.beans.Remind;

/**
 * 
 * @ClassName: RemindTable
 * @Description: 提醒表
 * 
 */
public class RemindTable implements BaseColumns {

	public static final String TAG = "Remind-Table";

	public static final String TABLE_NAME = "t_remind";

	public static final String FIELD_REMIND_RSN = "rsn";

	/**
	 * 服务器id
	 */
	public static final String FIELD_REMIND_ID = "remindid";

	public static final String FIELD_REMIND_OWNER = "owner";

	/**
	 * 标题
	 */
	public static final String FIELD_REMIND_TITLE = "title";

	/**
	 * 提醒图标url
	 */
	public static final String FIELD_REMIND_ICON = "icon";

	/**
	 * 提醒类型
	 */
	public static final String FIELD_REMIND_TYPE = "type";

	/**
	 * 提醒数量
	 */
	public static final String FIELD_REMIND_NUMBER = "number";

	/**
	 * 提醒附加内容
	 */
	public static final String FIELD_REMIND_DATA = "data";

	/**
	 * 状态
	 */
	public static final String FIELD_REMIND_STATUS = "status";

	/**
	 * 地址
	 */
	public static final String FIELD_REMIND_ADDRESS = "address";

	/**
	 * 创建时间
	 */
	public static final String FIELD_REMIND_CTIME = "ctime";

	/**
	 * 修改时间
	 */
	public static final String FIELD_REMIND_MTIME = "mtime";

	/**
	 * rsn, ctime and mtime are not null with a default of 0, status defaults to 0, and address
	 * defaults to an empty string. remindid has no default and may be left null.
	 */
	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(_id integer primary key,"
	        + FIELD_REMIND_RSN + " integer not null default 0," + FIELD_REMIND_ID + " integer," + FIELD_REMIND_OWNER
	        + " text," + FIELD_REMIND_TITLE + " text," + FIELD_REMIND_ICON + " text," + FIELD_REMIND_TYPE + " integer,"
	        + FIELD_REMIND_NUMBER + " integer," + FIELD_REMIND_DATA + " text," + FIELD_REMIND_STATUS
	        + " integer default 0," + FIELD_REMIND_ADDRESS + " text default ''," + FIELD_REMIND_CTIME
	        + " long not null default 0," + FIELD_REMIND_MTIME + " long not null default 0" + ")";

	/**
	 * Empties the table without dropping it.
	 */
	public static final String DELETE_TABLE = "delete from " + TABLE_NAME;

	public static final String[] TABLE_COLUMNS = { _ID, FIELD_REMIND_RSN, FIELD_REMIND_ID, FIELD_REMIND_OWNER,
	        FIELD_REMIND_TITLE, FIELD_REMIND_ICON, FIELD_REMIND_TYPE, FIELD_REMIND_NUMBER, FIELD_REMIND_DATA,
	        FIELD_REMIND_STATUS, FIELD_REMIND_ADDRESS, FIELD_REMIND_CTIME, FIELD_REMIND_MTIME };

	/**
	 * @Title: parseCursor
	 * @Description: 解析成提醒
	 * @param @param cursor
	 * @param @return
	 * @return Remind
	 * @throws
	 */
	public static Remind parseCursor(Cursor cursor) {
		Remind remind = null;
		if (cursor == null || cursor.getCount() == 0) {
			Log.w(TAG, "不能解析提醒，因为数据为空或者没有相关数据");
		} else {
			remind = new Remind();
			// remindid is read as text and parsed, so the row must hold a number there; a null
			// value would make Integer.valueOf throw.
			int id = Integer.valueOf(cursor.getString(cursor.getColumnIndex(FIELD_REMIND_ID)));
			remind.setRid(id);
			String title = cursor.getString(cursor.getColumnIndex(FIELD_REMIND_TITLE));
			remind.setTitle(title);
			String icon = cursor.getString(cursor.getColumnIndex(FIELD_REMIND_ICON));
			remind.setIcon(icon);

			long time = cursor.getLong(cursor.getColumnIndex(FIELD_REMIND_CTIME));
			remind.setTime(time);
			// The data column is handed to the object as its setting.
			String setting = cursor.getString(cursor.getColumnIndex(FIELD_REMIND_DATA));
			remind.setSetting(setting);
			String address = cursor.getString(cursor.getColumnIndex(FIELD_REMIND_ADDRESS));
			remind.setAddress(address);
		}
		return remind;
	}
}

/*
 * Declares the SQLite schema for the remindee table, with rows tagged by remindid and owner, and
 * maps a row to a Remindee. parseCursor returns null for a null or empty cursor; otherwise it
 * reads the current row by column name, so the caller must have positioned the cursor.
 */
package com.valdalia.client.db;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.valdalia.client.beans.Remindee;

/**
 * 
 * @ClassName: RemindeeTable
 * @Description: 被提醒人表
 * 
 */
public class RemindeeTable implements BaseColumns {

	public static final String TAG = "Remindee-Table";

	public static final String TABLE_NAME = "t_remindee";

	/**
	 * 提醒id
	 */
	public static final String FIELD_REMINDEE_ID = "remindid";

	/**
	 * 提醒所有者
	 */
	public static final String FIELD_REMINDEE_OWNER = "owner";

	/**
	 * 提醒数据
	 */
	public static final String FIELD_REMINDEE_DATA = "data";

	/**
	 * 创建时间
	 */
	public static final String FIELD_REMINDEE_CTIME = "ctime";

	/**
	 * Only ctime is required, so every insert must supply it; remindid, owner and data may be
	 * null.
	 */
	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(_id integer primary key,"
	        + FIELD_REMINDEE_ID + " integer," + FIELD_REMINDEE_OWNER + " text," + FIELD_REMINDEE_DATA + " text ,"
	        + FIELD_REMINDEE_CTIME + " long not null)";

	public static final String DELETE_TABLE = "delete from " + TABLE_NAME;

	public static final String[] TABLE_COLUMNS = { _ID, FIELD_REMINDEE_ID, FIELD_REMINDEE_OWNER, FIELD_REMINDEE_DATA,
	        FIELD_REMINDEE_CTIME };

	/**
	 * @Title: parseCursor
	 * @Description: 解析数据
	 * @param @param cursor
	 * @param @return
	 * @return Remindee
	 * @throws
	 */
	public static Remindee parseCursor(Cursor cursor) {
		Remindee item = null;
		if (cursor == null || cursor.getCount() == 0) {
			Log.w(TAG, "不能解析数据，因为数据为空或者没有相关数据");
		} else {
			item = new Remindee();

			String rid = cursor.getString(cursor.getColumnIndex(RemindeeTable.FIELD_REMINDEE_ID));
			// remindid is parsed from text, so a null or non-numeric value throws
			// NumberFormatException here.
			item.setRid(Integer.valueOf(rid));

			String data = cursor.getString(cursor.getColumnIndex(RemindeeTable.FIELD_REMINDEE_DATA));
			item.setData(data);

			long time = cursor.getLong(cursor.getColumnIndex(RemindeeTable.FIELD_REMINDEE_CTIME));
			item.setTime(time);

			String own = cursor.getString(cursor.getColumnIndex(RemindeeTable.FIELD_REMINDEE_OWNER));
			item.setOwner(own);
		}
		return item;
	}
}

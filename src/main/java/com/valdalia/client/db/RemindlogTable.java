/*
 * Declares the SQLite schema for the remind log table and converts Remindlog objects to and from
 * its rows. parseData fills ContentValues with every column except _id, and parseCursor reads the
 * same twelve columns back by name, so a field added to one side must be added to the other.
 * Coordinates pass through as the integers the object holds, with no scaling in either direction.
 * Both converters return null for null input, and parseCursor also does so for an empty cursor.
 */
package com.valdalia.client.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.valdalia.client.beans.Remindlog;

public class RemindlogTable implements BaseColumns {

	public static final String TAG = "Remindlog-Table";

	public static final String TABLE_NAME = "t_remindlog";

	/**
	 * 提醒id
	 */
	public static final String FIELD_REMINDLOG_ID = "remindid";

	/**
	 * 提醒所有者
	 */
	public static final String FIELD_REMINDLOG_OWNER = "owner";

	/**
	 * 提醒数据
	 */
	public static final String FIELD_REMINDLOG_DATA = "data";

	/**
	 * 状态
	 */
	public static final String FIELD_REMINDLOG_STATUS = "status";

	/**
	 * 消息
	 */
	public static final String FIELD_REMINDLOG_MSG = "msg";

	/**
	 * 位置经度
	 */
	public static final String FIELD_REMINDLOG_LNG = "lng";

	/**
	 * 位置纬度
	 */
	public static final String FIELD_REMINDLOG_LAT = "lat";

	/**
	 * 精度
	 */
	public static final String FIELD_REMINDLOG_ACCURACY = "accuracy";

	/**
	 * 地址(触发位置)
	 */
	public static final String FIELD_REMINDLOG_ADDRESS = "address";

	/**
	 * 触发类型
	 */
	public static final String FIELD_REMINDLOG_TRIGGER = "trigger";

	/**
	 * 触发类别
	 */
	public static final String FIELD_REMINDLOG_CATEGORY = "category";

	/**
	 * 创建时间
	 */
	public static final String FIELD_REMINDLOG_CTIME = "ctime";

	/**
	 * ctime is not null without a default, so every insert must provide it, and parseData always
	 * does. The coordinate, accuracy, trigger, category and status columns default to 0, while the
	 * text columns may be null.
	 */
	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(_id integer primary key,"
	        + FIELD_REMINDLOG_ID + " integer," +
	        FIELD_REMINDLOG_OWNER + " text," +
	        FIELD_REMINDLOG_DATA + " text ," +
	        FIELD_REMINDLOG_MSG + " text ," +
	        FIELD_REMINDLOG_LNG + " integer not null default 0," +
	        FIELD_REMINDLOG_LAT + " integer not null default 0," +
	        FIELD_REMINDLOG_ACCURACY + " integer not null default 0," +
	        FIELD_REMINDLOG_ADDRESS + " text ," +
	        FIELD_REMINDLOG_TRIGGER + " integer not null default 0," +
	        FIELD_REMINDLOG_CATEGORY + " integer not null default 0," +
	        FIELD_REMINDLOG_STATUS + " integer not null default 0," +
	        FIELD_REMINDLOG_CTIME + " long not null" +
	        ")";

	/**
	 * Removes all rows but keeps the table.
	 */
	public static final String DELETE_TABLE = "delete from " + TABLE_NAME;

	public static final String[] TABLE_COLUMNS = { _ID, FIELD_REMINDLOG_ID, FIELD_REMINDLOG_OWNER, FIELD_REMINDLOG_DATA,
	        FIELD_REMINDLOG_MSG, FIELD_REMINDLOG_LNG, FIELD_REMINDLOG_LAT, FIELD_REMINDLOG_CTIME,
	        FIELD_REMINDLOG_ACCURACY, FIELD_REMINDLOG_TRIGGER, FIELD_REMINDLOG_CATEGORY, FIELD_REMINDLOG_ADDRESS,
	        FIELD_REMINDLOG_STATUS };

	/**
	 * One-column projection that makes a query return the row count instead of row data.
	 */
	public static final String[] TABLE_COUNT = { "count(*)" };

	public static final int type_NORMAL = 0;

	/**
	 * @Title: parseData
	 * @Description: 解析数据
	 * @param @param item
	 * @param @return
	 * @return ContentValues
	 * @throws
	 */
	public static ContentValues parseData(Remindlog item) {
		// Returns null for a null item. _id is left out, so SQLite assigns it as the rowid on
		// insert.
		ContentValues cv = null;
		if (item == null) {

		} else {
			cv = new ContentValues();
			cv.put(FIELD_REMINDLOG_ID, item.getRemindId());
			cv.put(FIELD_REMINDLOG_OWNER, item.getOwner());
			cv.put(FIELD_REMINDLOG_DATA, item.getData());
			cv.put(FIELD_REMINDLOG_MSG, item.getMsg());
			cv.put(FIELD_REMINDLOG_LNG, item.getLongitude());
			cv.put(FIELD_REMINDLOG_LAT, item.getLatitude());
			cv.put(FIELD_REMINDLOG_ACCURACY, item.getAccuracy());
			cv.put(FIELD_REMINDLOG_TRIGGER, item.getTrigger());
			cv.put(FIELD_REMINDLOG_CATEGORY, item.getCategory());
			cv.put(FIELD_REMINDLOG_CTIME, item.getTime());
			cv.put(FIELD_REMINDLOG_STATUS, item.getStatus());
			cv.put(FIELD_REMINDLOG_ADDRESS, item.getAddress());

		}
		return cv;
	}

	/**
	 * @Title: parseCursor
	 * @Description: 解析数据
	 * @param @param cursor
	 * @param @return
	 * @return Remindlog
	 * @throws
	 */
	public static Remindlog parseCursor(Cursor cursor) {
		// Needs the cursor already on a row, since the count check does not move it.
		Remindlog item = null;
		if (cursor == null || cursor.getCount() == 0) {
			Log.w(TAG, "不能解析数据，因为数据为空或者没有相关数据");
		} else {
			item = new Remindlog();

			// remindid is parsed from text and has no default, so a null there throws
			// NumberFormatException.
			String rid = cursor.getString(cursor.getColumnIndex(RemindlogTable.FIELD_REMINDLOG_ID));
			item.setRemindId(Integer.valueOf(rid));

			String data = cursor.getString(cursor.getColumnIndex(RemindlogTable.FIELD_REMINDLOG_DATA));
			item.setData(data);

			String msg = cursor.getString(cursor.getColumnIndex(RemindlogTable.FIELD_REMINDLOG_MSG));
			item.setMsg(msg);

			long time = cursor.getLong(cursor.getColumnIndex(RemindlogTable.FIELD_REMINDLOG_CTIME));
			item.setTime(time);

			String own = cursor.getString(cursor.getColumnIndex(RemindlogTable.FIELD_REMINDLOG_OWNER));
			item.setOwner(own);

			int status = cursor.getInt(cursor.getColumnIndex(RemindlogTable.FIELD_REMINDLOG_STATUS));
			item.setStatus(status);

			// Longitude and latitude come back as the raw integers parseData stored. Unlike
			// FriendTable, nothing here divides by 1,000,000.
			int longitude = cursor.getInt(cursor.getColumnIndex(RemindlogTable.FIELD_REMINDLOG_LNG));
			item.setLongitude(longitude);

			int latitude = cursor.getInt(cursor.getColumnIndex(RemindlogTable.FIELD_REMINDLOG_LAT));
			item.setLatitude(latitude);

			int accuracy = cursor.getInt(cursor.getColumnIndex(RemindlogTable.FIELD_REMINDLOG_ACCURACY));
			item.setAccuracy(accuracy);

			int category = cursor.getInt(cursor.getColumnIndex(RemindlogTable.FIELD_REMINDLOG_CATEGORY));
			item.setCategory(category);

			String address = cursor.getString(cursor.getColumnIndex(RemindlogTable.FIELD_REMINDLOG_ADDRESS));
			item.setAddress(address);

			int trigger = cursor.getInt(cursor.getColumnIndex(RemindlogTable.FIELD_REMINDLOG_TRIGGER));
			item.setTrigger(trigger);

		}
		return item;
	}
}

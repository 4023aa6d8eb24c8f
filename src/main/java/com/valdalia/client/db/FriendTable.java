/*
 * Defines the SQLite schema for the friend table and converts between its rows and FriendDataItem
 * objects. CREATE_TABLE builds the table, TABLE_COLUMNS is the projection that parseCursor
 * expects, and parseData produces the ContentValues used to write a friend. Both converters use
 * the same location encoding: coordinates are stored as integer millionths of a degree and
 * restored by dividing by 1,000,000. Each converter returns null for null input, and parseCursor
 * also returns null for a cursor with no rows.
 */
package com.valdalia.client.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.valdalia.client.beans.Position;
import com.valdalia.client.cache.FriendDataItem;

/**
 * 
 * @ClassName: FriendTable
 * @Description: 好友表
 * 
 */
public class FriendTable implements BaseColumns {

	public static final String TAG = "Friend-Table";

	public static final String TABLE_NAME = "t_friend";

	/**
	 * 好友的 <b>数据库</b> id <b>不是服务器端使用的唯一id</b>
	 */
	public static final String FIELD_FRIEND_CODE = "code";

	/**
	 * 好友的 <b>唯一id</b>
	 */
	public static final String FIELD_FRIEND_UID = "uid";

	/**
	 * 好友的电话
	 */
	public static final String FIELD_FRIEND_PHONE = "phone";

	/**
	 * 好友的验证状态
	 */
	public static final String FIELD_FRIEND_VERIFY_STATUS = "verifyStatus";

	/**
	 * 本地名称
	 */
	public static final String FIELD_FRIEND_LOCAL_NAME = "localname";

	/**
	 * 好友的昵称
	 */
	public static final String FIELD_FRIEND_NICK_NAME = "nickname";

	/**
	 * 好友的心情
	 */
	public static final String FIELD_FRIEND_FEELING = "feeling";

	/**
	 * 头像地址
	 */
	public static final String FIELD_FRIEND_ICON = "icon";

	/**
	 * 位置分享
	 */
	public static final String FIELD_FRIEND_SHARE = "share";

	/**
	 * 经度
	 */
	public static final String FIELD_FRIEND_LNG = "longitude";

	/**
	 * 纬度
	 */
	public static final String FIELD_FRIEND_LAT = "latitude";

	/**
	 * 所有者
	 */
	public static final String FIELD_FRIEND_MASTER = "master";

	/**
	 * 位置时间
	 */
	public static final String FIELD_FRIEND_PTIME = "ptime";

	/**
	 * 精度
	 */
	public static final String FIELD_FRIEND_ACCURACY = "accuracy";

	/**
	 * 地址
	 */
	public static final String FIELD_FRIEND_ADDRESS = "address";

	/**
	 * 好友是否已经在线
	 */
	public static final String FIELD_FRIEND_ONLINE = "online";

	/**
	 * 类别
	 */
	public static final String FIELD_FRIEND_CATEGORY = "category";

	/**
	 * 缩写
	 */
	public static final String FIELD_FRIEND_SHOU_PIN = "shoupin";

	/**
	 * 全拼
	 */
	public static final String FIELD_FRIEND_QUAN_PIN = "quanpin";

	/**
	 * 创建时间
	 */
	public static final String FIELD_FRIEND_CTIME = "ctime";

	/**
	 * 修改时间
	 */
	public static final String FIELD_FRIEND_MTIME = "mtime";

	/**
	 * _id is an integer primary key, so SQLite makes it an alias of the rowid and assigns it when
	 * it is not given. uid and master must be supplied. share defaults to -1, and the other
	 * numeric columns default to 0. SQLite does not enforce the varchar lengths.
	 */
	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(_id integer primary key,"
	        + FIELD_FRIEND_CODE + " integer default 0," + FIELD_FRIEND_UID + " varchar(32) not null ,"
	        + FIELD_FRIEND_MASTER + " varchar(32) not null ," + FIELD_FRIEND_PHONE + " varchar(32) default null ,"
	        + FIELD_FRIEND_VERIFY_STATUS + " integer default 0," + FIELD_FRIEND_LOCAL_NAME
	        + " varchar(128) default null ," + FIELD_FRIEND_NICK_NAME + " varchar(128) default null ,"
	        + FIELD_FRIEND_FEELING + " varchar(255) default null ," + FIELD_FRIEND_ICON
	        + " varchar(128) default null ," + FIELD_FRIEND_SHARE + " integer default -1,"
	        + FIELD_FRIEND_ONLINE + " integer default 0," + FIELD_FRIEND_LNG + " integer default 0,"
	        + FIELD_FRIEND_LAT + " integer default 0," + FIELD_FRIEND_ACCURACY + " integer default 0,"
	        + FIELD_FRIEND_PTIME + " long not null default 0," + FIELD_FRIEND_ADDRESS + " text,"
	        + FIELD_FRIEND_SHOU_PIN + " text," + FIELD_FRIEND_QUAN_PIN + " text," + FIELD_FRIEND_CATEGORY
	        + " integer not null default 0," + FIELD_FRIEND_CTIME + " long not null default 0," + FIELD_FRIEND_MTIME
	        + " long not null default 0" + ")";

	/**
	 * Removes every row but keeps the table and its schema.
	 */
	public static final String DELETE_TABLE = "delete from " + TABLE_NAME;

	/**
	 * Query projection whose order differs from CREATE_TABLE. This is harmless because parseCursor
	 * finds each column by name, but every column parseCursor reads must stay listed, or
	 * getColumnIndex returns -1.
	 */
	public final static String[] TABLE_COLUMNS = { _ID, FIELD_FRIEND_CODE, FIELD_FRIEND_UID, FIELD_FRIEND_MASTER,
	        FIELD_FRIEND_PHONE, FIELD_FRIEND_VERIFY_STATUS, FIELD_FRIEND_LOCAL_NAME, FIELD_FRIEND_NICK_NAME,
	        FIELD_FRIEND_FEELING, FIELD_FRIEND_ICON, FIELD_FRIEND_SHARE, FIELD_FRIEND_ONLINE, FIELD_FRIEND_LNG,
	        FIELD_FRIEND_LAT, FIELD_FRIEND_ACCURACY, FIELD_FRIEND_ADDRESS, FIELD_FRIEND_PTIME, FIELD_FRIEND_SHOU_PIN,
	        FIELD_FRIEND_QUAN_PIN, FIELD_FRIEND_CTIME, FIELD_FRIEND_MTIME, FIELD_FRIEND_CATEGORY };

	/**
	 * @Title: parseCursor
	 * @Description: 解析cursor，并生成好友实例对象
	 * @param @param cursor
	 * @param @return
	 * @return FriendDataItem
	 * @throws
	 */
	public static FriendDataItem parseCursor(Cursor cursor) {
		// Reads only the row the cursor is currently on. A non-zero count does not move the
		// cursor, so the caller must already have moved it onto a row.
		FriendDataItem item = null;
		if (cursor == null || cursor.getCount() == 0) {
			Log.w(TAG, "不能解析，因为数据为空或者没有相关数据");
		} else {
			item = new FriendDataItem();
			// Numeric columns are read as text and parsed with Integer.valueOf, so each must hold
			// digits. A null there would throw; the schema defaults cover these columns whenever
			// an insert omits them.
			int id = Integer.valueOf(cursor.getString(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_CODE)));
			item.setId(id);
			String uid = cursor.getString(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_UID));
			item.setUid(uid);
			String phone = cursor.getString(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_PHONE));
			item.setPhone(phone);

			// parseData writes a boolean, which is stored as 1 or 0. Any non-zero value reads back
			// as verified, and 0 reads back as not verified.
			int verify = Integer.valueOf(cursor.getString(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_VERIFY_STATUS)));
			item.setVerifyStatus(true);
			if (verify == 0) {
				item.setVerifyStatus(false);
			}
			String localName = cursor.getString(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_LOCAL_NAME));
			item.setLocalName(localName);
			String nickName = cursor.getString(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_NICK_NAME));
			item.setNickName(nickName);
			String feeling = cursor.getString(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_FEELING));
			item.setFeeling(feeling);
			String icon = cursor.getString(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_ICON));
			item.setIcon(icon);
			int share = Integer.valueOf(cursor.getString(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_SHARE)));
			item.setShare(share);

			// Converts stored millionths of a degree back to degrees. For example, a stored
			// 116397128 becomes 116.397128, held as a float of about 116.39713.
			float lon = Integer.valueOf(cursor.getString(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_LNG))) / 1000000f;
			float lat = Integer.valueOf(cursor.getString(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_LAT))) / 1000000f;
			int accuracy = Integer.valueOf(cursor.getString(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_ACCURACY)));
			// ptime has a not-null default of 0, so a friend saved without a position comes back
			// with time 0.
			long t = Long.valueOf(cursor.getString(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_PTIME)));
			String addr = cursor.getString(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_ADDRESS));
			// accuracy is narrowed to short, so values outside -32768..32767 wrap around.
			Position pos = new Position(lon, lat, (short) accuracy, addr, t);
			item.setPosition(pos);
			int online = cursor.getInt(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_ONLINE));
			item.setOnline(online);
			String shoupin = cursor.getString(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_SHOU_PIN));
			item.setShouPin(shoupin);
			String quanpin = cursor.getString(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_QUAN_PIN));
			item.setQuanPin(quanpin);
			int category = Integer.valueOf(cursor.getString(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_CATEGORY)));
			item.setCategory(category);

			// Only ctime is copied into the item's time. mtime is in the projection but is not
			// read.
			long time = cursor.getLong(cursor.getColumnIndex(FriendTable.FIELD_FRIEND_CTIME));
			item.setTime(time);

		}
		return item;
	}

	/**
	 * @Title: parseData
	 * @Description: 解析FriendDataItem 成ContentValues数据
	 * @param @param item
	 * @param @return
	 * @return ContentValues
	 * @throws
	 */
	public static ContentValues parseData(FriendDataItem item) {
		// Returns null for a null item. _id, code, ctime and mtime are never put, so an insert
		// leaves code, ctime and mtime at their default of 0, and an update leaves them unchanged.
		ContentValues cv = null;
		if (item == null) {

		} else {
			cv = new ContentValues();
			cv.put(FIELD_FRIEND_UID, item.getUid());
			cv.put(FIELD_FRIEND_PHONE, item.getPhone());
			cv.put(FIELD_FRIEND_VERIFY_STATUS, item.isVerifyStatus());
			cv.put(FIELD_FRIEND_LOCAL_NAME, item.getLocalName());
			cv.put(FIELD_FRIEND_NICK_NAME, item.getNickName());
			cv.put(FIELD_FRIEND_FEELING, item.getFeeling());
			cv.put(FIELD_FRIEND_ICON, item.getIcon());
			cv.put(FIELD_FRIEND_SHARE, item.getShare());
			cv.put(FIELD_FRIEND_ONLINE, item.getOnline());

			//location
			int longitude = 0;
			// Without a position, the row stores 0 for both coordinates, accuracy and ptime, plus
			// an empty address. parseCursor turns these back into a Position at 0,0 rather than
			// null.
			int latitude = 0;
			int accuracy = 0;
			String address = "";
			long time = 0;
			Position pos = item.getPosition();
			if (pos != null) {
				// Scales degrees to integer millionths. The cast truncates toward zero, so
				// -73.9857125 becomes -73985712 and digits past the sixth decimal are dropped.
				longitude = (int) (pos.getLon() * 1E06);
				latitude = (int) (pos.getLat() * 1E06);
				accuracy = pos.getAccuracy();
				address = pos.getAddress();
				time = pos.getTime();
			}
			cv.put(FIELD_FRIEND_LNG, longitude);
			cv.put(FIELD_FRIEND_LAT, latitude);
			cv.put(FIELD_FRIEND_ACCURACY, accuracy);

			cv.put(FIELD_FRIEND_PTIME, time);
			cv.put(FIELD_FRIEND_ADDRESS, address);
			cv.put(FIELD_FRIEND_CATEGORY, item.getCategory());
			cv.put(FIELD_FRIEND_SHOU_PIN, item.getShouPin());
			cv.put(FIELD_FRIEND_QUAN_PIN, item.getQuanPin());
		}
		return cv;
	}
}

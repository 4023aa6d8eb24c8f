/*
 * Stores and queries the chat client's local SQLite data: one-to-one, group and
 * friend-recommendation messages share one message table and are told apart by a category number,
 * next to tables for strangers, groups and their members, a coordinate dictionary and cell-tower
 * locations. Most data methods call open() first, which lazily gets one writable handle through
 * the nested helper and keeps it in a field shared by all methods. close() is empty, so that
 * handle stays open for the object's life. Most methods are synchronized on the instance and catch
 * every exception, reporting failure through null, false, -1 or 0 instead of throwing.
 * Conversation lists are built in two passes: getLatestMessageList makes one summary per
 * conversation, then statisticsUnreadMessage writes unread counts into that same list.
 */
package com.valdalia.client.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.valdalia.client.beans.CellInfo;
import com.valdalia.client.beans.DBMessage;
import com.valdalia.client.beans.Group;
import com.valdalia.client.beans.MessageStatistcItem;
import com.valdalia.client.beans.RecommendFriend;
import com.valdalia.client.cache.FriendDataItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reached mainly through getInstance, although the public constructor can also build separate
 * instances, each with its own helper and handle.
 */
public class DBAdapter {

	private final String TAG = "DBAdapter";

	private static final String DATABASE_NAME = "valdalia.db";
	/**
	 * Raising this number makes the helper run onUpgrade on existing files; that method only acts
	 * when the new version equals 5, so another value needs a matching branch there.
	 */
	private static final int DATABASE_VERSION = 5;

	private Context context = null;

	/**
	 * Single writable handle, filled lazily by open() and reused by every query; nothing here sets
	 * it back to null, so after the first successful open the same handle is always returned.
	 */
	private SQLiteDatabase db;

	/**
	 * Separate read handle filled only by openRead(); the data methods in this class work through
	 * db instead.
	 */
	private SQLiteDatabase readDB;

	/**
	 * Makes sure the shared handle is opened and returns it; the result is null if open() could
	 * not get a database.
	 */
	public SQLiteDatabase getSQLiteDB() {
		open();

		return db;
	}

	private DatabaseHelper dbHelper;

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static DBAdapter _instance = null;
	private final static String TABLENAME_MAIL = "t_mail";
	private final static String TABLENAME_STRANGER = "t_stranger";
	private final static String TABLENAME_DICTIONARY = "t_dictionary";
	private final static String TABLENAME_CELLLOCATION = "t_cell";
	private final static String TABLENAME_GROUP_MEMBER = "t_gmember";
	private final static String TABLENAME_GROUP = "t_group";

	/**
	 * One table for every kind of message. The code writes category 1 for ordinary received
	 * messages, 3 for group messages and 8 for friend recommendations, while saveOutMsgToDB stores
	 * whatever type it is given. reciverStatus is -1 while an outgoing message awaits
	 * confirmation; uuid holds the group id on group rows and the server message id once a send is
	 * confirmed; memo carries per-member notes or recommendation JSON.
	 */
	private static final String SQL_CREATE_MAIL = "create table "
			+ TABLENAME_MAIL
			+ "( _id integer primary key autoincrement,"
			+ "senderuid text not null,"
			+ "receiveruid text not null,"
			+ "ctime long not null,"
			+ "readStatus integer not null,"
			+ "category integer not null," + "msgbody text , " + "position text, " + "url text,"
			+ "reciverStatus interger not null,"
			+ "uuid long,"
			// 备注
			+ "memo text default ''" +
			")";
	/**
	 * Composite index over the sender/receiver pair that the conversation queries filter on.
	 */
	private static final String SQL_CREATE_INDEX = "create index msgIndex on "
			+ TABLENAME_MAIL + " (senderuid,receiveruid)";
	/**
	 * Keyed by the md5 string passed to saveStrangerInfo, so there is one row per hashed phone;
	 * the plain phone is optional.
	 */
	private static final String SQL_CREATE_STRANGER = "create table "
			+ TABLENAME_STRANGER + "( " + "md5 text primary key,"
			+ "phone text," + "url text," + "share integer,"
			+ "mood text,"
			+ "nick text" + ")";

	/**
	 * _id is the key getDictionary looks up, and x1/y1 come back as a two-element double array.
	 */
	private static final String SQL_CREATE_DICTIONARY = "create table "
			+ TABLENAME_DICTIONARY + "( _id integer primary key,"
			+ "x1 double,y1 double" + ")";

	/**
	 * Cells have no primary key, so saveCellLocation can add several rows for one cell; the lookup
	 * then keeps the last matching row.
	 */
	private static final String SQL_CREATE_CELLLOCATION = "create table "
			+ TABLENAME_CELLLOCATION + "( cid integer not null,"
			+ "lac integer not null," + "mcc integer not null,"
			+ "mnc integer not null," + "latitude double,"
			+ "longitude double," + "accuracy integer" + ")";

	/**
	 * Covers exactly the four columns that getCellLocationLLByID filters on.
	 */
	private static final String SQL_CREATE_CELL_INDEX = "create index cellIndex on "
			+ TABLENAME_CELLLOCATION + " (cid,lac,mcc,mnc)";

	/**
	 * _id is the local row id, rsn lets updateGroupId find the local record when the server reply
	 * arrives, and groupid is the server-side id that most group lookups filter on; status starts
	 * at 0.
	 */
	private static final String SQL_CREATE_GROUP = "create table "
			+ TABLENAME_GROUP + "(" + "_id integer primary key," + "rsn integer not null,"
			+ "groupid integer," + "owner text," + "title text,"
			+ "icon text," + "type integer," + "number integer,"
			+ "status integer default 0,"
			+ "ctime long not null" + ")"; 
	
	
	/**
	 * groupid here holds the local _id of the t_group row (addNewGroup writes the inserted row
	 * id), not the server groupid; only status 0 members are returned by getGroupMember, and a
	 * non-zero online maps to logged in.
	 */
	private static final String SQL_CREATE_GROUP_MEMBER = "create table " 
			+ TABLENAME_GROUP_MEMBER + "(" + "groupid integer not null,"
			+ "userid text not null," 
			+ "ctime long not null," 
			+ "status integer," + "icon text,"
			+ "nick text," 
			+ "mood text," 
			+ "share integer,"
			+ "online integer" + ")"; 
			
	/**
	 * Creates the instance on the first call and returns it afterwards; the context argument of
	 * later calls is ignored.
	 */
	public static DBAdapter getInstance(Context context) {
		if (_instance == null) {
			_instance = new DBAdapter(context);
		}

		return _instance;
	}

	/**
	 * Only builds the helper; the database file is created or upgraded later, when open() first
	 * asks the helper for a writable database.
	 */
	public DBAdapter(Context ctx) {

		this.context = ctx;
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * 保存群组消息
	 * @param msg
	 * @param myPhone
	 * @return
	 */
	public synchronized boolean saveGroupMessage(DBMessage msg,String myPhone){

		// Becomes true once the try block finishes; insert() catches its own errors and returns
		// -1, a value this method does not look at.
		boolean saveResult = false;
		try {
			open();
			ContentValues initialValues = new ContentValues();

			initialValues.put("senderuid", msg.getSenderUid());//发送者
			initialValues.put("receiveruid", myPhone);//接受者
			initialValues.put("ctime", msg.getCreateTime());//时间
			initialValues.put("readStatus", 0);//读取状态
			initialValues.put("reciverStatus",0);//接受状态
			// Category is fixed at 3 whatever msg.getCategory() says, so every row saved here is
			// handled as a group message by the list, unread and memo queries.
			initialValues.put("category",3);

			initialValues.put("msgbody", msg.getMsgbody());//消息
			initialValues.put("position", msg.getXy());//位置
			initialValues.put("url", msg.getImageUrl());//语音或图片url、
			// On group rows uuid carries the group id, which getChatMsgByGroup, updateReadStatus
			// and deleteGroupMessage match on.
			initialValues.put("uuid", msg.getUuid());	//群组标识

			insert(TABLENAME_MAIL, null, initialValues);

			saveResult = true;

		} catch (Exception e) {

		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}

		return saveResult;


	}
	
	/**
	 * 保存接收到的消息
	 * @param msg
	 * @param myPhone
	 */
	public synchronized void saveInMsgToDB(DBMessage msg, String myPhone) {
		try {
			open();
			ContentValues initialValues = new ContentValues();

			initialValues.put("senderuid", msg.getSenderUid());//发送者
			initialValues.put("receiveruid", myPhone);//接受者
			initialValues.put("ctime", msg.getCreateTime());//时间
			initialValues.put("readStatus", 0);//读取状态
			initialValues.put("reciverStatus",0);//接受状态
			
			
			// Any incoming category other than 3 is stored as 1; e.g. a message with category 5 is
			// saved as 1 and a group message keeps 3, so this method never writes category 8,
			// which saveRecommendFriend writes.
			int type = 1;
			if(msg.getCategory() == 3){
				type = msg.getCategory();
			}
			initialValues.put("category",type);

			initialValues.put("msgbody", msg.getMsgbody());//消息
			initialValues.put("position", msg.getXy());//位置
			initialValues.put("url", msg.getImageUrl());//语音或图片url、
			initialValues.put("uuid", msg.getUuid());	//群组标识

			insert(TABLENAME_MAIL, null, initialValues);

		} catch (Exception e) {

		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}
	}

	
	/**
	 * 保存时时回复的消息
	 * @param msg
	 * @param myPhone
	 */
	public synchronized void saveInSysMsgToDB(DBMessage msg, String myPhone) {
		try {
			open();
			ContentValues initialValues = new ContentValues();

			initialValues.put("senderuid", msg.getSenderUid());//发送者
			initialValues.put("receiveruid", myPhone);//接受者
			initialValues.put("ctime", msg.getCreateTime());//时间
			// Stored already read (1), unlike saveInMsgToDB, so statisticsUnreadMessage never
			// counts these rows.
			initialValues.put("readStatus", 1);//读取状态
			initialValues.put("reciverStatus",0);//接受状态
			// Always category 1, so the row shows up in the one-to-one conversation with its
			// sender.
			initialValues.put("category",1);
			initialValues.put("msgbody", msg.getMsgbody());//消息
			initialValues.put("position", msg.getXy());//位置
			initialValues.put("url", msg.getImageUrl());//语音或图片url、
			initialValues.put("uuid", msg.getUuid());	//群组标识

			insert(TABLENAME_MAIL, null, initialValues);

		} catch (Exception e) {

		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 保存自己发送的消息
	 * @param tranUid
	 * @param senderUid
	 * @param receiveUid
	 * @param msgBody
	 * @param position
	 * @param url
	 * @param type
	 * @return
	 */
	public synchronized int saveOutMsgToDB(int tranUid, String senderUid,
			String receiveUid, String msgBody, String position, String url, int type){
		// Stays -1 when the insert fails or throws; otherwise it holds the new _id, which
		// getFailureMessage later returns and updateMessageSendStatus takes as messageId.
		int newId = -1;

		try {
			open();
			ContentValues initialValues = new ContentValues();

			initialValues.put("uuid", tranUid);//透传标识
			initialValues.put("senderuid", senderUid);//发送者
			initialValues.put("receiveruid", receiveUid);//接受者
			// The timestamp is taken on the device at save time, not supplied by the caller.
			initialValues.put("ctime", System.currentTimeMillis());//时间
			initialValues.put("readStatus", 1);//读取状态
			initialValues.put("category", type);//消息类型

			initialValues.put("msgbody", msgBody);//消息
			initialValues.put("position", position);//位置
			initialValues.put("url", url);//语音或图片url
			// -1 marks the message as not yet acknowledged: getFailureMessage selects exactly
			// these rows, and updateMessageSendStatus only changes rows still at -1.
			initialValues.put("reciverStatus", -1);//发送状态

			newId = insert(TABLENAME_MAIL, null, initialValues);

		} catch (Exception e) {

		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}
		return newId;
	}

	/**
	 * 保存或更新陌生人信息
	 * @param originPhone
	 * @param md5Phone
	 * @param icon
	 * @param share
	 * @param mood
	 * @param nick
	 * @return
	 */
	public synchronized int saveStrangerInfo(String originPhone, String md5Phone,
			String icon,int share,String mood,String nick){
		// Holds the new rowid on the insert path and the number of updated rows on the update
		// path, so its meaning depends on which branch ran; updating one existing stranger returns
		// 1, and -1 means failure.
		int newId = -1;

		Cursor cursor = null;

		try {
			open();

			// The existence check on md5 decides between insert and update, making the method an
			// upsert keyed by md5Phone.
			cursor = db.query(TABLENAME_STRANGER, new String[]{"md5"}, "md5 = ?",new String[]{md5Phone}, null, null, null);
			if(cursor == null || cursor.getCount() == 0){

				ContentValues initialValues = new ContentValues();

				initialValues.put("md5", md5Phone);
				
				// Null arguments are left out of the row, so those columns stay NULL on insert;
				// share is always written.
				if(originPhone != null){
					initialValues.put("phone", originPhone);
				}

				if(icon != null){
					initialValues.put("url", icon);
				}

				initialValues.put("share", share);

				if(mood != null){
					initialValues.put("mood", mood);
				}

				if(nick != null){
					initialValues.put("nick", nick);
				}

				newId = insert(TABLENAME_STRANGER, null, initialValues);
			}else{

				ContentValues cv = new ContentValues();

				// On update, null arguments leave stored values untouched; e.g. passing only a new
				// nick keeps the saved phone, url and mood but still overwrites share.
				if(originPhone != null){
					cv.put("phone", originPhone);
				}

				// The matched row already has this md5, so this rewrites the key with the same
				// value.
				if(md5Phone != null){
					cv.put("md5", md5Phone);
				}

				if(icon != null){
					cv.put("url", icon);
				}

				cv.put("share", share);

				if(mood != null){
					cv.put("mood", mood);
				}

				if(nick != null){
					cv.put("nick", nick);
				}

				newId = db.update(TABLENAME_STRANGER, cv, "md5 = ?", new String[]{md5Phone});
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(cursor != null){
					cursor.close();
				}
				close();
			} catch (Exception e) {
			}
		}
		return newId;
	}

	/**
	 * 添加组成员
	 * @param localId
	 * @param friend
	 * @return
	 */
	public synchronized long addMemberToGroup(int localId,FriendDataItem friend){

		// 0 is the result for a rejected localId; a failed insert yields -1 from insert() instead.
		long newId = 0;

		// localId is the local _id of the t_group row, the same value addNewGroup writes into
		// member rows.
		if(localId <= 0){


			return 0;
		}
		try {
			open();

			ContentValues memberValues = new ContentValues();

			memberValues.put("groupid", localId);
			memberValues.put("userid", friend.getUid());
			memberValues.put("ctime", System.currentTimeMillis());
			memberValues.put("status", 0);
			memberValues.put("icon", friend.getIcon());
			memberValues.put("mood", friend.getFeeling());
			memberValues.put("nick", friend.getNickName());
			memberValues.put("share", friend.getShare());
			
			
			newId = insert(TABLENAME_GROUP_MEMBER, null, memberValues);

		} catch (Exception e) {
		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}
		return newId;
	}

	/**
	 * 创建一个新的群
	 * @param group
	 * @return
	 */
	public synchronized long addNewGroup(Group group){

		// Receives the local _id of the new group row, which is also written into each member's
		// groupid; it is -1 if the group insert fails.
		int newId = -1;

		// A group whose member count is 0 or less is not stored, and 0 is returned.
		if(group.getNumber() <= 0){
			return 0;
		}

		try {
			open();
			ContentValues initialValues = new ContentValues();

			initialValues.put("rsn", group.getRstCode());
			initialValues.put("owner", group.getOwner());
			initialValues.put("type", group.getType());
			initialValues.put("groupid", group.getGroupId());
			initialValues.put("ctime", group.getCreatetime());
			initialValues.put("number", group.getNumber());
			initialValues.put("title", group.getTitle());
			initialValues.put("icon", group.getIcon());

			newId = insert(TABLENAME_GROUP, null, initialValues);
			
			/**
			 * 插入组成员
			 */
			HashMap<String, FriendDataItem>groupMembers = group.getGroupMember();
			// Map keys become userid values; each member's nick comes from getDisplayName, with a
			// fixed fallback label for friends without a name.
			Iterator<Map.Entry<String, FriendDataItem>> it = groupMembers.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, FriendDataItem> element = it.next();
				String key = element.getKey();
				FriendDataItem friend = element.getValue();
				
				ContentValues memberValues = new ContentValues();
				
				// Links the member to the local group row, not to the server groupid kept in
				// t_group.
				memberValues.put("groupid", newId);
				memberValues.put("userid", key);
				memberValues.put("ctime", System.currentTimeMillis());
				memberValues.put("status", 0);
				memberValues.put("icon", friend.getIcon());
				memberValues.put("mood", friend.getFeeling());
				String friendName = friend.getDisplayName("未知好友");
				memberValues.put("nick", friendName);
				memberValues.put("share", friend.getShare());
				
				// Members are inserted one at a time outside any transaction, so an exception
				// part-way keeps the group row and the members already written.
				insert(TABLENAME_GROUP_MEMBER, null, memberValues);
			}

		}catch(Exception e){
		}finally {
			try {
				close();
			} catch (Exception e) {
			}
		}

		return newId;

	}
	
	/**
	 * 更新群组成员
	 * @param localId
	 * @param xuid
	 * @param status
	 * @return
	 */
	public synchronized boolean updateMemberStatus(int localId,String xuid, int status){
		
		// Stays true even when no row matches; only an exception turns the result into false.
		boolean result = true;
		
		try {
			open();
			
			ContentValues cv = new ContentValues();
			cv.put("status", status);		
			// A null xuid applies the status to every member of the group; otherwise only that
			// member's row changes.
			if(xuid == null){
				db.update(TABLENAME_GROUP_MEMBER, cv, "(groupid = ?)",new String[]{String.valueOf(localId)});
			}else{
				db.update(TABLENAME_GROUP_MEMBER, cv, "(groupid = ? AND userid = ?)",new String[]{String.valueOf(localId),xuid});
			}
			
			
		} catch (Exception e) {
			return false;
		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}
		
		return result;
	}
	
	/**
	 * 同步群组id
	 * @param rsn
	 * @param groupId
	 * @return
	 */
	public synchronized boolean updateGroupId(int rsn,int groupId){
		
		boolean result = true;
		
		try {
			open();
			
			ContentValues cv = new ContentValues();
			cv.put("groupid", groupId);			
			
			// rsn is the value addNewGroup stored from getRstCode; every group row with that rsn
			// gets the server groupId, and true comes back even when none match.
			db.update(TABLENAME_GROUP, cv, "(rsn = ?)",new String[]{String.valueOf(rsn)});
			
		} catch (Exception e) {
			return false;
		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}
		
		return result;
		
	}

	/**
	 * 更新组信息
	 * @param groupId
	 * @param icon
	 * @param title
	 * @param number
	 * @return
	 */
	public synchronized boolean updateGroupInfo(int groupId,String icon,String title,int number){
		boolean result = true;

		// Rejects a negative id and a call with nothing to change; a negative number means the
		// stored member count is kept.
		if(groupId < 0 ||(icon == null && title == null && number < 0)){
			return false;
		}

		try {
			open();

			// Only non-null or non-negative values are added, e.g. updateGroupInfo(42, null,
			// "Team", -1) sets just the title, and icon and number of group 42 stay as they were.
			ContentValues cv = new ContentValues();
			if(icon != null){
				cv.put("icon", icon);
			}

			if(title != null){
				cv.put("title", title);		
			}

			if(number >= 0){
				cv.put("number", number);	
			}

			db.update(TABLENAME_GROUP, cv, "(groupid = ?)",new String[]{String.valueOf(groupId)});

		} catch (Exception e) {
			return false;
		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}

		return result;
	}
	
	/**
	 * 更新组状态（用于群组解散和删除成员）
	 * @param status
	 * @param groupId
	 * @return
	 */
	
	public synchronized boolean updateGroupStatus(int status,int groupId){
		
		boolean result = true;


		// Both values must be non-negative; the update targets the server groupid, not the local
		// _id.
		if(groupId < 0 || status < 0){
			return false;
		}

		try {
			open();
			ContentValues cv = new ContentValues();
			cv.put("status", status);	
			db.update(TABLENAME_GROUP, cv, "(groupid = ?)",new String[]{String.valueOf(groupId)});		
			
		} catch (Exception e) {
			return false;
		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}
		
		return result;
	}
	
	/**
	 * 添加备注
	 * @param memberId
	 * @param groupId
	 * @param memo
	 * @return
	 */
	public synchronized boolean updateMessageMemo(String memberId,int groupId,String memo){
		
		boolean result = true;

		// memo itself may be null, which writes NULL over the note.
		if(groupId < 0 || memberId == null){
			return false;
		}		
		
		try {
			open();
			ContentValues cv = new ContentValues();

			cv.put("memo", memo);

			// Every group message from memberId in group groupId gets the same memo, since group
			// rows carry the group id in uuid and category 3.
			db.update(TABLENAME_MAIL, cv, "(uuid = ? AND senderuid = ? AND category = ?)",new String[]{String.valueOf(groupId),memberId,String.valueOf(3)});							

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}
		
		return result;
	}
	
	
	/**
	 * 搜索联系人的消息
	 * @param friendPhone
	 * @return 消息统计对象
	 */
	public synchronized MessageStatistcItem getMsgInfoByPhone(String myPhone,
			String friendPhone) {

		Cursor cursor = null;
		MessageStatistcItem item = null;

		try {
			open();

			// The projection is one comma-joined string that SQLite expands into five columns, so
			// indexes 2, 3 and 4 below are ctime, readStatus and msgbody. Rows from both
			// directions are sorted by _id descending, so the first row is the most recently
			// inserted message between the two, of any category.
			cursor = db.query(
					TABLENAME_MAIL,
					new String[] { "senderuid,receiveruid,ctime,readStatus,msgbody" },
					"(senderuid = ? and receiveruid = ?) or (senderuid = ? and receiveruid = ?)",
					new String[] { myPhone, friendPhone, friendPhone, myPhone },
					null, null, "_id DESC");
			if(cursor == null)
				return null;

			int count = cursor.getCount();
			// No messages with this friend gives null rather than an empty item.
			if (count == 0) {
				cursor.close();
				close();

				return null;
			}

			item = new MessageStatistcItem();
			cursor.moveToFirst();

			item.setFriendPhone(friendPhone);

			long createTime = cursor.getLong(2);
			item.setNewlyTime(createTime);

			// 消息正文
			String textBody = cursor.getString(4);

			item.setNewlyMsgBody(textBody);

			// Index 3 is readStatus, and it becomes the item's read flag.
			int memberType = cursor.getInt(3);

			item.setReadStatus(memberType);

			try {
				cursor.close();
			} catch (Exception ee) {
				ee.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
			item = null;
		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}

		return item;

	}

	/**
	 * 获得发送失败的消息
	 * @return
	 */
	public synchronized ArrayList<DBMessage> getFailureMessage(String myPhone) {

		Cursor cursor = null;
		ArrayList<DBMessage> items = null;

		try {
			open();

			// Selects myPhone's outgoing rows still at reciverStatus -1, i.e. saved by
			// saveOutMsgToDB and never confirmed by updateMessageSendStatus.
			cursor = db
					.query(TABLENAME_MAIL,
							new String[] { "_id,receiveruid,msgbody,url,category,position" },
							"senderuid = ?  and (reciverStatus = ? ) ",
							new String[] { myPhone,
									String.valueOf(-1) },
							null, null, null);

			if(cursor == null){
				return null;
			}

			int count = cursor.getCount();
			// Returns null, not an empty list, when nothing is pending, just as it does when the
			// cursor is null or an exception occurs.
			if (count == 0) {
				cursor.close();

				close();

				return null;
			}

			items = new ArrayList<DBMessage>();

			cursor.moveToFirst();

			do {
				DBMessage item = new DBMessage();

				item.setId(cursor.getInt(0));
				item.setReceiverUid(cursor.getString(1));
				// 消息正文
				String textBody = cursor.getString(2);
				item.setMsgbody(textBody);
				
				String imageUrl = cursor.getString(3);
				item.setImageUrl(imageUrl);
				int category = cursor.getInt(4);
				item.setCategory(category);
				
				item.setXy(cursor.getString(5));

				items.add(item);

			} while (cursor.moveToNext());

		} catch (Exception e) {
			e.printStackTrace();
			items = null;
		} finally {
			try {
				if(cursor != null){
					cursor.close();
				}
				close();
			} catch (Exception e) {
			}
		}

		return items;
	}

	/**
	 * 获取群信息
	 * @param groupId
	 * @return
	 */
	public synchronized Group getGroupInfo(int groupId){

		Group group = null;
		Cursor cursor = null;
		
		// Non-positive ids are turned away before the database is touched, giving null.
		if(groupId <= 0){
			return group;
		}

		try {
			open();

			// Filters on the server groupid; if several local rows share it, the first row the
			// cursor returns is used.
			cursor = db
					.query(TABLENAME_GROUP,
							new String[] { "_id,owner,title,icon,type,number,ctime,status" },
							"groupid = ?",
							new String[] { String.valueOf(groupId) }, 
							null, null, "groupid DESC");

			if(cursor == null){
				return null;
			}
			
			// moveToFirst on an empty cursor only returns false, so calling it before the count
			// check does no harm.
			cursor.moveToFirst();

			int count = cursor.getCount();
			if (count == 0) {
				cursor.close();
				close();
				return null;
			}

			// Column positions follow the projection string: 0 _id, 1 owner, 2 title, 3 icon, 4
			// type, 5 number, 6 ctime, 7 status.
			int localId = cursor.getInt(0);
			String owner = cursor.getString(1);
			String title = cursor.getString(2);
			String icon = cursor.getString(3);
			int type = cursor.getInt(4);
			int number = cursor.getInt(5);
			long ctime = cursor.getLong(6);
			int status = cursor.getInt(7);
			
			group = new Group(owner, number,ctime);
			group.setIcon(icon);
			group.setTitle(title);
			group.setType(type);
			group.setLocalId(localId);
			// The returned group carries both ids: localId from the row and groupId from the
			// argument.
			group.setGroupId(groupId);
			group.setStatus(status);
			
		} catch (Exception e) {
		} finally {
			try {
				if(cursor != null){
					cursor.close();
				}
				close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return group;
	}

	
	/**
	 * 获取群组成员
	 * @param groupId
	 * @return
	 */
	public synchronized HashMap<String, FriendDataItem> getGroupMember(int groupId){

		HashMap<String, FriendDataItem> groupMember = null;

		Cursor cursor = null;

		try {
			open();

			// groupId is matched against t_gmember.groupid, which addNewGroup and addMemberToGroup
			// fill with the local group _id.
			cursor = db
					.query(TABLENAME_GROUP_MEMBER,
							new String[] { "userid,status,icon,nick,mood,share,online" },
							"groupid = ?",
							new String[] { String.valueOf(groupId) }, 
							null, null, "groupid DESC");

			if(cursor == null){
				return null;
			}
			int count = cursor.getCount();
			// No rows gives null, while rows that are all filtered out below give an empty map.
			if (count == 0) {
				cursor.close();
				close();
				return null;
			}

			cursor.moveToFirst();

			groupMember = new HashMap<String, FriendDataItem>();

			do{
				
				String uid = cursor.getString(0);
				
				int status = cursor.getInt(1);
				
				// Only members with status 0 are returned; updateMemberStatus can set another
				// value to hide a member while keeping the row.
				if(status == 0){
					FriendDataItem friend = new FriendDataItem();
					String icon = cursor.getString(2);
					String nickName = cursor.getString(3);
					String mood = cursor.getString(4);
					int share = cursor.getInt(5);
					int online = cursor.getInt(6);
					
					friend.setUid(uid);
					
					friend.setIcon(icon);
					friend.setNickName(nickName);
					friend.setFeeling(mood);
					friend.setShare(share);
					if(online == 0){
						friend.setLogged(false);
					}else{
						friend.setLogged(true);
					}
					
					// Keyed by uid, so a user stored twice for one group appears once, with the
					// values of the later row.
					groupMember.put(uid, friend);
				}
				
			}while(cursor.moveToNext());

	
		} catch (Exception e) {
		} finally {
			try {
				if(cursor != null){
					cursor.close();
				}
				close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return groupMember;
	}

	/**
	 * 每个联系人、群组及推荐好友的最新消息
	 * 
	 * @return
	 */
	public synchronized ArrayList<MessageStatistcItem> getLatestMessageList(
			String myPhone) {

		// A null or empty myPhone returns null without querying.
		if (myPhone == null || "".equals(myPhone)) {
			return null;
		}

		Cursor cursor = null;

		ArrayList<MessageStatistcItem> items = null;

		// Gathers one summary per conversation key across the three queries below; handlCursor
		// picks the keys and keeps the newest entry for each.
		HashMap<String, MessageStatistcItem> itemsMap = new HashMap<String, MessageStatistcItem>();

		try {
			open();
			// 查出本人发送和接收 按联系人进行分组
			cursor = db
					.query(TABLENAME_MAIL,
							new String[] { "senderuid,receiveruid,ctime,readStatus,msgbody,reciverStatus,uuid,_id,category" },
							"category !=3  and category != 8 and (senderuid = ? or receiveruid = ?)",
							new String[] { myPhone, myPhone },
							"senderuid,receiveruid", null, "_id DESC");
						
			// First pass covers ordinary conversations: every category except 3 and 8 where
			// myPhone is on either side, grouped by the sender/receiver pair so each direction
			// yields one row.
			handlCursor(cursor,itemsMap,myPhone);
			
			cursor.close();
			
			// Recommendation rows are grouped by receiver, and handlCursor stores them all under
			// the single key "8".
			cursor = db.query(TABLENAME_MAIL,
					new String[] { "senderuid,receiveruid,ctime,readStatus,msgbody,reciverStatus,uuid,_id,category" },
					"category = 8 and (senderuid = ? or receiveruid = ?)",
					new String[] { myPhone, myPhone },
					"receiveruid", null, "_id DESC");
			
			handlCursor(cursor, itemsMap, myPhone); 
			
			cursor.close();
		
			// Group rows addressed to myPhone, grouped so each group uuid yields one row.
			cursor = db
					.query(TABLENAME_MAIL,
							new String[] { "senderuid,receiveruid,ctime,readStatus,msgbody,reciverStatus,uuid,_id,category" },
							"category = 3 and receiveruid = ?",
							new String[] {myPhone },
							"uuid", null, "_id DESC");
		

			handlCursor(cursor, itemsMap, myPhone);

			// Values are copied in HashMap iteration order, so the returned list has no defined
			// ordering.
			items = new ArrayList<MessageStatistcItem>();

			Iterator<MessageStatistcItem> it = itemsMap.values().iterator();

			while (it.hasNext()) {
				items.add(it.next());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(cursor != null){
					cursor.close();
				}
				close();
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}

		return items;
	}
	

	/**
	 * Builds a summary for each row and merges it into itemsMap, keeping whichever entry has the
	 * larger ctime; a tie keeps the entry already stored. Keys depend on category: group rows use
	 * the uuid as text, recommendation rows the literal "8", and all others the other party's
	 * phone, so both directions of one chat merge into one entry.
	 */
	private void handlCursor(Cursor cursor,HashMap<String, MessageStatistcItem> itemsMap,String myPhone){
		if( cursor!= null){
			
			int count = cursor.getCount();
			if (count == 0) {
				cursor.close();
				close();
				return;
			}

			cursor.moveToFirst();

			do {
				MessageStatistcItem item = new MessageStatistcItem();
				String senderUid = cursor.getString(0);
				String receiverUid = cursor.getString(1);

				// 通话对象就是ta的好友的对象
				String item_phone = receiverUid;
				// The other party is whichever side is not myPhone; sender "A" with receiver
				// myPhone gives "A", and sender myPhone with receiver "A" gives "A" as well.
				if (!senderUid.equals(myPhone)) {
					item_phone = senderUid;
				}

				item.setFriendPhone(item_phone);
				// 今天?昨天?，几时几分
				long createTime = cursor.getLong(2);
				item.setNewlyTime(createTime);
				// 读取状态
				int readStatus = cursor.getInt(3);
				item.setReadStatus(readStatus);
				// 消息正文
				String textBody = cursor.getString(4);
				item.setNewlyMsgBody(textBody);

				int sendStatus = cursor.getInt(5);

				// Send status only applies to own messages; incoming rows get -2 so they can be
				// told apart from every real send status.
				if(senderUid.equals(myPhone)){
					item.setReceiveStatus(sendStatus);
				}else{
					item.setReceiveStatus(-2);
				}

				long uuid = cursor.getLong(6);
				item.setUUid(uuid);
				int rowId = cursor.getInt(7);
				item.setRowId(rowId);

				int category = cursor.getInt(8);
				item.setCategory(category);

				// For example two group rows with uuid 42 and ctime 100 and 200 leave the
				// ctime-200 item under key "42", whichever comes first.
				if(category == 3){ //是否为群组消息
					
					if(itemsMap.containsKey(String.valueOf(uuid))){
						MessageStatistcItem messageStatistcItem = itemsMap.get(String.valueOf(uuid));
						if(createTime > messageStatistcItem.getNewlyTime()){
							itemsMap.put(String.valueOf(uuid), item);	
						}
					}else{
						itemsMap.put(String.valueOf(uuid), item);	
					}
					
				}else if(category == 8){ //是否为推荐好友消息

					if(itemsMap.containsKey(String.valueOf(category))){
						MessageStatistcItem messageStatistcItem = itemsMap.get(String.valueOf(category));
						if(createTime > messageStatistcItem.getNewlyTime()){
							itemsMap.put(String.valueOf(category), item);	
						}
					}else{
						itemsMap.put(String.valueOf(category), item);	
					}
				
				}else{
					if (!itemsMap.containsKey(item.getFriendPhone())) {
						itemsMap.put(item.getFriendPhone(), item);
					} else {

						MessageStatistcItem ttItem = itemsMap.get(item
								.getFriendPhone());

						if (createTime > ttItem.getNewlyTime()) {
							itemsMap.put(item.getFriendPhone(), item);
						}
					}
				}

			} while (cursor.moveToNext());
		}
	}

	/**
	 * 统计未读消息
	 * 
	 * @return
	 */
	public synchronized void statisticsUnreadMessage(String myPhone,
			ArrayList<MessageStatistcItem> items) {

		if (myPhone == null || "".equals(myPhone)) {
			return;
		}

		// items is expected to be the list from getLatestMessageList; items without unread rows
		// keep whatever count they already had.
		Cursor cursor = null;

		try {
			open();
			//查出群组消息中的未读条数
			cursor = db.query(TABLENAME_MAIL,
					new String[] { "count(*),senderuid,category,uuid" },
					"receiveruid = ? and readStatus = ? and category=3 ",
					new String[] {myPhone,String.valueOf(0) },
					"uuid", null, null);
			// First pass counts unread group rows for myPhone per uuid, so column 3 identifies the
			// group.
			statisticsGroupMsgUnread(cursor, items);
			cursor.close();
			
			//查出与个人的消息条数
			cursor = db
					.query(TABLENAME_MAIL,
							new String[] { "count(*),senderuid,category,uuid" },
							"receiveruid = ? and readStatus = ? and category!=3 and category!=8",
							new String[] { myPhone,
									String.valueOf(0) },
							"senderuid", null, null);
			// Second pass counts unread rows of every category except 3 and 8, grouped by sender,
			// matched to items by friend phone.
			statisticsMsgUnread(cursor, items);
			cursor.close();
			
			/**
			 * 查出推荐好友消息
			 */
			cursor = db.query(TABLENAME_MAIL,
					new String[] { "count(*),senderuid,category,uuid" },
					"receiveruid = ? and readStatus = ? and category=8",
					new String[] {myPhone,String.valueOf(0) },
					"receiveruid", null, null);
			// Third pass yields one grouped row counting all unread recommendations for myPhone,
			// which goes to the first category-8 item.
			statisticsReCommendMsgUnread(cursor, items);
			cursor.close();
			
			// close() is empty, so calling it here and again in finally changes nothing.
			close();
				
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(cursor != null){
					cursor.close();
				}
				close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 统计群组消息未读条数
	 * @param cursor
	 * @param items
	 */
	private void statisticsGroupMsgUnread(Cursor cursor,ArrayList<MessageStatistcItem> items){
		
		if( cursor!= null){
			
			int count = cursor.getCount();
			if (count == 0) {
				return;
			}
			
			cursor.moveToFirst();
			
			do {
				int item_count = cursor.getInt(0);
			
				// The grouped uuid is cast to int and compared with each category-3 item's uuid; a
				// row (count 4, uuid 42) sets unreadCount 4 on the group item with uuid 42, and
				// the loop stops at the first match.
				int uuid = (int) cursor.getLong(3);
				
				for (MessageStatistcItem item : items) {
					
					if (item.getCategory() == 3) {
						
						if (uuid == item.getUUid()){
							item.setUnreadCount(item_count);
							break;
						}
						
					}
				}

			} while (cursor.moveToNext());
		}
		
	}
	
	/**
	 * 统计推荐好友消息未读条数
	 * @param cursor
	 * @param items
	 */
	private void statisticsReCommendMsgUnread(Cursor cursor,ArrayList<MessageStatistcItem> items){
		if( cursor!= null){
			
			int count = cursor.getCount();
			if (count == 0) {
				return;
			}
			
			cursor.moveToFirst();
			
			do {
				int item_count = cursor.getInt(0);
			
				// Every cursor row goes to the first category-8 item; grouping by receiver gives
				// one such row.
				for (MessageStatistcItem item : items) {
					if (item.getCategory() == 8) {
						item.setUnreadCount(item_count);
						break;
					}
				}

			} while (cursor.moveToNext());
		}
	}
	
	/**
	 * 统计信息未读条数
	 * @param cursor
	 * @param items
	 */
	private void statisticsMsgUnread(Cursor cursor,ArrayList<MessageStatistcItem> items){
		
		if( cursor!= null){
			
			int count = cursor.getCount();
			if (count == 0) {
				return;
			}
			
			cursor.moveToFirst();
			
			do {
				int item_count = cursor.getInt(0);
				String item_phone = cursor.getString(1);
				
				for (MessageStatistcItem item : items) {
					if (item.getCategory() != 8 && 
							item.getCategory() != 3) {
						// Only one-to-one items are considered, matched on friend phone against
						// the grouped sender; e.g. a row (count 2, sender "A") sets 2 on the item
						// for "A".
						if (item.getFriendPhone().equals(item_phone)) {
							item.setUnreadCount(item_count);
							break;
						}
					}
				}

			} while (cursor.moveToNext());
		}
		
	}

	/**
	 * Handles a cursor that mixes categories, reading the same four columns the queries in
	 * statisticsUnreadMessage return: group items match on category 3 and uuid, all other items on
	 * phone.
	 */
	private void statisticsUnreadCursor(Cursor cursor,ArrayList<MessageStatistcItem> items){
		
		if( cursor!= null){
			
			int count = cursor.getCount();
			if (count == 0) {
				return;
			}
			
			cursor.moveToFirst();
			
			do {
				int item_count = cursor.getInt(0);
				String item_phone = cursor.getString(1);
				int category = cursor.getInt(2);
				int uuid = (int) cursor.getLong(3);
				
				// 寻找对应的item 和其设置消息未读条数
				for (MessageStatistcItem item : items) {
					
					if (item.getCategory() == 3) {
						
						if (category == 3 && 
								uuid == item.getUUid()){
							item.setUnreadCount(item_count);
							break;
						}
						
					}else{
						if (item.getFriendPhone().equals(item_phone)) {
							item.setUnreadCount(item_count);
							break;
						}
					}
					
				}

			} while (cursor.moveToNext());
		}
		
	}
	
	

	/**
	 * 查询群组聊天内容 --按照消息主键排序
	 * 
	 * @param myphone
	 * @param groupId
	 * @param pageSize
	 * @return
	 */
	public synchronized ArrayList<DBMessage> getChatMsgByGroup(String myphone, 
			int groupId,int pageSize) {

		Cursor cursor = null;
		ArrayList<DBMessage> item_chat = null;
		try {
			open();
			
			// Selects all columns, so the indexes below follow the table order: 0 _id, 1
			// senderuid, 2 receiveruid, 3 ctime, 4 readStatus, 5 category, 6 msgbody, 7 position,
			// 8 url, 9 reciverStatus, 10 uuid, 11 memo. Rows are matched on uuid alone, newest
			// first.
			cursor = db.query(TABLENAME_MAIL, null,
					"(uuid = ?)",
					new String[] { String.valueOf(groupId) }, null, null,
					"_id DESC");
			
			if (cursor != null) {
				cursor.moveToFirst();

				item_chat = new ArrayList<DBMessage>();
				int count = cursor.getCount();
				if (count == 0) {
					cursor.close();

					close();
					return null;
				}

				// The first list element is not a message: its id carries the total number of rows
				// matching the uuid, of any category, and the messages follow it.
				DBMessage total = new DBMessage();
				total.setId(count);
				item_chat.add(total);
				int pageUse = 0;

				do {
					DBMessage chat = new DBMessage();
					chat.setId(cursor.getInt(0));
					chat.setSenderUid(cursor.getString(1));
					chat.setReceiverUid(cursor.getString(2));
					chat.setCreateTime(cursor.getLong(3));
					chat.setReadStatus(cursor.getInt(4));
					chat.setCategory(cursor.getInt(5));
					
					// 消息正文
					chat.setMsgbody(cursor.getString(6));
					chat.setXy(cursor.getString(7));
					chat.setImageUrl(cursor.getString(8));
					// 发送状态
					chat.setSendStatus(cursor.getInt(9));
					chat.setUuid(cursor.getLong(10));
					
					
					// Only category-3 rows are kept and counted toward the page; other rows with
					// the same uuid are skipped but still advance the cursor.
					if(chat.getCategory() == 3){
						chat.setMemo(cursor.getString(11));	
						
						item_chat.add(chat);
						
						pageUse++;
					}

					// Stops after pageSize kept messages or at the end of the cursor; e.g. 50
					// group rows with pageSize 20 return the count element plus the 20 newest.
					// With pageSize 0 or less the loop stops after the first row.
					if (pageUse >= pageSize
							|| !cursor.moveToNext()) {
						close();
						break;
					}
				} while (true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			item_chat = null;
		} finally {
			try {
				if(cursor != null){
					cursor.close();
				}
				close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return item_chat;
	}
	
	
	/**
	 * 查询两个人之间的聊天内容 --按照消息主键排序
	 * 
	 * @param myphone
	 * @param friendPhone
	 * @param pageSize
	 * @return
	 */
	public synchronized ArrayList<DBMessage> getChatMsgByPhone(String myphone,
			String friendPhone, int pageSize) {

		Cursor cursor = null;
		ArrayList<DBMessage> item_chat = null;

		try {
			open();

			// Same full-column layout as getChatMsgByGroup, but matched on the sender/receiver
			// pair in either direction.
			cursor = db.query(TABLENAME_MAIL, null,
					"(senderuid = ? and receiveruid = ?) or (senderuid = ? and receiveruid = ?)",
					new String[] { myphone, friendPhone, friendPhone, myphone },
					null, null, "_id DESC");

			if (cursor != null) {

				cursor.moveToFirst();

				item_chat = new ArrayList<DBMessage>();
				int count = cursor.getCount();
				if (count == 0) {
					cursor.close();

					close();
					return null;
				}

				DBMessage total = new DBMessage();
				total.setId(count);
				item_chat.add(total);
				int pageUse = 0;

				do {
					DBMessage chat = new DBMessage();
					chat.setId(cursor.getInt(0));
					chat.setSenderUid(cursor.getString(1));
					chat.setReceiverUid(cursor.getString(2));
					chat.setCreateTime(cursor.getLong(3));
					chat.setReadStatus(cursor.getInt(4));
					chat.setCategory(cursor.getInt(5));
					
					// 消息正文
					chat.setMsgbody(cursor.getString(6));
					chat.setXy(cursor.getString(7));
					chat.setImageUrl(cursor.getString(8));
					// 发送状态
					chat.setSendStatus(cursor.getInt(9));
					chat.setUuid(cursor.getLong(10));
					
					
					// Group rows between the two parties are left out; every other category,
					// recommendations included, fills the page.
					if(chat.getCategory() != 3){
						item_chat.add(chat);
						
						pageUse++;
					}

					if (pageUse >= pageSize
							|| !cursor.moveToNext()) {
						close();
						break;
					}
				} while (true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			item_chat = null;
		} finally {
			try {
				if(cursor != null){
					cursor.close();
				}
				close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return item_chat;
	}

	public synchronized double[] getDictionary(int index) {

		Cursor cursor = null;

		try {
			open();

			// Selecting all columns returns _id, x1, y1, so columns 1 and 2 below are the
			// coordinate pair.
			cursor = db.query(TABLENAME_DICTIONARY, null, "_id = ?",
					new String[] { String.valueOf(index) }, null, null, null);

			if (cursor == null) {
				return null;
			}

			if (cursor != null) {

				cursor.moveToFirst();

				int count = cursor.getCount();
				if (count == 0) {
					cursor.close();
					return null;
				}

				double x1 = cursor.getDouble(1);
				double y1 = cursor.getDouble(2);
				double[] xy = { x1, y1 };

				return xy;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(cursor != null){
					cursor.close();
				}
				close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Takes a comma-separated list of id-x-y entries, e.g. "7-1.5-2.5,8-3.0-4.0" inserts rows 7
	 * and 8 unless getDictionary already finds them; ids already present are skipped, not updated.
	 * The nested getDictionary call re-enters this object's lock, which Java allows for the same
	 * thread.
	 */
	public synchronized void saveDictionary(String tables) {

		try {
			open();

			String[] entries = tables.split(",");

			for (int i = 0; i < entries.length; i++) {

				String[] dentry = entries[i].split("-");

				// A non-numeric id makes parseInt throw, and the catch then ends the loop, keeping
				// the rows already inserted.
				if (dentry[0] != null) {
					int id = Integer.parseInt(dentry[0]);
					double[] result = getDictionary(id);

					if (result == null) {
						ContentValues cv = new ContentValues();

						// The parts go in as strings; the columns' integer and double affinities
						// turn numeric text into numbers on storage.
						cv.put("_id", dentry[0]);
						cv.put("x1", dentry[1]);
						cv.put("y1", dentry[2]);

						insert(TABLENAME_DICTIONARY, null, cv);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Appends a row without looking for an existing one for the same cell.
	 */
	public synchronized void saveCellLocation(CellInfo cell) {

		try {
			open();

			ContentValues cv = new ContentValues();

			cv.put("cid", cell.cid);
			cv.put("lac", cell.lac);
			cv.put("mcc", cell.mcc);
			cv.put("mnc", cell.mnc);
			cv.put("latitude", cell.latitude);
			cv.put("longitude", cell.longitude);
			cv.put("accuracy", cell.accuracy);

			insert(TABLENAME_CELLLOCATION, null, cv);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}

	}

	public synchronized CellInfo getCellLocationLLByID(int baseStationId, int lac,
			int mcc, int mnc) {

		Cursor cursor = null;

		CellInfo cell = null;

		try {
			open();

			cursor = db.query(TABLENAME_CELLLOCATION, new String[] {
					"latitude", "longitude", "accuracy" },
					"cid = ? and lac = ? and mcc = ? and mnc = ?", new String[] {
							String.valueOf(baseStationId), String.valueOf(lac),
					String.valueOf(mcc), String.valueOf(mnc) }, null, null,
					null);
			if (cursor == null) {
				return null;
			}

			int count = cursor.getCount();
			// No matching cell returns null; the cursor is still closed in finally.
			if (count == 0) {
				return null;
			}

			if (cursor != null) {

				cursor.moveToFirst();

				cell = new CellInfo();
				// Every matching row overwrites the same object, so with duplicates the last row
				// the cursor returns wins.
				do {
					cell.cid = baseStationId;
					cell.lac = lac;
					cell.mnc = mnc;
					cell.mcc = mcc;
					cell.latitude = cursor.getDouble(0);
					cell.longitude = cursor.getDouble(1);
					cell.accuracy = cursor.getInt(2);

				} while (cursor.moveToNext());

				return cell;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(cursor != null){
					cursor.close();
				}
				close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * 更新读取状态
	 * @param friendPhone
	 * @param category
	 */
	public synchronized void updateReadStatus(String friendPhone,int category) {
		try {
			open();

			ContentValues cv = new ContentValues();

			// Stored as the text "1"; the integer column affinity turns it into 1, so readStatus =
			// 0 filters treat the row as read.
			cv.put("readStatus", String.valueOf(1));
			if(category == 3){
				// For group conversations friendPhone carries the group uuid as text; "42" marks
				// every category-3 row with uuid 42 read.
				db.update(TABLENAME_MAIL, cv, "uuid = ? and category=3", new String[]{friendPhone});
			}else if(category == 8){
				// Marks all recommendation rows read, whatever their receiver.
				db.update(TABLENAME_MAIL, cv, "category=8",
						new String[0]);
			}else{
				// Only rows sent by the friend change, which are the rows the unread counts are
				// built from.
				db.update(TABLENAME_MAIL, cv, "senderuid = ? and category!=3 and category!=8",
						new String[]{friendPhone});
			}
			
			
		} catch (Exception e) {
		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}
		
	}

	/**
	 * 更新发送状态
	 * @param idArray
	 * @param status
	 */
	public synchronized void updataReceiverReadStatus(String idArray, int status) {
		try {
			open();

			// idArray is a comma-separated list of server message ids matched against uuid;
			// "11,12" runs two updates, while "," splits into an empty array and returns at once.
			String[] ids = idArray.split(",");

			if (ids.length == 0) {
				close();
				return;
			}

			for (int i = 0; i < ids.length; i++) {

				ContentValues cv = new ContentValues();
				cv.put("reciverStatus", status);

				// Each id is its own update; an id with no rows changes nothing.
				db.update(TABLENAME_MAIL, cv, "uuid = ?", new String[]{ids[i]});
			}

		} catch (Exception e) {
		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * 更新消息发送状态
	 * @param messageId
	 * @param uid
	 * @param status
	 * @return
	 */
	public synchronized boolean updateMessageSendStatus(int messageId,long uid,int status){
		
		boolean result = true;
		
		try {

			open();

			ContentValues cv = new ContentValues();
			// Confirming a send stores the server id in uuid, which updataReceiverReadStatus later
			// matches on.
			cv.put("uuid", uid);
			cv.put("reciverStatus", status);
			

			// Only rows still at -1 change, so a second confirmation for the same message returns
			// false.
			int count = db.update(TABLENAME_MAIL, cv, "(reciverStatus = ? ) and _id  = ?",new String[]{String.valueOf(-1),String.valueOf(messageId)});
						
			if(count > 0){
				result = true;
			}else{
				result = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			try {
				close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
		
	}
	
	
	/**
	 * 删除即时消息记录,返回删除的条数
	 * 
	 * @param friendPhone
	 * @param category
	 */
	public synchronized int deleteRecrodsOfFriend(String friendPhone,int category) {

		int records = 0;
		try {
			open();
			// For groups friendPhone is the group id as text, matched on uuid; otherwise every row
			// with the friend as sender or receiver is deleted, whatever its category.
			if(category == 3){
				records = db.delete(TABLENAME_MAIL, "uuid = ?", new String[]{friendPhone});
			}else{
				records = db.delete(TABLENAME_MAIL,
						"senderuid = ? OR receiveruid = ?", new String[] { friendPhone,
								friendPhone });	
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}
		return records;
	}
	
	/**
	 * 删除群组消息
	 * @param groupId
	 * @return
	 */
	public synchronized int deleteGroupMessage(int groupId){
		
		int records = -1;
		
		try {
			open();
			
			// Deletes by the group id held in uuid; -1 means an exception and 0 means no rows.
			records = db
					.delete(TABLENAME_MAIL, "uuid = ? ", new String[]{String.valueOf(groupId)});	
			
		} catch (Exception e) {

		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}
		
		return records;
		
	}
	
	/**
	 * 删除群组
	 * @param groupId
	 * @return
	 */
	public synchronized int deleteGroup(int groupId){
		
		int records = -1;
		
		try {
			open();
			
			// Removes only t_group rows; member rows in t_gmember are keyed by the local id and
			// are removed through deleteGroupMember.
			records = db
					.delete(TABLENAME_GROUP, "groupid = ? ", new String[]{String.valueOf(groupId)});
			
		} catch (Exception e) {

		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}
		
		return records;
		
	}
	
	/**
	 * A null memberUid removes every member of the local group localId.
	 */
	public synchronized int deleteGroupMember(int localId,String memberUid){
		
		int records = -1;
	
		try {
			open();
			
			if(memberUid != null){
				records = db
						.delete(TABLENAME_GROUP_MEMBER, "groupid = ? AND userid = ?", new String[]{String.valueOf(localId),memberUid});
			}else{
				records = db
						.delete(TABLENAME_GROUP_MEMBER, "groupid = ? ", new String[]{String.valueOf(localId)});
			}
			
			
		} catch (Exception e) {

		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}
		
		return records;
	}
	
	/**
	 * 根据主键删除
	 * @param id
	 * @return
	 */
	public synchronized int deleteMsgById(int id){

		int records = -1;

		try {

			open();

			// The int id is concatenated into the WHERE clause, so it can only contribute digits
			// and a sign.
			records = db.delete(TABLENAME_MAIL, "_id = " + id, null);

		} catch (Exception e) {


		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}
		return records;

	}

	/**
	 * Returns the cached handle when present; otherwise asks the helper, which creates or upgrades
	 * the file on first use. If that throws SQLiteException, db stays null and the next use of db
	 * inside a caller throws, which most callers catch.
	 */
	public synchronized SQLiteDatabase open() {

		if (db != null) {
			return db;
		}

		try {

			db = dbHelper.getWritableDatabase();

		} catch (SQLiteException ex) {
		}

		return db;
	}

	/**
	 * Keeps its own cached readable handle, separate from open() and db.
	 */
	public SQLiteDatabase openRead() {

		if (readDB != null) {
			return readDB;
		}

		try {
			readDB = dbHelper.getReadableDatabase();
		} catch (SQLiteException ex) {

		}

		return readDB;
	}

	// 数据库保持打开，不做关闭
	public void closeRead() {
	}

	// 数据库保持打开，不做关闭
	public synchronized void close() {
	}

	/**
	 * Works on db directly, so open() must have run first, and every call needs a matching end().
	 */
	public void prepare() {
		db.beginTransaction();
	}

	/**
	 * Marks the transaction successful before ending it, so everything since prepare() is
	 * committed.
	 */
	public void end() {
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Empties t_mail; any error is ignored.
	 */
	public void clearAllMessage() {
		try {
			open();

			clearTable(TABLENAME_MAIL);

		} catch (Exception e) {

		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The table name is concatenated into the SQL, and db must already be open.
	 */
	public void clearTable(String name) {
		db.execSQL("delete from " + name);
	}

	/**
	 * Narrows the long rowid to int; -1 comes back both when SQLiteDatabase.insert reports failure
	 * and when it throws. open() must have run first.
	 */
	public int insert(String table, String nullColumnHack, ContentValues values) {

		int key = -1;
		try {
			key = (int) db.insert(table, nullColumnHack, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * Empties the four reminder and friend tables the helper creates; a failure skips the
	 * remaining deletes without any report.
	 */
	public void clearAllRemind() {
		try {
			open();

			db.execSQL("delete from t_remind");

			db.execSQL("delete from t_remindee");

			db.execSQL("delete from t_remindlog");

			db.execSQL("delete from t_friend");

		} catch (Exception e) {
		}
	}

	/**
	 * Stores a recommendation as a t_mail row with category 8, the recommended uid as sender and
	 * masterUid as receiver; reciverStatus carries the friend's type rather than a send status,
	 * and msgbody its extra data.
	 */
	public int saveRecommendFriend(RecommendFriend friend,String masterUid){
		
		int rowId = -1;
		try {
			open();
			ContentValues cv = new ContentValues();
			
			// 消息类型：推荐好友
			cv.put("category", 8);
			
			cv.put("reciverStatus", friend.getType());
			cv.put("senderuid", friend.getUid());
			cv.put("receiveruid", masterUid);
			
			cv.put("position", friend.getPos());
			cv.put("ctime", System.currentTimeMillis());
			
			// memo becomes JSON only when mood or nick is present, e.g. mood "m" and nick "n" give
			// {"mood":"m","nick":"n"}; with neither it is the empty string.
			JSONObject memo = null;
			
			if(friend.getMood() != null){
				if(memo == null){
					memo = new JSONObject();
				}
				memo.put("mood", friend.getMood());
			}
			
			if(friend.getNickname() != null){
				if(memo == null){
					memo = new JSONObject();
				}
				
				memo.put("nick", friend.getNickname());
			}
			
			if(memo == null){
				cv.put("memo", "");
			}else{
				cv.put("memo", memo.toString());
			}
			
			// Saved unread, so the category-8 unread query counts it.
			cv.put("readStatus", 0);
			
			cv.put("url", friend.getIcon());
			cv.put("msgbody", friend.getExtraData());
			
			rowId = insert(TABLENAME_MAIL, null, cv);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}

		return rowId;
	}
	
	/**
	 * Builds the schema on first open and upgrades older files; SQLiteOpenHelper calls these
	 * methods inside its own transaction.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Creates all ten tables and both indexes for a fresh file; the reminder and friend table
		 * definitions repeat the ones in onUpgrade.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_MAIL);

			db.execSQL(SQL_CREATE_INDEX);

			db.execSQL(SQL_CREATE_STRANGER);

			db.execSQL(SQL_CREATE_DICTIONARY);

			db.execSQL(SQL_CREATE_CELLLOCATION);

			db.execSQL(SQL_CREATE_CELL_INDEX);
			
			db.execSQL(SQL_CREATE_GROUP);
			
			db.execSQL(SQL_CREATE_GROUP_MEMBER);
			
			db.execSQL("create table t_remindee(_id integer primary key,remindid integer,owner text,data text ,ctime long not null)");

			db.execSQL("create table t_remind(_id integer primary key,rsn integer not null default 0,remindid integer,owner text,title text,icon text,type integer,number integer,data text,status integer default 0,address text default '',ctime long not null default 0,mtime long not null default 0)");

			db.execSQL("create table t_remindlog(_id integer primary key,remindid integer,owner text,data text ,msg text ,lng integer not null default 0,lat integer not null default 0,accuracy integer not null default 0,address text ,trigger integer not null default 0,category integer not null default 0,status integer not null default 0,ctime long not null)");

			db.execSQL("create table t_friend(_id integer primary key,code integer default 0,uid varchar(32) not null ,master varchar(32) not null ,phone varchar(32) default null ,verifyStatus integer default 0,localname varchar(128) default null ,nickname varchar(128) default null ,feeling varchar(255) default null ,icon varchar(128) default null ,share integer default -1,online integer default 0,longitude integer default 0,latitude integer default 0,accuracy integer default 0,ptime long not null default 0,address text,shoupin text,quanpin text,category integer not null default 0,ctime long not null default 0,mtime long not null default 0)");
		}

		/**
		 * The branches are tried in order and only one runs: from version 1 or lower it adds the
		 * group, member, reminder and friend tables, from 2 or 3 only the reminder and friend
		 * tables, and from 4 only t_friend. For example preVersion 3 fails the first test and
		 * takes the second. Nothing runs unless newVersion is exactly 5, and no existing table is
		 * altered.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int preVersion, int newVersion) {
			//1-5
			if(preVersion <= 1 && newVersion == 5){
				db.execSQL(SQL_CREATE_GROUP);
				
				db.execSQL(SQL_CREATE_GROUP_MEMBER);
				
				db.execSQL("create table t_remindee(_id integer primary key,remindid integer,owner text,data text ,ctime long not null)");

				db.execSQL("create table t_remind(_id integer primary key,rsn integer not null default 0,remindid integer,owner text,title text,icon text,type integer,number integer,data text,status integer default 0,address text default '',ctime long not null default 0,mtime long not null default 0)");

				db.execSQL("create table t_remindlog(_id integer primary key,remindid integer,owner text,data text ,msg text ,lng integer not null default 0,lat integer not null default 0,accuracy integer not null default 0,address text ,trigger integer not null default 0,category integer not null default 0,status integer not null default 0,ctime long not null)");

				db.execSQL("create table t_friend(_id integer primary key,code integer default 0,uid varchar(32) not null ,master varchar(32) not null ,phone varchar(32) default null ,verifyStatus integer default 0,localname varchar(128) default null ,nickname varchar(128) default null ,feeling varchar(255) default null ,icon varchar(128) default null ,share integer default -1,online integer default 0,longitude integer default 0,latitude integer default 0,accuracy integer default 0,ptime long not null default 0,address text,shoupin text,quanpin text,category integer not null default 0,ctime long not null default 0,mtime long not null default 0)");
			}else if(preVersion <= 3 && newVersion == 5){
				
				db.execSQL("create table t_remindee(_id integer primary key,remindid integer,owner text,data text ,ctime long not null)");
				db.execSQL("create table t_remind(_id integer primary key,rsn integer not null default 0,remindid integer,owner text,title text,icon text,type integer,number integer,data text,status integer default 0,address text default '',ctime long not null default 0,mtime long not null default 0)");
				db.execSQL("create table t_remindlog(_id integer primary key,remindid integer,owner text,data text ,msg text ,lng integer not null default 0,lat integer not null default 0,accuracy integer not null default 0,address text ,trigger integer not null default 0,category integer not null default 0,status integer not null default 0,ctime long not null)");
				db.execSQL("create table t_friend(_id integer primary key,code integer default 0,uid varchar(32) not null ,master varchar(32) not null ,phone varchar(32) default null ,verifyStatus integer default 0,localname varchar(128) default null ,nickname varchar(128) default null ,feeling varchar(255) default null ,icon varchar(128) default null ,share integer default -1,online integer default 0,longitude integer default 0,latitude integer default 0,accuracy integer default 0,ptime long not null default 0,address text,shoupin text,quanpin text,category integer not null default 0,ctime long not null default 0,mtime long not null default 0)");
			}else if(preVersion <= 4 && newVersion == 5){
				db.execSQL("create table t_friend(_id integer primary key,code integer default 0,uid varchar(32) not null ,master varchar(32) not null ,phone varchar(32) default null ,verifyStatus integer default 0,localname varchar(128) default null ,nickname varchar(128) default null ,feeling varchar(255) default null ,icon varchar(128) default null ,share integer default -1,online integer default 0,longitude integer default 0,latitude integer default 0,accuracy integer default 0,ptime long not null default 0,address text,shoupin text,quanpin text,category integer not null default 0,ctime long not null default 0,mtime long not null default 0)");
			}
		}
	}

}

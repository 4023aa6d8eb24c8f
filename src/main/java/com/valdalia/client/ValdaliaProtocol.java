/*
 * Holds the string keys that name cache, local-database, HTTP and event requests across the
 * client. Most keys are built by appending a suffix to an area prefix, so each prefix must be
 * declared above every key that uses it, because static fields initialize in declaration order.
 * Keys marked final are compile-time constants and can serve as switch case labels; the non-final
 * ones cannot.
 */
package com.valdalia.client;

public class ValdaliaProtocol {

	/**
	 * Prefix shared by the cache keys below, which spell out their full value rather than
	 * concatenating it.
	 */
	public static final String CACHE_AREA = "cache:";
	/**
	 * 好友数据列表查询请求事件
	 */
	public static final String CACHE_FRIEND_DATA_LIST_REQUEST = "cache://friend.data.list.request";
	/**
	 * 好友数据列表查询完成事件
	 */
	public static final String CACHE_FRIEND_DATA_LIST_REQUEST_DONE = "cache://friend.data.list.request.done";
	/**
	 * 时间测试事件
	 */
	public static final String CACHE_TIME_TEST = "cache://time.test";

	/**
	 * 第三方接口模块
	 */
	public static String AREA_THIRDAPI = "valdalia://thirdapi.";
	/**
	 * 第三方地理编码Google
	 */
	public static String THIRDAPI_GEO_CODING_GOOGLE = AREA_THIRDAPI + "geo.coding.google";

	/**
	 * Ends with a dot, so the suffixes appended to it start without one.
	 */
	public static String AREA_REMIND = "valdalia://remind.";
	/**
	 * event模块
	 */
	public static String AREA_EVENT = "valdalia://event.";
	/**
	 * Built on AREA_REMIND, not AREA_EVENT, so its value begins with the remind prefix.
	 */
	public static String EVENT_REMIND_SORT_TIME = AREA_REMIND + "event.sort.time";
	/**
	 * Written as a literal, yet equal to AREA_REMIND followed by its suffix; being final keeps it
	 * a compile-time constant.
	 */
	public static final String LOCAL_DB_REMIND_GET_ITEMS_WITH_UID = "valdalia://remind.local.db.get_items_with_uid";
	public static String LOCAL_DB_REMIND_GET_TOTAL_UNREAD = AREA_REMIND + "local.db.get.total.unread";
	public static String LOCAL_DB_REMIND_SET_TOTAL_UNREAD = AREA_REMIND + "local.db.set.total.unread";
	/**
	 * 未读提醒总数
	 */
	public static String LOCAL_DB_REMIND_TOTAL_UNREAD = AREA_REMIND + "local.db.total_unread";

	/**
	 * No trailing dot here, so every suffix below starts with one: AREA_HTTP_REMIND plus
	 * ".get.remindlist" yields ...remind.http.get.remindlist.
	 */
	public static String AREA_HTTP_REMIND = AREA_REMIND + "http";
	public static String HTTP_REMIND_GET_REMIND_LIST = AREA_HTTP_REMIND + ".get.remindlist"; // 得到提醒列表
	public static String NEW_REMIND = AREA_HTTP_REMIND + ".get.newremind"; // 创建新提醒
	public static String DELETE_REMIND = AREA_HTTP_REMIND + ".get.deleteremind"; // 删除提醒
	public static String EDIT_REMIND = AREA_HTTP_REMIND + ".get.editremind"; // 修改提醒
	public static String HTTP_REMIND_GET_PROFILE = AREA_HTTP_REMIND + ".get.profile"; // 得到个人信息

	public static String LOCAL_DB_REMIND_ADD_ONE = AREA_REMIND + "local.db.add.one";
	public static String LOCAL_DB_REMIND_UPDATE_ONE = AREA_REMIND + "local.db.update.one";
	public static String LOCAL_DB_REMIND_GET_ONE = AREA_REMIND + "local.db.get.one";
	public static final String LOCAL_DB_REMIND_GET_LIST = "valdalia://remind.local.db.get.list";
	public static final String LOCAL_DB_REMIND_DELETE_LIST = "valdalia://remind.local.db.delete.list";
	public static String LOCAL_DB_REMIND_GET_PROFILE = AREA_REMIND + "local.db.get.profile";
	/**
	 * Sits outside the remind area and has no trailing dot, so its keys come out as
	 * ...local.db.message.list and ...local.db.message.total.unread.
	 */
	public static String AREA_MESSAGE = "valdalia://local.db.message";
	/**
	 * 取得消息列表
	 */
	public static String LOCAL_DB_MESSAGE_LIST = AREA_MESSAGE + ".list";
	/***
	 * 取得消息条数
	 */
	public static String LOCAL_DB_MESSAGE_TOTAL_UNREAD = AREA_MESSAGE + ".total.unread";

	/**
	 * AREA_APP_CACHE_VIEW 页面刷新
	 */
	public static String AREA_APP_CACHE_VIEW_REFRESH = "valdalia://app.cache.view.refresh";
	/**
	 * 刷新提醒页面
	 */
	public static String CACHE_VIEW_REFRESH_REMIND = AREA_APP_CACHE_VIEW_REFRESH + ".remind";

	public static final String LOCAL_DB_FRIEND_DATA_DELETE_ALL_FRIENDS = "valdalia://friend.local.db.data.delete.all.friends";

	/***************************************
	 * event_begin
	 ***************************************/
	/**
	 * 地点事件——加载地图
	 */
	public static String EVENT_REMIND_NET_STATICMAP_GOOGLE = AREA_REMIND + "event.net.staticmap.google";

	public static String AREA_POSITION = "valdalia://event.position";

	/**
	 * AREA_POSITION has no trailing dot, so this key ends in event.position.upload.
	 */
	public static String EVENT_POSITION_UPLOAD = AREA_POSITION + ".upload";

	/***************************************
	 * event_end
	 ***************************************/

	public static String AREA_FRIEND = "valdalia://friend.";

	/**
	 * All friend keys share AREA_FRIEND; for example, the get-one key becomes
	 * ...friend.local.db.data.get.one.
	 */
	public static String LOCAL_DB_FRIEND_DATA_LIST = AREA_FRIEND + "local.db.data.list";
	public static String LOCAL_DB_FRIEND_DATA_ADD_ONE = AREA_FRIEND + "local.db.data.add.one";
	public static String LOCAL_DB_FRIEND_DATA_DELETE_ONE = AREA_FRIEND + "local.db.data.delete.one";
	public static String LOCAL_DB_FRIEND_DATA_GET_ONE = AREA_FRIEND + "local.db.data.get.one";
	public static String LOCAL_DB_FRIEND_DATA_ALLEXPIRE = AREA_FRIEND + "local.db.data.allexpire";
	public static String LOCAL_DB_FRIEND_DATA_REMOVEEXPIRE = AREA_FRIEND + "local.db.data.removeexpire";

	public static String LOCAL_DB_FRIEND_DATA_LIST_SORT = AREA_FRIEND + "local.db.data.list.sort";
}

/*
 * Keeps the app's settings in one SharedPreferences held in static fields, with a typed getter and
 * a committing store method for each key. init must run first: until it sets prefer and editor,
 * every getter and store method dereferences null. init also moves a backup SharedPreferences into
 * the default one when no phone number is stored yet, and it does this through the store methods
 * so their input filters apply during the move. Every store method calls commit, so each write is
 * persisted synchronously on the calling thread.
 */
package com.valdalia.client.util;

import android.content.SharedPreferences;

import com.valdalia.client.Valdalia;

public class Preferences {
    /**
     * Set only by init and read by every getter.
     */
    private static SharedPreferences prefer;
    /**
     * Created once in init and shared by all store methods and clearl; each of them commits at
     * once, so no change stays pending between calls.
     */
    private static SharedPreferences.Editor editor;
    private static final String PREFERENCE_IP = "host_ip";
    private static final String PREFERENCE_PORT = "host_port";
    private static final String PREFERENCE_FRIEND_NOT_ON_MAP = "friendsNotOnMap";
    /* 上传间隔时间 */
    private static final String PREFERENCE_UPLOAD_TIME = "uploadtim";
    private static final String PREFERENCE_ISOUT = "isout";
    /** 是否参与地理信息共享 */
    private static final String PREFERENCE_ISUPLOAD_LOCATION = "isUploadLocation";
    /* 已经使用过的电话号码 */
    private static final String PREFERENCE_LASTPHONE = "phone";
    /* 用户名 */
    private static final String PREFERENCE_ACCOUNTS = "accounts";
    private static final String PREFERENCE_PASSWORD = "password";
    private static final String PREFERENCE_LOGINFASHION = "loginFashion";
    private static final String PREFERENCE_FIRST_USE = "first";
    private static final String PREFERENCE_LATEST_VERSION_CHECKTIME = "checkversion";

    private static final String PREFERENCE_PRINT_CHECKEDITEM = "printCheckedItem";
    private static final String PREFERENCE_UPLOADTIME_CHECKEDITEM = "uploadCheckedItem";
    private static final String PREFERENCE_QQ_UID = "qqUid";
    private static final String PREFERENCE_QQ_ACCESS_TOKEN = "qqAccesstoken";
    private static final String PREFERENCE_SINAWEIBO_UID = "sinaweiboUid";
    private static final String PREFERENCE_SINAWEIBO_ACCESS_TOKEN = "sinaweiboAccesstoken";
    
    /**
     * Returns -1 until a value has been stored.
     */
    public static int getUploadCheckedItem() {
      return prefer.getInt(PREFERENCE_UPLOADTIME_CHECKEDITEM, -1);
    }
    
    public static void storeUploadCheckedItem(int uploadCheckedItem) {
      editor.putInt(PREFERENCE_UPLOADTIME_CHECKEDITEM, uploadCheckedItem);
      editor.commit();
    }
    
    /**
     * Null is ignored, so an existing host is kept, but an empty string is stored.
     */
    public static void storeIP(String host) {
        if (host != null) {
            editor.putString(PREFERENCE_IP, host);
            editor.commit();
        }
    }
    /**
     * Null and empty strings are both ignored, so this method cannot clear the stored accounts
     * value.
     */
    public static void storeAccounts(String accounts) {
        if (accounts != null && !accounts.equals("")) {
            editor.putString(PREFERENCE_ACCOUNTS, accounts);
            editor.commit();
        }
    }
    public static String getAccounts() {
        return prefer.getString(PREFERENCE_ACCOUNTS, null);
    }
    
    /**
     * Uses the same filter as storeAccounts: null or "" leaves the stored password unchanged.
     */
    public static void storepassword(String password) {
        if (password != null && !password.equals("")) {
            editor.putString(PREFERENCE_PASSWORD, password);
            editor.commit();
        }
    }
    /**
     * Returns null, not "", when no password is stored.
     */
    public static String getPassword() {
        String password = prefer.getString(PREFERENCE_PASSWORD, null);
        return password;
    }
    public static String getHostIp() {
        return prefer.getString(PREFERENCE_IP, null);
    }

    /**
     * Zero is skipped, so 0 from getHostPort always means nothing was stored, and a stored port
     * cannot be reset to 0 here.
     */
    public static void storePort(int port) {
        if (port != 0) {
            editor.putInt(PREFERENCE_PORT, port);
            editor.commit();
        }
    }

    public static int getHostPort() {
        return prefer.getInt(PREFERENCE_PORT, 0);
    }
    
    /**
     * Uses the same zero filter as storePort; the parameter named port carries the loginFashion
     * value.
     */
    public static void storeLoginFashion(int port) {
        if (port != 0) {
            editor.putInt(PREFERENCE_LOGINFASHION, port);
            editor.commit();
        }
    }
    
    /**
     * The value is stored as an int but narrowed to a byte, so only the low eight bits come back:
     * a stored 300 returns 44.
     */
    public static byte getLoginFashion() {
        return (byte)prefer.getInt(PREFERENCE_LOGINFASHION, 0);
    }
    
    /**
     * Must be called before any other method. Migration runs only when the default store has no
     * phone and a backup is given; mvBak2default then returns early if the backup has no phone
     * either.
     */
    public static void init(SharedPreferences defaultPrefer, SharedPreferences bakSharedPreferences) { // 初始化
        prefer = defaultPrefer;
        // Must be set before mvBak2default runs, because its store calls write through this
        // editor.
        editor = prefer.edit();
        if (getLastPhone() == null && bakSharedPreferences != null) {
            mvBak2default(bakSharedPreferences);
        }
    }
    
    /**
     * Removes every key from the default store, including phone, so a later init whose backup
     * still holds a phone would migrate again.
     */
    public static void clearl() {
        ZuLog.fileLog("Preferences", "clearl!");
        editor.clear();
        editor.commit();
    }
    
    /**
     * getFirstUse returns false when nothing has been stored.
     */
    public static void storeFirstUse(boolean isFirst) {
        editor.putBoolean(PREFERENCE_FIRST_USE, isFirst);
        editor.commit();
    }
    
    public static boolean getFirstUse() {
        return prefer.getBoolean(PREFERENCE_FIRST_USE, false);
    }
    
    /**
     * Null is ignored but "" is stored; init treats only null as missing, so a stored "" prevents
     * migration.
     */
    public static void storePhone(String phone) {
        if (phone != null) {
            editor.putString(PREFERENCE_LASTPHONE, phone);
            editor.commit();
        }
    }
    
    public static String getLastPhone() {
        String lastphone = prefer.getString(PREFERENCE_LASTPHONE, null);
        return lastphone;
    }
    
    /**
     * Returns 0 when no check time has been stored.
     */
    public static long getLatesVersionCheckTime() {
        return prefer.getLong(PREFERENCE_LATEST_VERSION_CHECKTIME, 0);
    }
    public static void storeLatestVersionCheckTime(long time) {
        editor.putLong(PREFERENCE_LATEST_VERSION_CHECKTIME, time);
        editor.commit();
    }
    
    /**
     * Defaults to "" rather than null.
     */
    public static String getFriendsNotOnMap() {
        return prefer.getString(PREFERENCE_FRIEND_NOT_ON_MAP, "");
    }
    
    /**
     * Null is accepted, and SharedPreferences treats a null string as removing the key, so the
     * getter then returns "".
     */
    public static void storeFriendsNotOnMap(String nonMapUserIds) {
        editor.putString(PREFERENCE_FRIEND_NOT_ON_MAP, nonMapUserIds);
        editor.commit();
    }
    
    public static int getUploadTime() {
        // Falls back to Valdalia.UPLOAD_LOCATION_FREQUENCY until a value has been stored.
        return prefer.getInt(PREFERENCE_UPLOAD_TIME, Valdalia.UPLOAD_LOCATION_FREQUENCY);
    }
    
    public static void storeUploadTime(int time) {
        editor.putInt(PREFERENCE_UPLOAD_TIME, time);
        editor.commit();
    }
    
    /**
     * This flag and the upload-location flag both default to true when unset.
     */
    public static boolean getIsOut() {
        return prefer.getBoolean(PREFERENCE_ISOUT, true);
    }
    
    public static void storeIsOut(boolean isOut) {
        editor.putBoolean(PREFERENCE_ISOUT, isOut);
        editor.commit();
    }
    
    public static boolean getIsUploadLocation() {
        return prefer.getBoolean(PREFERENCE_ISUPLOAD_LOCATION, true);
    }
    
    public static void storeIsUploadLocation(boolean isUploadLocation) {
        editor.putBoolean(PREFERENCE_ISUPLOAD_LOCATION, isUploadLocation);
        editor.commit();
    }
    
    /**
     * The QQ and Sina Weibo getters default to "" rather than null, and their store methods skip
     * only null.
     */
    public static String getQQUid() {
        return prefer.getString(PREFERENCE_QQ_UID, "");
    }
    
    public static void storeQQUid(String qqUid) {
        if (qqUid != null) {
            editor.putString(PREFERENCE_QQ_UID, qqUid);
            editor.commit();
        }
    }
    
    public static String getQQToken() {
        return prefer.getString(PREFERENCE_QQ_ACCESS_TOKEN, "");
    }
    
    public static void storeQQToken(String qqToken) {
        if (qqToken != null) {
            editor.putString(PREFERENCE_QQ_ACCESS_TOKEN, qqToken);
            editor.commit();
        }
    }
    public static String getSinaWeiboUid() {
        return prefer.getString(PREFERENCE_SINAWEIBO_UID, "");
    }
    
    public static void storeSinaWeiboUid(String sinaWeiboUid) {
        if (sinaWeiboUid != null) {
            editor.putString(PREFERENCE_SINAWEIBO_UID, sinaWeiboUid);
            editor.commit();
        }
    }
    
    public static String getSinaWeiboToken() {
        return prefer.getString(PREFERENCE_SINAWEIBO_ACCESS_TOKEN, "");
    }
    
    public static void storeSinaWeiboToken(String SinaWeiboToken) {
        if (SinaWeiboToken != null) {
            editor.putString(PREFERENCE_SINAWEIBO_ACCESS_TOKEN, SinaWeiboToken);
            editor.commit();
        }
    } 
    
    /**
     * Defaults to -1, like getUploadCheckedItem.
     */
    public static int getPrintsCheckedItem() {
      return prefer.getInt(PREFERENCE_PRINT_CHECKEDITEM, -1);
    }
    
    public static void storePrintsCheckedItem(int printCheckedItem) {
      editor.putInt(PREFERENCE_PRINT_CHECKEDITEM, printCheckedItem);
      editor.commit();
    }
    
    /**
     * The key is a literal shared with storeQueryUploadContact and mvBak2default, and the value
     * defaults to true.
     */
    public static boolean getIsQueryUploadContact() {
        Boolean isQueryUploadContact = prefer.getBoolean("QUERY_UPLOAD_CONTACT", true);
        return isQueryUploadContact;
    }
    
    public static void storeQueryUploadContact(boolean isQueryUploadContact) {
        editor.putBoolean("QUERY_UPLOAD_CONTACT", isQueryUploadContact);
        editor.commit();
    }

    /**
     * Copies each key from the given store, which is named defaultPrefer but serves as the
     * migration source, into this class's store, then clears the source. Reads use the same
     * defaults as the getters. Because the writes go through the store methods, null or empty
     * accounts and password, a null IP and a zero port or loginFashion are skipped and leave the
     * target's values alone. Requires init to have set editor first.
     */
    public static void mvBak2default(SharedPreferences defaultPrefer) {
        String phone = defaultPrefer.getString(PREFERENCE_LASTPHONE, null);
        // A backup without a phone counts as empty: nothing is copied and the backup is not
        // cleared.
        if (phone == null || phone.equals("")) {
            return;
        }
        String accounts = defaultPrefer.getString(PREFERENCE_ACCOUNTS, null);
        int uploadCheckedItem = defaultPrefer.getInt(PREFERENCE_UPLOADTIME_CHECKEDITEM, -1);
        String ip = defaultPrefer.getString(PREFERENCE_IP, null);
        String password = defaultPrefer.getString(PREFERENCE_PASSWORD, null);
        int port = defaultPrefer.getInt(PREFERENCE_PORT, 0);
        int loginFashion = defaultPrefer.getInt(PREFERENCE_LOGINFASHION, 0);
        boolean first = defaultPrefer.getBoolean(PREFERENCE_FIRST_USE, false);
        long checkversion = defaultPrefer.getLong(PREFERENCE_LATEST_VERSION_CHECKTIME, 0);
        String friendsNotOnMap = defaultPrefer.getString(PREFERENCE_FRIEND_NOT_ON_MAP, "");
        int uploadtime = defaultPrefer.getInt(PREFERENCE_UPLOAD_TIME, Valdalia.UPLOAD_LOCATION_FREQUENCY);
        boolean out = defaultPrefer.getBoolean(PREFERENCE_ISOUT, true);
        boolean upload = defaultPrefer.getBoolean(PREFERENCE_ISUPLOAD_LOCATION, true);
        String QQUid = defaultPrefer.getString(PREFERENCE_QQ_UID, "");
        String QQToken = defaultPrefer.getString(PREFERENCE_QQ_ACCESS_TOKEN, "");
        String sinaweiboUid = defaultPrefer.getString(PREFERENCE_SINAWEIBO_UID, "");
        String sinaweiboToken = defaultPrefer.getString(PREFERENCE_SINAWEIBO_ACCESS_TOKEN, "");
        int printCheckedItem = defaultPrefer.getInt(PREFERENCE_PRINT_CHECKEDITEM, -1);
        boolean queryUploadContact = defaultPrefer.getBoolean("QUERY_UPLOAD_CONTACT", true);
        
        // Each call commits on its own. Phone is written in the middle of this sequence, and once
        // it is committed a later init no longer tries to migrate.
        storeAccounts(accounts);
        storeUploadCheckedItem(uploadCheckedItem);
        storeIP(ip);
        storepassword(password);
        storePort(port);
        storeLoginFashion(loginFashion);
        storeFirstUse(first);
        storePhone(phone);
        storeLatestVersionCheckTime(checkversion);
        storeFriendsNotOnMap(friendsNotOnMap);
        storeUploadTime(uploadtime);
        storeIsOut(out);
        storeIsUploadLocation(upload);
        storeQQUid(QQUid);
        storeQQToken(QQToken);
        storeSinaWeiboUid(sinaweiboUid);
        storeSinaWeiboToken(sinaweiboToken);
        storePrintsCheckedItem(printCheckedItem);
        storeQueryUploadContact(queryUploadContact);
        
        // A local editor for the source store that shadows the static field, which stays
        // untouched.
        SharedPreferences.Editor editor = defaultPrefer.edit();
        editor.clear();
        editor.commit();
    }
}

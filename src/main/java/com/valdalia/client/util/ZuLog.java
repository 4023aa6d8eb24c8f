/*
 * Wraps android.util.Log and prefixes each message with the caller's tag. v, d and e log under
 * APP_TAG, and fileLog sends the same text to FileLog.writeLog.
 */
package com.valdalia.client.util;

import android.util.Log;

/** 
 * @ClassName ZuLog
 */
public class ZuLog {
    
    private static final String APP_TAG = "Valdalia";
    
    public static void v(String tag, String info){
        Log.v(APP_TAG,tag+":"+info);
    }
    public static void d(String tag,String info){
        Log.d(APP_TAG,tag+":"+info);
    }
    public static void e(String tag,String info){
        Log.e(APP_TAG,tag+":"+info);
    }
    public static void i(String tag,String info){
        // Logs under APP_TAG only when the tag is empty, and otherwise under the caller's tag.
        if("".equals(tag))Log.i(APP_TAG,tag+":"+info);
        else Log.i(tag,tag+":"+info);
    }
    public static void fileLog(String tag, String info) {
        FileLog.writeLog(tag + ":" + info);
    }
}

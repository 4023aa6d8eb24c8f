/*
 * dispatch wraps a Runnable in a RUNNABLE message for a handler bound to the main looper, so it
 * runs on the UI thread whatever thread calls it. schedule runs a Runnable on a pool of three
 * threads after delay seconds and ignores type.
 */
package com.valdalia.client.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** 执行依次Runnable对象调用的调度器
* <br/>1. 用于类似接受消息等,自动切换消息接收线程
*
*/ 
public class ValdaliaDispatch{
  /**消息调度：马上执行*/
  public final static byte RUNNABLE = 1;
  /**消息调度：上传联系人*/
  public final static byte UPLOAD_CONTACT_QUERY = 2;
  /**添加好友请求-获得好友列表*/
  public final static byte GET_FRIEND_LIST = 3;
  /**添加好友请求-获得提醒列表*/
  public final static byte GET_REMIND_LIST = 4;
  /**消息调度：获得所有好友位置*/
  public final static byte GET_ALL_POSITION_FIRST = 5;
  /**消息调度：启动服务*/
  public final static byte START_VALDALIA_LOCATION_SERVICE = 6;
  /**消息调度：登录超时等待*/
  public final static byte LOGIN_TIME_OUT_WAIT = 7;
  /**消息调度：请求好友推荐*/
  public final static byte REQUEST_FRIEND_RECOMMEND = 8;
  
  
  public static final long WAIT_TIME_FRIENDLIST = 10000;
  
  private static Handler handler = new Handler(Looper.getMainLooper()){
    // Only RUNNABLE is handled; a message with any other what value is dropped.
    public void handleMessage(android.os.Message msg) {
      switch(msg.what){
        case RUNNABLE:
          Runnable r = (Runnable)msg.obj;
          r.run();
          break;
        default:break;
      }
    } 
  };
  
  /**
   * Shared by every caller of schedule, so at most three scheduled tasks run at once.
   */
  protected static ScheduledExecutorService executor = Executors.newScheduledThreadPool(3);
  
  
  /**
   * 传入的任务会在主线程中执行
   * @param dispatchItem
   */
  public static void dispatch(Runnable dispatchItem){
    Message msg = Message.obtain();
    msg.obj = dispatchItem;
    msg.what = RUNNABLE;
    handler.sendMessage(msg);
  }
  
  public static void schedule(Runnable runnable,long delay,byte type){
    executor.schedule(runnable, delay, TimeUnit.SECONDS);
  }
}

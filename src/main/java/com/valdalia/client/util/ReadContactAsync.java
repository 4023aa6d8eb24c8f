/*
 * Reads every phone entry from the contacts provider on a background thread into a map from
 * normalized number to display name. On the UI thread it joins the numbers with commas, passes
 * them to the subclass's handle, and then saves the map through FileUtil.saveBuffer under
 * "contact". An optional progress indicator is chosen by calling one of the setProgressBar
 * overloads before execute; it is started in onPreExecute and stopped after the result is handled.
 */
package com.valdalia.client.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ProgressBar;

import com.valdalia.client.widget.ZuProcess;

import java.util.HashMap;
import java.util.Iterator;

public abstract class ReadContactAsync extends AsyncTask<String, Integer, HashMap<String, String>> {
  private Context context;
  
  private static final String TAG = "ReadContactAsync";
  /**
   * 0 means no indicator, 1 a title progress bar and 2 a tip-text indicator; startProgress and
   * stopProgress do nothing for 0.
   */
  byte processType = 0;
  String tip = "";
  ZuProcess process = null;
  @Override
  protected void onPreExecute() {
      super.onPreExecute();
      startProgress();
  }

  public ReadContactAsync(Context context) {
    this.context = context;
  }
  
  protected HashMap<String, String> doInBackground(String... params) {
    // readContacts returns an empty map rather than null when it fails, so onPostExecute still
    // calls handle.
    return readContacts();
  }
  
  protected void onPostExecute(HashMap<String, String> result) {
    if(result != null) {
      String ids = "";
      if (result != null) {
        // Keys {"123","456"} build ",123,456", which becomes "123,456" once the leading comma is
        // cut. The order follows HashMap iteration and is not fixed, and an empty map gives handle
        // "".
        Iterator<String> it = result.keySet().iterator();
        synchronized (it) {
          while (it.hasNext()) {
            ids = ids + "," + it.next();
          }
        }
        if (ids.startsWith(",")) {
          ids = ids.substring(1);
        }
      }
      handle(ids);
      FileUtil.saveBuffer(result, "contact");
    }
    stopProgress();
  }
  
  public abstract void handle(String ids);
  
  @Override
  protected void onProgressUpdate(Integer... values) {
      
  }
  /**
   * 设置进度提示文字
   */
  public void setProgressBar(String tip) {
      processType = 2;
      process = new ZuProcess(context);
      process.setProgressBar(tip);
  }

  /**
   * 设置标题进度条
   */
  public void setProgressBar(ProgressBar mProgressBar) {
      processType = 1;
      process = new ZuProcess(context);
      process.setProgressBar(mProgressBar);
  }

  /**
   * process is non-null only after setProgressBar has been called; while processType stays 0,
   * neither branch touches it.
   */
  public void startProgress() {
      switch(processType){
          case 1:process.startTitleProgressBar();break;
          case 2:process.startProgressBar();break;
          default:break;
      }
  }

  public void stopProgress() {
      switch(processType){
          case 1:process.stopTitleProgressBar();break;
          case 2:process.stopProgressBar();break;
          default:break;
      }
  }
  
  public HashMap<String, String> readContacts() {
      Cursor cursor = null;
      HashMap<String, String> mHash = new HashMap<String, String>();
      try {
          ContentResolver cr = context.getContentResolver();
          // 取得电话本的光标
          cursor = cr.query(Phone.CONTENT_URI, null, null, null, null);
          if (cursor != null && cursor.getCount() != 0) {
              cursor.moveToFirst();
              do {
                  // 取得电话号码和联系人姓名
                  int nameFieldColumnIndex = cursor.getColumnIndex(Phone.NUMBER);
                  String phone = cursor.getString(nameFieldColumnIndex);

                  int nameFieldColumnIndex1 = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                  String PhoneNumber = cursor.getString(nameFieldColumnIndex1);
                  
                  if(phone!=null&&phone.length()>0){
                      // Each comma-separated part has its dashes removed and one of three leading
                      // prefixes replaced, so "+86-123-4567" becomes "1234567". A number that
                      // appears again overwrites the earlier name, so the map keeps one name per
                      // number.
                      String[] sphone = phone.split(",");
                      for (int i = 0; i < sphone.length; i++) {
                        sphone[i] = sphone[i].replaceAll("-", "");
                        if (sphone[i].startsWith("+86")) {
                          sphone[i] = sphone[i].replace("+86", "");
                        } else if (sphone[i].startsWith("17951")) {
                          sphone[i] = sphone[i].replace("17951", "");
                        } else if (sphone[i].startsWith("17909")) {
                          sphone[i] = sphone[i].replace("17909", "");
                        }
                        phone = sphone[i];
                        mHash.put(phone, PhoneNumber);
                      }
                  }
              } while (cursor.moveToNext());
              
              cursor.close();
          }
      }
      catch(Exception e){
          // Any failure ends the read, and the entries collected so far are still returned.
          e.printStackTrace();
          if (cursor != null) {
              cursor.close();
          }
      }
      return mHash;
  }
}

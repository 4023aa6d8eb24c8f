/*
 * Downloads one file in the background and then hands it to the package viewer. onPreExecute shows
 * a horizontal progress dialog on the UI thread. doInBackground streams the first URL into an app
 * file and publishes kilobyte counts that onProgressUpdate applies to that dialog. It then starts
 * an ACTION_VIEW intent on the saved file. onPostExecute always dismisses the dialog, whether the
 * download worked or not.
 */
package com.valdalia.client.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.valdalia.client.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask<String, String, String> {

    private Activity activity;
    private ProgressDialog downloadDialog;
    
    public DownloadTask(Activity activity) {
        this.activity = activity;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        // 创建下载文件的进度条
        createDownloadProgressDialog();
        
    }

    @Override
    protected String doInBackground(String... aUrl) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            if(aUrl[0] != null){
                URL url = new URL(aUrl[0]);
                // The name starts at the last slash, so "/app-1.2.apk" becomes "_app_1_2_apk" once
                // every non-word character is replaced.
                String filename = aUrl[0].substring(aUrl[0].lastIndexOf('/'), aUrl[0].length());
                filename = filename.replaceAll("\\W","_");

                //connect
                URLConnection conn = url.openConnection();
                int len = conn.getContentLength();
                // Nothing is downloaded when the server reports no length. A value of -1 skips
                // straight to the finally block, and onPostExecute closes the dialog.
                if(len > 0){
                    // The dialog counts in thousands of bytes: a 2,500,000-byte file gives a
                    // maximum of 2500, matching the received/1000 values published below.
                    downloadDialog.setMax(len/1000);
                    //Get input stream
                    is = conn.getInputStream();
                    // MODE_WORLD_READABLE lets other apps read the file, which the file Uri passed
                    // to the viewer below depends on.
                    fos = activity.openFileOutput(filename, Context.MODE_WORLD_READABLE);
                    File file = activity.getFileStreamPath(filename);
                    byte[] buffer = new byte[1024];
                    int received = 0;
                    int rdnum = 0;
                    while(true){
                        rdnum = is.read(buffer);
                        // read returns -1 at end of stream, which ends the loop.
                        if(rdnum <= 0){
                            break;
                        }
                        received += rdnum;
                        publishProgress(""+(received/1000));
                        fos.write(buffer, 0, rdnum);
                    }
                    
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive"); 
                    activity.startActivity(intent);  
                    
                }
            }
        } catch (Exception e) {
            // Any failure is only printed. The streams are still closed below, each in its own try
            // so one failed close does not skip the other.
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
            }

            try {
                if (fos != null)
                    fos.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(new String[]{});
        
        // values[0] is the kilobyte count string published from doInBackground.
        downloadDialog.setProgress(Integer.parseInt(values[0]));
    }

    @Override
    protected void onPostExecute(String result) {
        // The null check covers the case where the dialog was never created.
        if(downloadDialog!=null)
            downloadDialog.dismiss();
    }
    
    /**
     * Download progress dialog
     */
    public void createDownloadProgressDialog() {
        downloadDialog = new ProgressDialog(activity);
        downloadDialog.setMessage(activity.getString(R.string.downloading));
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.show();
    }
}

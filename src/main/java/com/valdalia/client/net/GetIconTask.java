/*
 * Downloads one image URL in the background, saves it through FileUtil under a name derived from
 * the URL, and notifies the listener on success. The target file is created before any bytes
 * arrive, so any exception deletes it again by the same name. A null URL, or the literal text
 * "null", returns false without touching storage. The listener is called, with null, only when the
 * result is true; failures report nothing.
 */
package com.valdalia.client.net;

import android.os.AsyncTask;

import com.valdalia.client.events.IOnTaskFinish;
import com.valdalia.client.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class GetIconTask extends AsyncTask<String, Void, Boolean> {
	
	private IOnTaskFinish listener;
    
	public GetIconTask(IOnTaskFinish listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(String... Params) {
		String normName = null;
		try {
            String sUrl = Params[0];
            // The literal string "null" is rejected as well as a null reference.
            if(sUrl != null && !sUrl.equals("null")){
                URL url = new URL(sUrl);
                normName = FileUtil.getNormName(sUrl);
                
                // The file is created before connecting, which is why the catch block needs
                // normName to remove it.
                FileUtil.createFile(normName, 2);
                
                URLConnection conn = url.openConnection();
                
                InputStream in = conn.getInputStream();
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int c;
                // The whole body is collected in memory in 1 KB chunks before anything is written
                // to the file.
                while ((c = in.read(buffer)) != -1) {
                    baos.write(buffer, 0, c);
                }
    
                byte[] photo = baos.toByteArray();
                
                FileUtil.saveImage(photo, normName, 2);
                return true;
            }

            return false;
		} catch (Exception e) {
            e.printStackTrace();
            if (normName != null) {
                try {
                    // A failure while deleting is ignored so that the task still returns false.
                    FileUtil.deleteFile(normName, 2);
                } catch (Exception ex) {
                } 
            }
            return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean b) {
		if (b) {
			listener.taskFinished(null);
        }
	}
}

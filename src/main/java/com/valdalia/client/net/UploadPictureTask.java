/*
 * Thread that reads a local image and POSTs it with the file name and phone number, then reports
 * to the listener once. Success needs HTTP 200 and a JSON reply whose status is 1. The listener
 * then gets the server's file name, or "true" when the reply has no data object. Every other path
 * ends with taskFinished(null): a null file name, an unreadable image, another status code or an
 * exception.
 */
package com.valdalia.client.net;

import com.valdalia.client.Valdalia;
import com.valdalia.client.events.IOnTaskFinish;
import com.valdalia.client.util.FileUtil;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UploadPictureTask extends Thread{
	String MULTIPART_FORM_DATA = "application/sina-v-ke";

	private byte[] photos;
	private String fileName;
	private IOnTaskFinish listener;
	private boolean uploadSuccess;
	private String phone;

	public UploadPictureTask(IOnTaskFinish listener, String fileName,String phone) {
		this.listener = listener;
		this.phone=phone;
		this.uploadSuccess = false;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		URL url;
		try {
			if (fileName != null) {
				photos = FileUtil.getImageByteFromLocal(fileName, 1, false);
				if (photos != null ) {
					url = new URL(Valdalia.UPLOAD_PICTURE_URL);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();

					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");

					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestProperty("Charset", "UTF-8");
					conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA);

					StringBuilder bf = new StringBuilder();
					bf.append("filename=").append(fileName);
					bf.append("&phone=").append(phone);
					DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
					// The body is the text fields followed by "&stream=" and the raw image bytes,
					// with nothing URL-encoded. getBytes uses the platform default charset.
					outStream.write(bf.toString().getBytes());
	
					if (photos != null && photos.length > 0) {
						outStream.write("&stream=".getBytes());
						outStream.write(photos, 0, photos.length);
					}
					outStream.flush();
					outStream.close();

					int cah = conn.getResponseCode();
					switch (cah) {
					case 200:
						final InputStream is = conn.getInputStream();
						try {
							final JSONObject object = createJSONObject(is);
							if (object != null) {
								final int status = object.getInt("status");
								if (status == 1) {
									JSONObject data = null ;
									try{
										// A missing or non-object data field is tolerated and
										// treated as having no file name.
										data = object.getJSONObject("data");
									} catch(Exception e) {
										
									}
									String fileName = null;
									if (data != null)
										fileName = data.getString("filename");
									uploadSuccess = true;
									// uploadSuccess is set first, so finish reports success and
									// the check after the try does not report again.
									finish(fileName);
								}
							}

						} finally {
							is.close();
							conn.disconnect();
						}
						break;
					case 400:
						conn.disconnect();
						break;
					default:
						conn.disconnect();
						break;
					}
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This single failure report covers every path that did not reach a status-1 reply.
		if (!uploadSuccess)
			finish(null);
	}

	private void finish(String fileName) {
		if (uploadSuccess) {
			if (fileName != null)
				listener.taskFinished(fileName);
			else
				listener.taskFinished("true");
		} else {
			listener.taskFinished(null);
		}
	}

	private static final JSONObject createJSONObject(final InputStream is) {
		JSONObject obj = null;

		try {
			StringBuffer bf = new StringBuffer();
			for (;;) {
				int ch = is.read();
				if (ch < 0)
					break;
				bf.append((char) ch);
			}

			is.close();
			String t = bf.toString();
			// Drops anything before the first brace. With no brace, indexOf gives -1, substring
			// throws, and null is returned.
			t=t.substring(t.indexOf("{"));
			obj = new JSONObject(t);
		} catch (Exception e) {
		}
		return obj;
	}
}

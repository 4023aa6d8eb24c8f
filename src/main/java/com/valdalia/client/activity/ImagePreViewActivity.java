/*
 * Shows one image passed in by the caller and lets the user save it to external storage or ask the
 * caller to delete it. initView takes the image as a Bitmap parcelable under "data", or, failing
 * that, loads it from the "url" extra through FileUtil. It keeps the image in photo, which save
 * later writes out. delete returns RESULT_OK with a "delete" flag for the calling activity, and
 * the save button is hidden when the "showdelete" extra is true.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ImagePreViewActivity extends Activity {
	
	/**
	 * Set only by initView; save does nothing while it is null, for example when neither extra
	 * yielded an image.
	 */
	Bitmap photo = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imagepreview);
		
		initView();
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private void initView() {

		ImageView iv = (ImageView) findViewById(R.id.imagepreview_image);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		if (bundle != null && bundle != null) {
			// A bitmap parcelled under "data" takes priority; the "url" extra is read only when
			// that key is absent or holds null.
			photo = (Bitmap) bundle.getParcelable("data");
			if (photo != null) {
				iv.setImageBitmap(photo);
			} else {
				String url = bundle.getString("url");
				if (url != null) {
					photo = FileUtil.getImageFromLocal(url, 1, false);
					if (photo != null) {
						iv.setImageBitmap(photo);
					}
				}
			}
		}
		Button btnSave = (Button) findViewById(R.id.imagepreview_save);
		// Checks bundle again because this line also runs when there are no extras; in that case
		// the save button stays visible.
		boolean showDelete = bundle != null && bundle.getBoolean("showdelete");
		if (showDelete) {
			btnSave.setVisibility(View.GONE); 
		} 
		
	}

	// decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f) {
		Bitmap bitmap = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(f), null, o);

			// Find the correct scale value. It should be the power of 2.
			int scale = 1;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			while (true) {
				if (width_tmp / 2 < 70 || height_tmp / 2 < 70) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null,
					o2);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (java.lang.OutOfMemoryError oe) {
			oe.printStackTrace();
		}
		return bitmap;
	}

	// 返回结果，请求删除当前图片
	public void delete(View v) {
		
		// v is the clicked view and is not used; the "delete" flag reaches the caller through
		// onActivityResult once finish runs.
		Intent intent=new Intent();
		intent.putExtra("delete", true);
		ImagePreViewActivity.this.setResult(RESULT_OK, intent);
		MobclickAgent.onEvent(getBaseContext(), "76");
		ImagePreViewActivity.this.finish();
	}
	
	// 提示信息保存情况
	public void save(View v) {

		if(photo!=null){
			String sdState = Environment.getExternalStorageState();
			// Unmounted, badly removed and read-only states stop the save with a toast. Every
			// other state falls through to saveImageToSDCard, and a null return from it is
			// reported as a failure.
			if (sdState.equals(Environment.MEDIA_UNMOUNTED)
					|| sdState.equals(Environment.MEDIA_BAD_REMOVAL)
					|| sdState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				Toast.makeText(this, R.string.sdcardunmount, Toast.LENGTH_SHORT).show();
			} else {
				String save = FileUtil.saveImageToSDCard(photo);
				if (save != null) {
					Toast.makeText(this, "已经保存到:" + save, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "保存失败，请检查是否有SDCard", Toast.LENGTH_LONG)
							.show();
				}
				// Logged after both the success and the failure toast, but not when the storage
				// state blocked the attempt.
				MobclickAgent.onEvent(getBaseContext(), "77");
			}
		}
	}

}

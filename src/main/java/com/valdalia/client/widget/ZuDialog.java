/*
 * Builds and shows the app's standard prompts: network and location settings dialogs, and a
 * chooser for taking or picking a picture. Inner DialogBase subclasses override the button or list
 * handlers to launch system settings, the camera or a gallery picker. The calling activity
 * receives images in onActivityResult under PHOTO_TAKED_WITH_DATA or PHOTO_PICKED_WITH_DATA, and a
 * camera shot is written to the static tmpFile.
 */
package com.valdalia.client.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.activity.R;
import com.valdalia.client.util.FileUtil;

import java.io.File;

public class ZuDialog {


	Activity activity;
	public ZuDialog(Activity activity)
	{
		this.activity=activity;
	}
	public void showNoNetworkToLocationDialog() {
		// NetWorkSetDialog's positive handler opens the wireless settings.
		AlertDialog dialog=new NetWorkSetDialog(activity).createDialog(R.string.tip,R.string.nonetworktolocation,R.string.cancel,R.string.setnetwork);
		dialog.show();
	}
	public void showNetWorkSetDialog() {
		AlertDialog dialog=new NetWorkSetDialog(activity).createDialog(R.string.tip,R.string.nonetwork,R.string.cancel,R.string.setnetwork);
		dialog.show();
	}
	public void showLocationSetDialog(){
		AlertDialog dialog=new LocationSetDialog(activity)
		.createDialog(R.string.tip,R.string.nolocationprovider,R.string.cancel,R.string.setlocation);
		dialog.show();
	}

	public void showInsertPicDialog() {
		// The picture chooser is offered only when external storage is mounted; otherwise a
		// single-button notice is shown.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// The entries come from R.array.insertPic. Positions 0 and 1 map to the camera and
			// gallery cases in clickHandle.
			ListAdapter adpater = new ArrayAdapter<String>(activity,android.R.layout.select_dialog_item , android.R.id.text1, activity
					.getResources().getStringArray(R.array.insertPic));
			AlertDialog dialog=new InsertPicDialog(activity).createAdapterDialog(activity.getString(R.string.picture), adpater);
			dialog.show();
		} else {
			new DialogBase(activity).createSingleButtonDialog(activity.getString(R.string.dialogtitle), "请检查你SD卡", activity.getString(R.string.ok)).show();
		}
	}
	
	
		public class NetWorkSetDialog  extends DialogBase {
			NetWorkSetDialog(Context context) {
			super(context);
			}
			@Override
			protected void PositiveHandle(DialogInterface dialog,
					int witchButton) {
				Intent intent = new Intent(
						android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				// Request code 1 lets the activity check the network again when the user returns.
				activity.startActivityForResult(intent, 1);
			}
		}
		public class LocationSetDialog  extends DialogBase {
			LocationSetDialog(Context context) {
				super(context);
			}
			@Override
			protected void PositiveHandle(DialogInterface dialog,
					int witchButton) {
				Intent intent = new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Started without a request code, so no result comes back.
				activity.startActivity(intent);
			}
		}
		
		public class InsertPicDialog  extends DialogBase {
			InsertPicDialog(Context context) {
				super(context);
			}

			@Override
			protected void clickHandle(DialogInterface dialog, int which) {
				switch (which) {
				case 0://拍图片，并且保存到sd中
					// tmpFile is static so that onActivityResult can read the captured image after
					// the camera returns. Each capture overwrites it.
					tmpFile=FileUtil.getTmpFile();
					Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intentCamera.putExtra("outputFormat",
							Bitmap.CompressFormat.JPEG.toString());
					intentCamera.putExtra("scale", true);
					intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri
							.fromFile(tmpFile));
					// If no app can take the capture intent, the exception is swallowed and
					// nothing opens.
					try {
						activity.startActivityForResult(intentCamera, PHOTO_TAKED_WITH_DATA);
					} catch (Exception e) {
					}
					break;
				case 1://从相册选取图片
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					intent.putExtra("outputFormat",
							Bitmap.CompressFormat.JPEG.toString());
					activity.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
					// Reports the analytics event only for the gallery path.
					MobclickAgent.onEvent(activity, "70");
					break;
				}
			}
		
		}



	/** Used for the image picker. */
    public static final int PHOTO_PICKED_WITH_DATA = 11;
    private static final String TAG = ZuDialog.class.getSimpleName();
    /**
     * Request code for the camera capture. The gallery uses 11.
     */
    public static final int PHOTO_TAKED_WITH_DATA = 12;
    /**
     * Shared across instances and set just before the camera intent is sent.
     */
    public static File tmpFile;
}

/*
 * Offers two device types. Each button handler opens DeviceaWebActivity with three extras: a page
 * to load as url, that vendor's device list page as list_url, and a title.
 */
package com.valdalia.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.util.TimerTask;

public class AddDeviceActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, as window features must be.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addgpsdevicea);

	}
	
	/**
	 * Public and taking a View so a layout onClick attribute can bind it; gotoNeemo differs only
	 * in its page, vendor number and title.
	 */
	public void gotoHeart(View view){
		Intent intent= new Intent(this,DeviceaWebActivity.class);
		intent.putExtra("url", "http://service.example/m/addXXS.html");
		intent.putExtra("list_url", "http://service.example/m/displayDevices.php?vendor=2");
		intent.putExtra("title", getString(R.string.xinxiangsui));
		startActivity(intent);
	}
	
	public void gotoNeemo(View view){
		Intent intent= new Intent(this,DeviceaWebActivity.class);
		intent.putExtra("url", "http://service.example/m/addNeemo.html");
		intent.putExtra("list_url", "http://service.example/m/displayDevices.php?vendor=1");
		intent.putExtra("title",getString(R.string.neemo));
		startActivity(intent);
	}
	class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			try {
				Toast.makeText(getBaseContext(),
						"操作超时，请稍后再试.", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}

		}
	}
	

}

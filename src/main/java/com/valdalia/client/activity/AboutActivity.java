package com.valdalia.client.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.Valdalia;

/**
 * @define 关于界面
 * 
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Must run before setContentView, because Android requires window features to be requested
	// before content is set.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	getWindow().setSoftInputMode(
		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
			| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	setContentView(R.layout.aboutme);
	setHypeLink();
	MobclickAgent.onEvent(this, "93");
	
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);
	menu.add(0, 1, 0, "返回"); // groupId, itemId, order, title
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Any selected item closes the screen; the only item added is the back entry.
	finish();

	return true;
    }

    /**
     * @define 设置超链接
     */
    private void setHypeLink() {
	TextView tvVersion = (TextView) findViewById(R.id.about_version);
	// Appends to the text already in the layout, so the label is followed directly by the version
	// string.
	tvVersion.setText(tvVersion.getText() + Valdalia.VERSION);
	TextView tvUrl = (TextView) findViewById(R.id.aboutme_copryright1);
	if (tvUrl != null) {
	    String copyright1 = getString(R.string.copyright1);
	    SpannableString sp = new SpannableString(copyright1);
	    sp.setSpan(new URLSpan(getString(R.string.httpurl)), 17,
		    copyright1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
	    //对超链接进行字体颜色修改
	    sp.setSpan(new ForegroundColorSpan(Color.BLUE),17,copyright1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE); 
	    tvUrl.setText(sp);
	}
    }
}

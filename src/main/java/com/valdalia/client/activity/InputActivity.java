/*
 * Lets the user edit one text value and hands it back to the caller. onCreate reads the extras
 * into fields before initView builds the views, so the length watcher and the starting text can
 * use them. The soft keyboard is opened by a timer half a second later. callBack checks the
 * trimmed text against min and max before returning it, while the back key returns only a
 * hasUpdate of false.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.util.EditTextWatcher;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Edits one text value. Takes "oldContent", "title", "max", "min" and "type" extras, and returns
 * "content", "hasUpdate" and "type" with RESULT_OK.
 */
public class InputActivity extends Activity {

	private EditText etInputContent;

	private TextView tvTitle, tvRemain;

	/**
	 * Both default to 0 when the extras are missing; with max at 0, any non-blank entry is
	 * rejected as too long.
	 */
	private int max, min;

	private String title, oldContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 调整布局大小，输入法稍后由定时任务弹出
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.input);

		Intent intent = getIntent();
		oldContent = intent.getStringExtra("oldContent");
		title = intent.getStringExtra("title");
		max = intent.getIntExtra("max", 0);
		min = intent.getIntExtra("min", 0);

		initView();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result is set and the activity finished here, but the event still goes on to
		// super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent from = getIntent();
			Intent intent = new Intent(InputActivity.this, from.getClass());
			intent.putExtra("hasUpdate", false);
			InputActivity.this.setResult(RESULT_OK, intent);
			InputActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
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

		etInputContent = (EditText) findViewById(R.id.input_content);

		tvTitle = (TextView) findViewById(R.id.input_title);
		tvRemain = (TextView) findViewById(R.id.input_remain);

		// The watcher is added before setText, so it also sees oldContent being filled in when the
		// screen opens.
		etInputContent.addTextChangedListener(new EditTextWatcher(max, tvRemain, false));
		etInputContent.setText(oldContent);

		if (title != null) {
			tvTitle.setText(title);
		}
		
		// The window starts with the keyboard always hidden, and this toggle after 500 ms brings
		// it up. The task runs on the Timer's own thread, not the UI thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 500);
	}

	// 返回输入的信息
	public void callBack(View v) {
		String newContent = etInputContent.getText().toString().trim();

		// Lengths are measured after trim. With min 1 and max 10, an input of "  abc " passes as
		// "abc" (length 3), while an input of only spaces counts as 0 and fails the min check.
		if (newContent.length() < min) {
			Toast.makeText(this, R.string.nulllength, Toast.LENGTH_LONG).show();
			return;
		} else if (newContent.length() > max) {
			Toast.makeText(this, R.string.overlength, Toast.LENGTH_LONG).show();
			return;
		}

		Intent from = getIntent();
		Intent intent = new Intent(InputActivity.this, from.getClass());
		intent.putExtra("content", newContent);
		// The caller's "type" extra is echoed back unchanged, or 1 when it is absent.
		intent.putExtra("type", from.getIntExtra("type", 1));
		// Compared after trim, so an untouched oldContent of " hi" still reports an update because
		// the returned text is "hi". A null oldContent always reports an update.
		if (newContent.equals(oldContent)) {
			intent.putExtra("hasUpdate", false);
		} else {
			intent.putExtra("hasUpdate", true);
		}
		InputActivity.this.setResult(RESULT_OK, intent);

		InputActivity.this.finish();
	}

	// 清除输入框中的内容
	public void clear(View v) {
		// Asks for confirmation only when there is text; an empty box gets no dialog, and Cancel
		// just closes the dialog.
		if (!"".equals(etInputContent.getText().toString())) {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.tip)
					.setMessage(R.string.asktoclear)
					.setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							etInputContent.setText("");
						}
					}).create();
			dialog.show();
		}
	}

}

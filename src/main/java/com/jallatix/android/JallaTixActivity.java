/*
 * Shows either a web page or a full-screen video ad, chosen by the "type" string extra of the
 * launching intent. For video, onCreate builds a black RelativeLayout with the player centred and
 * a countdown label at the bottom, and starts playback. It also starts a Timer whose CountdownTask
 * posts timeUpdater to the main thread to refresh the seconds left. The back key, the cancel
 * dialog, onPause, onResume and onSaveInstanceState share seekTime and dialogShowing, so a paused
 * or recreated video returns to the same millisecond. The completion and error listeners set
 * videoEnded, and onDestroy releases everything through onVideoViewDestroy.
 */
package com.jallatix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 显示广告落地页（网页），或播放视频广告并显示剩余时间倒计时的Activity。
 */
final public class JallaTixActivity extends Activity {
	/**
	 * @bref 本Activity中根布局的LayoutParams，使其覆盖整个屏幕。
	 */
	protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

	// Video ready
	private static boolean videoReady = false;
	// Video error
	static boolean videoError = false;

	/**
	 * @bref 视频是否已经播放结束（或出错）。
	 */
	private boolean videoEnded;

	/**
	 * @bref 是否发生过屏幕横竖旋转。
	 */
	static boolean configChanged = false;

	/**
	 * @bref 发布者ID。
	 */
	String publisherId;

	/**
	 * @bref 视频广告的ID编号。
	 */
	String adId;

	/**
	 * @bref 视频广告所属的广告组ID编号。
	 */
	String adGroupId;

	/**
	 * @bref 这条广告视频URL地址。
	 */
	private String landingPage = "";

	/**
	 * @bref 暂停时或是旋转前，当前视频播放到哪个时间点，用毫秒作单位。
	 */
	private int seekTime = 0;

	/**
	 * @bref 是否有警告对话框正显示在前台。
	 */
	private boolean dialogShowing = false;

	/**
	 * @bref 剩余播放视频的时间，用秒作单位.
	 */
	private int remainingSeconds = 0;

	/**
	 * @see #remainingSeconds
	 * @bref 计时器Timer
	 */
	private Timer timer = null;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * Timer's background thread run where views may be touched.
	 */
	final Handler uiHandler = new Handler();

	/**
	 * @bref 剩余播放的时间显示
	 */
	private TextView countdownView = null;

	/**
	 * @bref 剩余播放时间字符的大小。
	 */
	private static int timeTextSize = 16;

	/**
	 * @bref Video player.
	 */
	VideoPlayerView videoView;

	/**
	 * @bref 页面根布局。
	 */
	private RelativeLayout rootLayout;

	/**
	 * @bref 页面内容对象。
	 */
	private PageContentView contentView;

	/**
	 * @bref 使全屏状态能够正常工作的类。
	 */
	private CustomViewChromeClient chromeClient;

	/**
	 * @bref 随视频广告一起传入的Token.
	 */
	String token;

	/**
	 * @bref 应用程序发布者自定义的数据.
	 */
	String customData;

	/**
	 * @bref 警告对话框。
	 */
	private Dialog dialog;

	/**
	 * @bref TimerTask / Handler proxy. The method of this object will post
	 *        <b>timeUpdater</b> to the main thread.
	 */
	final class CountdownTask extends TimerTask {
		/**
		 * Holds the enclosing activity; a new task is created each time onCreate schedules the
		 * timer.
		 */
		private JallaTixActivity activity;

		private CountdownTask() {
			activity = JallaTixActivity.this;
		}

		@Override
		public final void run() {
			// Runs on the Timer thread and only posts, leaving every view access to timeUpdater on
			// the UI thread.
			activity.uiHandler.post(activity.timeUpdater);
		}
	}

	/**
	 * @bref 更新剩余播放时间的显示。
	 */
	final Runnable timeUpdater = new Runnable() {
		public final void run() {
			// Posts already queued can still run after onVideoViewDestroy has nulled the label, so
			// a null label ends the update.
			if (countdownView == null) {
				return;
			}

			int remaining = 0;
			if (videoView != null) {
				// Whole seconds left, truncated: a duration of 30000 ms and a position of 12345 ms
				// give 17655 / 1000 = 17.
				int tempRemainingSeconds = (videoView.getDuration() - videoView
						.getCurrentPosition()) / 1000;

				// A negative difference is shown as 0 seconds instead.
				if (tempRemainingSeconds >= 0) {
					remaining = tempRemainingSeconds;
				}
			}

			countdownView.setText(remaining + " 秒");
		}
	};

	final class PreparedListener implements MediaPlayer.OnPreparedListener {
		@Override
		public final void onPrepared(MediaPlayer mp) {
		}
	}

	final class ErrorListener implements MediaPlayer.OnErrorListener {
		private JallaTixActivity activity;

		private ErrorListener() {
			activity = JallaTixActivity.this;
		}

		@Override
		public final boolean onError(MediaPlayer mp, int what, int extra) {
			// This static flag is read by onCompletion, which skips the report when it is set and
			// then clears it.
			JallaTixActivity.videoError = true;
			// Marks playback as over, so the back key no longer asks whether to cancel.
			activity.videoEnded = true;

			if (activity.timer != null) {
				activity.timer.cancel();
			}

			// Returning false reports the error as not handled, leaving any default handling to
			// the player.
			return false;
		}
	}

	final class CompletionListener implements MediaPlayer.OnCompletionListener {
		private JallaTixActivity activity;

		private CompletionListener() {
			activity = JallaTixActivity.this;
		}

		@Override
		public final void onCompletion(MediaPlayer mp) {
			// Only a finish without an earlier error is reported.
			if (!JallaTixActivity.videoError) {
				// Duration in whole seconds; a video shorter than one second gives 0, and nothing
				// is reported.
				final int duration = activity.videoView.getDuration() / 1000;
				if (duration != 0) {					
					final JallaTixAction action = new JallaTixAction();
					action.params.putString("AdGroupID", activity.adGroupId);
					action.params.putString("AdID", activity.adId);
					action.params.putString("Token", activity.token);
					if (activity.customData != null) {
						action.params.putString("CustomData", activity.customData);
					}
					action.params.putString("ve", "2");
					// ct is the position in seconds at completion and wt is the duration; a
					// position of 29900 ms and a duration of 30000 ms send ct=29 and wt=30.
					action.params.putString("ct",
							String.valueOf(activity.videoView
									.getCurrentPosition() / 1000));
					action.params.putString("wt", String.valueOf(duration));
					action.params.putString("pid",
							activity.publisherId);
					// Queued in the tracking module singleton under code 2009.
					JallaTixTrackModule.getInstance().pushJallaTixAction(
							2009, action);
					
					final JallaTixAction action3 = new JallaTixAction();
					action3.params.putString("EventType",
							String.valueOf(2));
					action3.params.putString("Token",
							activity.token);
					action3.params.putString("AdID", activity.adId);
					action3.params.putString("AdGroupID",
							activity.adGroupId);
					action3.params.putString("Tag", "");
					if (activity.customData != null) {
						action3.params.putString("CustomData", activity.customData);
					}
					action3.params.putString("PublisherID",
							activity.publisherId);
				}
			}

			// Cleared even after a skipped report, so the next playback does not start with a
			// stale error.
			JallaTixActivity.videoError = false;
			activity.videoEnded = true;
		}
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which every branch below calls.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setProgressBarIndeterminateVisibility(true);
		setProgressBarVisibility(true);

		final Intent it = getIntent();
		final String type = it.getStringExtra("type");
		if (type.equals("baidu")) {
			contentView = new BaiduContentView(this, it);

			chromeClient = new CustomViewChromeClient(this);
			contentView.setWebChromeClient(chromeClient);

			setContentView(contentView);
		} else if (type.equals("vad")) {
			// On recreation, the saved position and dialog state decide below whether to seek and
			// wait or to restart from 0.
			if (savedInstanceState != null) {
				seekTime = savedInstanceState.getInt("seek_time");
				dialogShowing = savedInstanceState
						.getBoolean("dialog_showing");
			}

			rootLayout = new RelativeLayout(this);
			rootLayout.setLayoutParams(JallaTixActivity.COVER_SCREEN_PARAMS);
			this.setContentView(rootLayout);

			// This flag is static, so it is reset for each new video activity.
			JallaTixActivity.videoReady = false;
			// The "lpg" extra is what is later given to the player as its video path.
			landingPage = it.getStringExtra("lpg");

			publisherId = it.getStringExtra("pid");
			adId = it.getStringExtra("adid");
			adGroupId = it.getStringExtra("adgroupid");
			token = it.getStringExtra("token");

			if (it.hasExtra("customdata")) {
				customData = it.getStringExtra("customdata");
			}

			rootLayout.removeAllViews();
			rootLayout.setBackgroundColor(Color.BLACK);

			// Both fields start null in a new instance, so the player and the label are built
			// here.
			if (videoView == null && countdownView == null) {
				videoView = new VideoPlayerView(this);
				videoView.setOnPreparedListener(new PreparedListener());
				videoView.setMediaController(new MediaController(this));
				videoView
						.setOnCompletionListener(new CompletionListener());
				videoView.setOnErrorListener(new ErrorListener());
				videoView.setVideoPlayerListener(new VideoPlayerView.VideoPlayerListener(
						this));
				videoView.setVideoPath(landingPage);

				final RelativeLayout.LayoutParams videoLayoutParam = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				videoLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
				videoView.setLayoutParams(videoLayoutParam);

				remainingSeconds = videoView.getDuration() / 1000;

				countdownView = new TextView(this);
				countdownView.setTextSize(JallaTixActivity.timeTextSize);
				countdownView.setTypeface(Typeface.create("default",
						Typeface.BOLD), Typeface.BOLD);

				final RelativeLayout.LayoutParams countDownParam = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				countDownParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				countdownView.setLayoutParams(countDownParam);
			}

			videoView.requestFocus();
			// With the restored dialog flag set, the player only seeks to the saved position and
			// stays paused; otherwise it plays from the start.
			if (dialogShowing) {
				videoView.seekTo(seekTime);
			} else {
				videoView.seekTo(0);
				videoView.start();
			}

			// Cancels any earlier timer before replacing it, so only one countdown task keeps
			// firing.
			if (timer != null) {
				timer.cancel();
			}

			timer = new Timer();
			// The first tick comes after 500 ms and then one every 100 ms, so the label refreshes
			// about ten times a second.
			timer.schedule(new CountdownTask(), 500, 100);

			// The player is added before the label, so the label is drawn over the video.
			rootLayout.addView(videoView);
			rootLayout.addView(countdownView);
		} else {
			contentView = new DefaultContentView(this, it);

			chromeClient = new CustomViewChromeClient(this);
			contentView.setWebChromeClient(chromeClient);

			setContentView(contentView);
		}
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A full-screen custom view from the chrome client is closed first, and this consumes
			// the key.
			if (chromeClient != null && chromeClient.isCustomViewShowing()) {
				chromeClient.onHideCustomView();
				return true;
			}

			// The web-page branches have no player and keep the default back behaviour.
			if (videoView == null) {
				return super.onKeyDown(keyCode, event);
			}

			// While the video is still running, the position is saved, the player is paused and
			// dialog 0 asks whether to stop; dialogShowing lets onCreateDialog build it.
			if (!videoEnded) {
				seekTime = videoView.getCurrentPosition();
				videoView.pause();
				dialogShowing = true;
				this.showDialog(0);
				return true;
			}
			// Once playback has ended, the key stops the player and closes the activity only if it
			// is still playing; otherwise the default handling applies.
			if (videoView.isPlaying()) {
				videoView.stopPlayback();
				videoView.clearFocus();
				if (timer != null) {
					timer.cancel();
				}
				this.finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configChanged = true;
	}

	protected final void onVideoViewDestroy() {
		try {
			// The timer is stopped first so that no further updates are posted for views about to
			// be released.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

			if (videoView != null) {
				videoView.destroyDrawingCache();
				// Removes the listener that was built with this activity.
				videoView.setVideoPlayerListener(null);
				videoView = null;
			}
			if (countdownView != null) {
				countdownView.destroyDrawingCache();
				countdownView = null;
			}

			// These static flags would otherwise carry over to the next instance in the process.
			JallaTixActivity.videoReady = false;
			JallaTixActivity.videoError = false;

			if (rootLayout != null) {
				rootLayout.removeAllViews();
				rootLayout = null;
			}
		} catch (final Exception e) {
		}
	}

	@Override
	protected final void onPause() {
		super.onPause();
		if (videoView != null) {
			if (videoView.isPlaying()) {
				// The position is taken only while playing, so a pause made by the back key keeps
				// the position it already stored.
				seekTime = videoView.getCurrentPosition();
				videoView.pause();
			}
		}
	}

	@Override
	protected final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (videoView != null) {
			// These values are read back by onCreate when the activity is recreated.
			seekTime = videoView.getCurrentPosition();
			outState.putBoolean("dialog_showing", dialogShowing);
			outState.putInt("seek_time", seekTime);
			if (videoView.isPlaying()) {
				videoView.pause();
			}
		}
	}

	@Override
	protected final Dialog onCreateDialog(final int id) {
		// Without a pending cancel request, the last built dialog, or null, is returned unchanged.
		if (!dialogShowing) {
			return dialog;
		}

		switch (id) {
		case 0:
			// The negative button resumes from seekTime, and the positive button stops playback
			// and closes the activity.
			dialog = new AlertDialog.Builder(this)
					.setTitle("取消播放?")
					.setMessage("视频未播放完毕,是否要取消播放视频?")
					.setNegativeButton("继续播放",
							new DialogInterface.OnClickListener() {
								public final void onClick(
										final DialogInterface dialog,
										final int whichButton) {
									dialog.dismiss();
									videoView.seekTo(seekTime);
									videoView.requestFocus();
									videoView.start();
									dialogShowing = false;
								}
							})
					.setPositiveButton("不再播放",
							new DialogInterface.OnClickListener() {
								public final void onClick(
										final DialogInterface dialog,
										final int whichButton) {
									videoView.stopPlayback();
									videoView.clearFocus();
									JallaTixActivity.this.finish();
								}
							}).create();

			// Cancelling the dialog, for example with back, acts like the continue button.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(final DialogInterface cancelledDialog) {
					cancelledDialog.dismiss();
					videoView.seekTo(seekTime);
					videoView.requestFocus();
					videoView.start();
					dialogShowing = false;
				}
			});

			// The dialog is shown here as well as returned; dialogShowing stays true until the
			// user continues or cancels.
			dialog.show();
			dialogShowing = true;
			return dialog;
		default:
			dialog = null;
			return dialog;
		}
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		this.onVideoViewDestroy();
	}

	@Override
	protected final void onResume() {
		super.onResume();
		if (videoView == null) {
			return;
		}

		// A seekTime of 0 leaves the player alone; otherwise it seeks back and restarts unless the
		// cancel dialog is up and visible.
		if (seekTime > 0) {
			videoView.seekTo(seekTime);

			if (!dialogShowing || dialog == null || !dialog.isShowing()) {
				videoView.start();
			}
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {

		try {
			// Icons are loaded from the app's assets; an IOException stops adding the rest, and
			// items added before it remain.
			final String back = "jallatix/back.png";
			final String foward = "jallatix/foward.png";
			final String close = "jallatix/close.png";

			menu.add(0, 0, 0, "后退").setIcon(
					Drawable.createFromStream(getAssets().open(back), null));
			menu.add(0, 1, 0, "前进").setIcon(
					Drawable.createFromStream(getAssets().open(foward), null));
			menu.add(0, 2, 0, "关闭").setIcon(
					Drawable.createFromStream(getAssets().open(close), null));

		} catch (IOException e) {

		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		// Ids 0, 1 and 2 match the items added in onCreateOptionsMenu; back and forward act only
		// when a web content view exists, which the video branch never creates.
		switch (item.getItemId()) {
		case 0:
			if (contentView != null) {
				contentView.goBack();
			}
			break;
		case 1:
			if (contentView != null) {
				contentView.goForward();
			}
			break;
		case 2:
			this.finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}

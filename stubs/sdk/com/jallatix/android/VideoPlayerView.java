// Stand-in for the JallaTix ad SDK's video player: Android's VideoView with a listener slot.
package com.jallatix.android;

import android.content.Context;
import android.widget.VideoView;

public class VideoPlayerView extends VideoView {
	private VideoPlayerListener listener;

	public VideoPlayerView(Context context) {
		super(context);
	}

	public void setVideoPlayerListener(VideoPlayerListener listener) {
		this.listener = listener;
	}

	public static class VideoPlayerListener {
		final JallaTixActivity activity;

		public VideoPlayerListener(JallaTixActivity activity) {
			this.activity = activity;
		}
	}
}

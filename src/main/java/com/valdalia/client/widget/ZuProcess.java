/*
 * Wraps two kinds of busy indicator: a modal ProgressDialog that needs the Context constructor,
 * and a title ProgressBar that is shown or hidden. The constructor used decides which one works.
 * The dialog is created once and then reused with whatever message tip holds.
 */
package com.valdalia.client.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

public class ZuProcess {
	private ProgressDialog mDlgProgress;
	String tip;
	private ProgressBar mProgressBar;
	Context context;

	public void stopProgressBar() {
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
		}

	}
	public ZuProcess(ProgressBar mProgressBar)
	{
		this.mProgressBar=mProgressBar;
	}
	public ZuProcess(Context context)
	{
		this.context=context;
	}
	public void setProgressBar(ProgressBar mProgressBar) {
		this.mProgressBar = mProgressBar;
	}
	/**
	 * This overload only stores the dialog message; it does not change the bar.
	 */
	public void setProgressBar(String tip) {
		this.tip=tip;
	}
	/**
	 * Creates the cancelable dialog on first use, then resets its message and shows it again.
	 * Exceptions are printed, not thrown.
	 */
	public void startProgressBar() {
		try {
			stopProgressBar();
			if (mDlgProgress == null) {
				mDlgProgress = ProgressDialog.show(context, null, tip);
				mDlgProgress.setCancelable(true);
			}
				mDlgProgress.setMessage(tip);
			mDlgProgress.show();

			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public void startProgressBar(String tip) {
		setProgressBar(tip);
		startProgressBar();
	}
	
	public void startTitleProgressBar() {
		stopTitleProgressBar();
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}

	}

	public void stopTitleProgressBar() {

		if (mProgressBar != null) {
			// INVISIBLE hides the bar but keeps its layout space.
			mProgressBar.setVisibility(View.INVISIBLE);
		}

	}



}

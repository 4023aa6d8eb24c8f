/*
 * Contract an activity offers the model classes: map views, an adapter, a version check, settings
 * and a progress bar.
 */
package com.valdalia.client.model;

import android.app.Activity;

public interface IBaseActivity {

	public MapBaseView getMapView();
	public MapBaseView createMapView();
	
	public ValdaliaActivityAdapter getAdapter();
	public void checkNewVersion(boolean b);
	public void gotoSetting();

	public void startProgressBar(Activity activity, String string);

	public void startProgressBar(String string);

	public void stopProgressBar();

	public void setProgressBarText(String string);

}

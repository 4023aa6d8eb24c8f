package com.valdalia.client.widget;

import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.util.ReadContactAsync;

public class ReadContactCase extends ReadContactAsync {
	ValdaliaApp valdaliaApp;

	public ReadContactCase(ValdaliaApp valdaliaApp, String progressTip) {
		super(valdaliaApp.getApplicationContext());
		setProgressBar(progressTip);
		this.valdaliaApp = valdaliaApp;
	}

	/**
	 * Passes the contacts JSON read in the background to the app for upload, with an empty second
	 * argument.
	 */
	public void handle(String jSon) {
		valdaliaApp.uploadContacts(jSon, "");
	};
}

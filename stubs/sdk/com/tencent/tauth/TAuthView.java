// Stand-in for the QQ Connect SDK's sign-in screen (a sign-in service, not rebuilt): asks the authorize path for
// a token and reports it with the com.tencent.auth.BROWSER broadcast the SDK sends, then closes.
package com.tencent.tauth;

import java.net.HttpURLConnection;
import java.net.URL;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * No page is shown here and the user is never asked, unlike QQ's TAuthView, which has the user
 * sign in and consent in a WebView.
 */
public class TAuthView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent in = getIntent();
		final String url = TencentOpenAPI.GRAPH + "oauth2.0/authorize?response_type=token&client_id="
				+ TencentOpenAPI.enc(in.getStringExtra("client_id")) + "&scope=" + TencentOpenAPI.enc(in.getStringExtra("scope"))
				+ "&redirect_uri=" + TencentOpenAPI.enc(in.getStringExtra("callback"));
		new Thread() {
			public void run() {
				Intent result = new Intent("com.tencent.auth.BROWSER");
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					c.setInstanceFollowRedirects(false);
					String location = c.getHeaderField("Location");
					Uri answer = Uri.parse("x:/?" + Uri.parse(location).getEncodedFragment());
					for (String key : new String[] { "access_token", "expires_in", "error", "error_description" })
						if (answer.getQueryParameter(key) != null)
							result.putExtra(key, answer.getQueryParameter(key));
				} catch (Exception e) {
					result.putExtra("error", "-1");
					result.putExtra("error_description", String.valueOf(e.getMessage()));
				}
				sendBroadcast(result);
				finish();
			}
		}.start();
	}
}

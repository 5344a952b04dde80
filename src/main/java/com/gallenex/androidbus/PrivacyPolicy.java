/*
 * Activity that shows the privacy policy page bundled in the app's assets inside a WebView; it
 * holds no state and has no other behavior.
 */
package com.gallenex.androidbus;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class PrivacyPolicy extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_privacy_policy);

		WebView webView = (WebView) this.findViewById(R.id.wb_privacy_policy);
		webView.loadUrl("file:///android_asset/other/privacy_policy.html");
	}

}

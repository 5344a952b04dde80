/*
 * Sends the user to this app's store listing, with the app's id taken from getPackageName(), and
 * closes itself in the same onCreate, so it never shows a screen of its own.
 */
package com.gallenex.androidbus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/*
 * Play Store licensing: opens this app's page on the Play Store and closes.
 * No purchase is recorded here; the license stays as it was.
 */
public class GoogleWalletMain extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + getPackageName())));
		} catch (ActivityNotFoundException anfe) {
			// No store app handles the market scheme: open the web page instead
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
		}
		// finish runs after either branch, so going back from the store does not return to this
		// empty activity.
		finish();
	}
}

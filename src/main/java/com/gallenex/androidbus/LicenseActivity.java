/*
 * Activity that shows whether the app is licensed, offers ways to license it, and shows banner and
 * interstitial ads to unlicensed users. onCreate stores itself in the static instance field, which
 * showToast, loadInterstitial and the network receiver read, and onDestroy clears it. onResume
 * binds the status views and repaints them from ActivityManualLicensing.isLicensed. Net key
 * licensing runs in a fixed order: the dialog takes an 8-character key, processNetKey splits it
 * into a download path and a one-byte XOR key, and downloadKeyData fetches and decodes the file on
 * a background thread. The download then rewires the proceed button to compare a typed secret and
 * unlock the license.
 */
package com.gallenex.androidbus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/*
 * Shows the license status and handles the net key licensing.
 * Also shows the banner and interstitial ads.
 */
public class LicenseActivity extends Activity {

	/**
	 * Status views are looked up once by bindLicenseViews and stay null until onResume runs it;
	 * updateLicenseStatus needs them bound.
	 */
	LinearLayout 	licenseStatusLayout = null;
	TextView 		licenseStatusText = null;
	TextView 		licenseStatusLabel = null;

	TextView 		licenseBenefitsText = null;
	TextView 		chooseAnyText = null;
	TextView 		playStoreText = null;
	TextView 		netKeyText = null;
	TextView 		manualLicensingText = null;

	// Network key dynamic
	int downloadedBytes = 0;
	/**
	 * Filled by the download thread and sized from the server's reported content length;
	 * downloadedBytes counts how many slots were written.
	 */
	byte[] downloadedData = null;
	/**
	 * One-byte XOR key parsed by processNetKey from the last two hex characters of the typed net
	 * key.
	 */
	byte encryptionKey = 0;
	/**
	 * Fourth ";;;"-separated field of the decoded download: the passphrase the user must type to
	 * unlock.
	 */
	String secretKey;
	/**
	 * Rebuilt each time showNetKeyDialog runs, and dismissed from both UI handlers and
	 * download-thread error paths.
	 */
	Dialog netKeyDialog = null;

	/**
	 * Views inside netKeyDialog, set by showNetKeyDialog; the download thread later replaces
	 * proceedButton's listener.
	 */
	TextView proceedButton = null;
	TextView cancelButton = null;
	EditText passphraseField = null;

	// Instance
	public static LicenseActivity instance = null;
	
	// Downloading thread
	static Thread downloadThread;
	
	// Ads
    public static boolean adsEnabled = true;
    AdView adView;
    /**
     * One shared toast, so a new message replaces the text on screen instead of queueing behind
     * the old one.
     */
    private static Toast toast;
    /**
     * Static so that the static showInterstitial can reach it; loadInterstitial leaves it alone
     * while an ad is already loaded.
     */
    private static InterstitialAd interstitialAd;


	/*
	 * Loads the banner ad when online, hides it otherwise.
	 */
	private void loadBannerAd()
	{
		adView = (AdView) findViewById(R.id.adview);

		// Offline, the banner is set to GONE so it takes no layout space. Online, it is shown and
		// requested, and an interstitial is also prepared so one is ready when the user leaves.
		if ( isOnline() == true )
		{
			adView.setVisibility(View.VISIBLE);

			AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice("0BC84628828EC69CC33F3CE17749F8DA")
			.addTestDevice("EE61A018BC8D867B09BEF87C5658A24E")
			.addTestDevice("B3664BCF851F20631E307F4AF818A848")
			.addTestDevice("70890DE01D369D93C050DB73DDABEB7E")
	          .build();

			// Start loading the ad in the background.
			adView.loadAd(adRequest);

			// Initiate interstitial
			this.loadInterstitial();
		}else
		{
			adView.setVisibility(View.GONE);   // No internet connection...
		}
	}


	/*
	 * Checks for the Internet connection
	 */
	private boolean isOnline() {
	    // getActiveNetworkInfo yields null when no network is active, so that check comes first; a
	    // connection still being set up also counts as online.
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}


	/*
	 * Loads the interstitial ad!
	 */
	private void loadInterstitial()
	{
		// The ad needs the activity as its context, so nothing is loaded once onDestroy has
		// cleared instance.
		if ( instance == null )
			return;

		// A loaded but unshown ad is kept, so repeated calls, such as from the network receiver,
		// do not discard it.
		if ( interstitialAd != null && interstitialAd.isLoaded() )
		{
			Log.e("Ads: ", "Interstitial has already prepared...");
			return;
		}

		interstitialAd = new InterstitialAd(instance);

	    interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice("0BC84628828EC69CC33F3CE17749F8DA")
		.addTestDevice("EE61A018BC8D867B09BEF87C5658A24E")
		.addTestDevice("B3664BCF851F20631E307F4AF818A848")
		.addTestDevice("70890DE01D369D93C050DB73DDABEB7E")
          .build();

	    // Begin loading your interstitial.
	    interstitialAd.loadAd(adRequest);

	    // The listener only logs the close; no new interstitial is requested here.
	    interstitialAd.setAdListener(new AdListener() {
	    	@Override
	    	public void onAdClosed() {
	    		Log.e("Interstitial: ", "onAdClosed()...");
	    	}
	   });
	}


	/*
	 * Shows the interstitial ad
	 */
	private static void showInterstitial()
	{
		Log.e("Ads: ", "showInterstitial()...");

		// Licensed users never see the interstitial; if none is loaded yet the call does nothing,
		// and the caller still finishes.
		if ( ActivityManualLicensing.isLicensed )
				return;

		if ( interstitialAd != null )
		{
			Log.e("Ads: ", "showInterstitial()..");

			if ( interstitialAd.isLoaded() )
			{
				Log.e("Ads: ", "showInterstitial().show()");
				interstitialAd.show();
			}
		}

	}


	/*
	 * XORs every byte of the source with the given key
	 */
	byte[] xorBytes(byte[] source, byte key)
	{
		// XOR is its own inverse, so the same key both encodes and decodes: byte 0x41 with key
		// 0x7f gives 0x3e, and 0x3e with 0x7f gives 0x41 again. A new array is returned.
		byte[] resultData = new byte[source.length];
		for ( int i = 0; i < source.length; i++ )
		{
			resultData[i] = (byte) (source[i] ^ key);
		}
		return resultData;
	}


	/*
	 * Handles the exit button - Show ad
	 */
	public void exitButtonClicked(View v)
	{
		// The interstitial is attempted before finish() so it appears as the user leaves; with ads
		// disabled the activity just closes.
		if ( adsEnabled )
		{
			showInterstitial();
		}
		finish();
	}

	/**
	 * Binds the license status views.
	 * */

	void bindLicenseViews() {

		// licenseStatusText acts as the marker that binding already happened, so calling this on
		// every onResume looks views up only once.
		if (licenseStatusText == null) {
			licenseStatusLayout = (LinearLayout) this
					.findViewById(R.id.license_activity_ll_license_status);
			licenseStatusText = (TextView) this
					.findViewById(R.id.license_activity_tv_license_status);
			licenseStatusLabel = (TextView) this
					.findViewById(R.id.license_activity_tv_license_status_label);

			licenseBenefitsText = (TextView) findViewById(R.id.license_activity_tv_license_benefits);
			chooseAnyText = (TextView) findViewById(R.id.license_activity_tv_choose_any_of_the);
			playStoreText = (TextView) findViewById(R.id.license_activity_tv_using_playstore);
			netKeyText= (TextView) findViewById(R.id.license_activity_tv_netkey_licensing);
			manualLicensingText = (TextView) findViewById(R.id.license_activity_tv_manual_licensing);
		}
	}



	/*
	 * Handler of the license management button; does nothing
	 */
	public void licenseManagementButtonClicked(View view)
	{

	}


	/*
	 * Method to download key data from remote server
	 */
	void downloadKeyData(final String keyUrl)
	{
		// Network I/O runs off the UI thread, and UI changes are posted back through runOnUiThread
		// or showToast. Every failure path shows a toast and dismisses the dialog.
		downloadThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					URL url = new URL(keyUrl);
					InputStream input;
					try {
						URLConnection connection = url.openConnection();
						// Both connecting and each read give up after 10 seconds.
						connection.setConnectTimeout(10000);
						connection.setReadTimeout(10000);
						connection.connect();
						// The buffer is sized to the reported content length; the copy loop below
						// fills it byte by byte, using downloadedBytes as the cursor.
						downloadedData = new byte[connection.getContentLength()];
						input = new BufferedInputStream(
								connection.getInputStream());
					} catch (Exception e) {
						e.printStackTrace();
						showToast("Error occurred..! #186");
						netKeyDialog.dismiss();
						return;  // Cannot connect apparently...
					}

						// Reads in 1 KB chunks until read returns -1 at end of stream.
						byte data[] = new byte[1024];
						int read;
						try {
							read = input.read(data);
						} catch (Exception e) {
							e.printStackTrace();
							showToast("Error occurred..! #198");
							input.close();
					netKeyDialog.dismiss();
							return;
						}
						downloadedBytes = 0;
						while (read != -1) {
							for (int i = 0; i < read; i++) {
								downloadedData[downloadedBytes] = data[i];
								downloadedBytes++;
							}
							try {
								read = input.read(data);
							} catch (Exception e) {
						e.printStackTrace();
								showToast("Error occurred..! #214");
								input.close();
						netKeyDialog.dismiss();
								return;
							}
						}		try
						{
							input.close();
						} catch (Exception e)
						{
							e.printStackTrace();
							showToast("Error occurred.. #233");
						}

						String result = new String(downloadedData);
				
				// Success means the stream filled the whole buffer. For example, a content length
				// of 40 with 40 bytes read passes, while only 32 bytes read is reported as a
				// failed request.
				if ( downloadedBytes >= downloadedData.length )
				{
					showToast("Server request success!\nNow enter the secret key to proceed with licensing..");
							// The decoded text needs at least four ";;;"-separated fields, and the
							// fourth is the secret. With fewer fields the index throws and the
							// outer catch reports the unknown error.
							String xorResult = new String(xorBytes(downloadedData, encryptionKey));
					String[] keyDetails = xorResult.split(";;;");
							secretKey = keyDetails[3];
							// From here on, proceed compares the typed text with secretKey instead
							// of starting another download; the listener swap has to run on the UI
							// thread.
							instance.runOnUiThread(new Runnable()
							{
								public void run()
								{
							proceedButton.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// The match is exact and case-sensitive. On a match the
									// license is unlocked through MainActivity.instance and the
									// status repainted; either way the dialog closes.
									if ( passphraseField.getText().toString().equals(secretKey) )
									{
										ActivityManualLicensing.unlockLicense(MainActivity.instance);
										showToast("Successfully unlocked..!");
										LicenseActivity.this.updateLicenseStatus();
									}else
									{
										showToast("Error..! Password mismatch");
									}
									netKeyDialog.dismiss();
								}
							});
							// Clears the typed net key so the field is empty for the secret.
							passphraseField.getText().clear();
							passphraseField.setHint("Now enter the secret key");
						}
					});
						}else
						{
					showToast("Server request failed..!");
					netKeyDialog.dismiss();
						}
				} catch (Exception e) {
					e.printStackTrace();
					showToast("Error occurred..! Unknown #235");
					netKeyDialog.dismiss();
				}
			}
		});
		downloadThread.start();
	}


	/*
	 * Shows the net key licensing dialog
	 */
	void showNetKeyDialog()
	{
		// The dialog is non-cancelable, so only its buttons or the licensing flow close it. At
		// first, proceed forwards the typed text to processNetKey.
		netKeyDialog = new Dialog(this, R.style.Custom_Dialog);
		netKeyDialog.setContentView(R.layout.net_key_licensing_dialog);
		netKeyDialog.setCancelable(false);
		proceedButton = (TextView) netKeyDialog.getWindow().findViewById(R.id.netkey_licensing_tv_proceed_button);
		cancelButton = (TextView) netKeyDialog.getWindow().findViewById(R.id.netkey_licensing_tv_cancel_button);
		passphraseField = (EditText) netKeyDialog.getWindow().findViewById(R.id.netkey_licensing_et_passphrase);


		// Add listeners
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Cancel restores the first-stage hint, because the second stage changes it.
				passphraseField.getText().clear();
				passphraseField.setHint("Passkey");
				netKeyDialog.dismiss();
			}
		});
		proceedButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String typedPhrase = passphraseField.getText().toString();
				processNetKey(typedPhrase);
			}
		});
		netKeyDialog.show();
	}


	/*
	 * Show toast
	 * If this activity is still alive
	 * */
	void showToast(final String message)
	{
		// The static instance is read into a local for the null check; when the activity is gone
		// the message is dropped. Any thread may call this, since the toast work is posted to the
		// UI thread.
		final Activity activity = instance;
		if ( activity != null )
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					if ( toast != null )
					{
						toast.setText(message);
					}else
					{
						toast = Toast.makeText(instance, message, Toast.LENGTH_SHORT);
					}
					toast.show();
				}
			});
			}


	/*
	 * Manual licensing button is clicked - Confirm Licensing
	 */
	public void manualLicensingButtonClicked(View view)
	{
		startActivity(new Intent(this, ActivityManualLicensing.class));
	}


	/*
	 * Updates the license status to the suitable status
	 */
	void updateLicenseStatus() {
		// Licensed gives a green panel with black text and hides the licensing options; unlicensed
		// gives a red panel with white text. bindLicenseViews must have run first.
		if (ActivityManualLicensing.isLicensed == true) {
			licenseStatusLayout.setBackgroundColor(0xff00ff00);
			licenseStatusText.setTextColor(0xff000000);
			licenseStatusLabel.setTextColor(0xff000000);
			licenseBenefitsText.setTextColor(0xff000000);


			licenseStatusText.setText("LICENSED ");
			licenseBenefitsText.setText("Thank you for using the Genuine version of the Android Bus");
			chooseAnyText.setVisibility(View.INVISIBLE);
			playStoreText.setVisibility(View.INVISIBLE);
			netKeyText.setVisibility(View.INVISIBLE);
			manualLicensingText.setVisibility(View.INVISIBLE);



			// Set the sub title
			if ( Build.VERSION.SDK_INT >= 11 )
			{
				// Action bars exist from API 11; any failure setting the subtitle is ignored.
				try {
					if ( ActivityManualLicensing.isLicensed )
						getActionBar().setSubtitle("Genuine Version");
					else
					getActionBar().setSubtitle("Demo Version");
				} catch (Exception ex) {
				// If it's not supported just leave this
			}
			}

		} else {
			licenseStatusLayout.setBackgroundColor(0xffff0000);
			licenseStatusText.setTextColor(0xffffffff);
			licenseStatusLabel.setTextColor(0xffffffff);
			licenseBenefitsText.setTextColor(0xffffffff);


			licenseStatusText.setText("UNLICENSED! ");
			licenseBenefitsText.setText("Unlicensed version has limitations.! Please obtain the genuine version by tapping the following 'Play Store Licensing' button..");
			// Only the Play Store option is made visible here; the other three options keep
			// whatever visibility they already have.
			playStoreText.setVisibility(View.VISIBLE);
		}
	}


	/*
	 * This is where the key is processed
	 */
	void processNetKey(String key)
	{
		// The key must be exactly 8 characters: pairs one to three become the three path segments
		// of the download URL, and the last pair is the XOR key in hex. For example, "ab12cd7f"
		// gives segments ab, 12, cd and key 0x7f = 127.
		if (key.length() == 8)
		{
			String realtPassLink = "http://www.licensing.example/[1]/[2]/[3].txt";
			realtPassLink = realtPassLink.replace("[1]", key.substring(0, 2));
			realtPassLink = realtPassLink.replace("[2]", key.substring(2, 4));
			realtPassLink = realtPassLink.replace("[3]", key.substring(4 , 6));
			String enBtString = key.substring(6, 8);
			try {
				// Byte.valueOf accepts only -128..127, so a non-hex pair or one above 7f throws
				// here and ends the flow with a toast.
				encryptionKey = Byte.valueOf(enBtString, 16);
			} catch (NumberFormatException ex) {
				showToast("Error occurred..!,  #266");
						netKeyDialog.dismiss();
						return;
					}
			// The download is asynchronous: this toast appears at once, and the thread's own toast
			// later reports the outcome.
			downloadKeyData(realtPassLink);
			showToast("Please wait for the resultant Toast message..");
		}else
		{
			showToast("Error occurred..! #273");
			netKeyDialog.dismiss();
		}
		}


	/*
	 * This is what happens when 'Netkey Licensing' button is clicked
	 */
	public void usingNetKeyButtonClicked(View view)
	{
		this.showNetKeyDialog();
	}


	/*
	 * This is what happens when 'Play Store licensing' is clicked
	 */
	public void usingPlayStoreButtonClicked(View view)
	{
		this.startActivity(new Intent(this, GoogleWalletMain.class));
	}


	// -------------------------------------- Overriding methods --------------/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_license_a);
		// Set before any ad or toast work, because those read instance.
		instance = this;

		// Set the sub title
			if ( Build.VERSION.SDK_INT >= 11 )
			{
				try {
					getActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_blue));

					if ( ActivityManualLicensing.isLicensed )
						getActionBar().setSubtitle("Genuine Version");
					else
					getActionBar().setSubtitle("Demo Version");
				} catch (Exception ex) {
				// If it's not supported just leave this
	
			}
		}

		// Address the ad issue if the user is not paid
		if ( ActivityManualLicensing.isLicensed == false )
		{
			// Unlicensed users get ads re-enabled on every creation; licensed users skip banner
			// loading entirely.
			adsEnabled = true;
			loadBannerAd();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Once instance is cleared, showToast, loadInterstitial and the receiver stop touching
		// this activity.
		instance = null;
	}


	// Back button shows the interstitial and closes the activity
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back behaves like the exit button and consumes the key event.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	       if ( adsEnabled )
	       {

	    	   showInterstitial();
	       }
	       finish();
	       return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Binding must come before the status update; doing both in onResume also refreshes the
		// screen after returning from the licensing activities.
		this.bindLicenseViews();
		this.updateLicenseStatus();
	}


	/*
	 * Shows the device IDs
	 */
	public void showDeviceIdsButtonClicked(View view)
	{
		String deviceId = ((TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE)).getDeviceId();
		String androidId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
		WifiManager wifiMan = (WifiManager) this.getSystemService(
		        Context.WIFI_SERVICE);
		// This placeholder stays when no Wi-Fi manager or connection info is available.
		String macAddres = "02:00:00:00:00:00";

		WifiInfo wifiInf;
		if ( wifiMan != null && (wifiInf = wifiMan.getConnectionInfo()) != null )
		{
			macAddres = wifiInf.getMacAddress();
		}

		if ( deviceId == null )
		{
			if ( ! android.os.Build.SERIAL.equals("unknown") )
			{
				String serial = android.os.Build.SERIAL;
			}else
			{
				if ( androidId.equals("") )
				{
					if ( macAddres.equals("02:00:00:00:00:00") )
					{

					}
				}
			}
		}

		// Builds one text block, with a blank line between entries, shown in an EditText inside a
		// dialog so it can be selected.
		String tickerText = "Manufacturer: " + Build.MANUFACTURER + "\n\n";
		tickerText += "Model: " + Build.MODEL + "\n\n";
		tickerText += "Device ID: " + deviceId + "\n\n";
		tickerText += "Serial Num: " + android.os.Build.SERIAL + "\n\n";
		tickerText += "Android ID: " + androidId + "\n\n";
		tickerText += "Mac Address: " + macAddres;

		final Dialog deviceInfoDialog = new Dialog(this, R.style.Custom_Dialog);
		deviceInfoDialog.setContentView(R.layout.device_info_dialog);
		EditText infoEditText = (EditText) deviceInfoDialog.getWindow().findViewById(R.id.device_info_dialog_et_info);
		infoEditText.setText(tickerText);

		TextView okActionTextView = (TextView) deviceInfoDialog.getWindow().findViewById(R.id.device_info_dialog_tv_ok);
		okActionTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				deviceInfoDialog.dismiss();
			}
		});
		deviceInfoDialog.show();
	}

	/* -------------- Broadcast receiver to the connectivity changed event... (only for banner ads) */
	public static class NetworkChangeReceiver extends BroadcastReceiver
	{

		/**
		 * Runs on connectivity changes. When the activity is alive, online and unlicensed, it
		 * reloads the banner, which also prepares an interstitial.
		 */
		@SuppressLint("LongLogTag")
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.e("LicenseActivity: ", "NetworkChangeReceiver.onReceive()");
			LicenseActivity current = instance;
			if ( current == null )
				return;

			if ( current.isOnline() == true )
			{
				if ( ActivityManualLicensing.isLicensed == false )
					instance.loadBannerAd();
			}
		}
	}

}

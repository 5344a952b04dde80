/*
 * Keeps a process-wide license flag, and stores this device's Android ID in the default shared
 * preferences as the record of a license. checkLicense compares the stored ID with the current one
 * and sets the flag; unlockLicense sets the flag and stores the ID. The apply button opens
 * FileChooserActivity filtered to .alp files. onActivityResult then stores the chosen path in
 * licenseFilePath and calls verifyLicenseFile, which reads the whole file, splits it and unlocks
 * only when a trimmed field equals the Android ID.
 */
package com.gallenex.androidbus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import ar.com.daidalos.afiledialog.FileChooserActivity;

import java.io.File;
import java.io.FileInputStream;

/*
 * Holds the license status of this device and applies a license permit (*.alp).
 * A permit is accepted only when one of its ";;;" separated fields is this device's Android ID,
 * the one the device IDs dialog of the license screen shows.
 */
public class ActivityManualLicensing extends Activity {

	// False until a license is applied or found stored for this device
	public static boolean isLicensed = false;

	// Path of the permit to verify, set before verifyLicenseFile
	public static String licenseFilePath = null;

	// The Android ID the license was applied for
	static final String keyLicensedAndroidId = "com.gallenex.androidbuslicense_android_id_pref_key";

	/**
	 * Matched in onActivityResult to tell the file chooser's result apart from any other.
	 */
	final static int REQUEST_LICENSE_PERMIT_CODE = 1440119;


	/*
	 * The Android ID of this device, as the device IDs dialog shows it
	 */
	static String getAndroidId(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}


	/*
	 * Applies the license and stores it for this device
	 */
	public static void unlockLicense(Context context)
	{
		isLicensed = true;

		SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		preferenceEditor.putString(keyLicensedAndroidId, getAndroidId(context));
		// commit writes synchronously, so the stored ID is saved before this returns and a later
		// checkLicense finds it.
		preferenceEditor.commit();
	}


	/*
	 * Reads the license stored for this device (called on a background thread at every start)
	 */
	public static void checkLicense(Context context)
	{
		String androidId = getAndroidId(context);
		String licensedAndroidId = PreferenceManager.getDefaultSharedPreferences(context).getString(keyLicensedAndroidId, "");

		// A null or empty Android ID never licenses, so an empty stored value cannot match one.
		if ( androidId != null && !androidId.equals("") && androidId.equals(licensedAndroidId) )
		{
			isLicensed = true;
		}else
		{
			isLicensed = false;
		}
	}


	/*
	 * Reads the permit at licenseFilePath and applies it when it is issued for this device
	 */
	public static void verifyLicenseFile(Context context)
	{
		String permitData;
		try {
			File permitFile = new File(licenseFilePath);
			// The buffer is sized from the file length. The loop reads until the buffer is full or
			// read returns -1 or 0, and only the bytes actually read become the string, in the
			// default charset.
			byte[] data = new byte[(int) permitFile.length()];
			FileInputStream fin = new FileInputStream(permitFile);
			int read = 0;
			int count;
			while ( read < data.length && (count = fin.read(data, read, data.length - read)) > 0 )
			{
				read += count;
			}
			fin.close();
			permitData = new String(data, 0, read);
		} catch (Exception e) {
			// Any failure ends here with the license unchanged. This includes a null
			// licenseFilePath, since new File(null) throws.
			Log.e("ActivityManualLicensing: ", "Cannot read the permit: " + licenseFilePath);
			Toast.makeText(context, "Cannot read the License Permit file..!", Toast.LENGTH_LONG).show();
			return;
		}

		// The permit's fields are separated by ";;;" like the net key data
		String androidId = getAndroidId(context);
		boolean issuedForThisDevice = false;
		if ( androidId != null && !androidId.equals("") )
		{
			// split without a limit drops trailing empty fields. Each field is trimmed, so a
			// newline or spaces around the ID still match.
			String[] permitDetails = permitData.split(";;;");
			for ( int i = 0; i < permitDetails.length; i++ )
			{
				if ( permitDetails[i].trim().equals(androidId) )
				{
					issuedForThisDevice = true;
				}
			}
		}

		// A rejected permit leaves both isLicensed and the stored ID as they were.
		if ( issuedForThisDevice )
		{
			unlockLicense(context);
			Toast.makeText(context, "Successfully licensed..!\n\nThank you for using the Genuine version of the Android Bus", Toast.LENGTH_LONG).show();
		}else
		{
			Toast.makeText(context, "License Permit rejected..!\n\nThis permit was not issued for this device", Toast.LENGTH_LONG).show();
		}
	}


	/*
	 * Apply permit button: pick the *.alp file with the file chooser
	 */
	public void applyPermitButtonClicked(View view)
	{
		Intent intent = new Intent(this, FileChooserActivity.class);
		intent.putExtra("input_regex_filter", ".*alp");
		startActivityForResult(intent, REQUEST_LICENSE_PERMIT_CODE);
	}


	// -------------------------------------- Overriding methods --------------/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_manual_licensing);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled chooser returns a code other than RESULT_OK and is ignored without a
		// message.
		if ( requestCode == REQUEST_LICENSE_PERMIT_CODE && resultCode == Activity.RESULT_OK )
		{
			Bundle bundle = data.getExtras();
			if ( bundle != null && bundle.containsKey("output_file_object") )
			{
				// The chooser returns a File object; its absolute path goes into the static field
				// that verifyLicenseFile reads.
				licenseFilePath = ((File) bundle.get("output_file_object")).getAbsolutePath();
				verifyLicenseFile(this);
			}else
			{
				Toast.makeText(this, "No files selected..!", Toast.LENGTH_LONG).show();
			}
		}
	}
}

/*
 * Exercises licence paths that all end with no licence. MainActivity checks the licence on start
 * and sets a "Demo Version" subtitle; from there the menu leads to LicenseActivity, where net
 * keys, permit files and the store page are tried. Results are read from toasts, dialogs and
 * recorded intents. setUp clears the ActivityManualLicensing statics and cached toasts and writes
 * a known Android ID into secure settings, so the device IDs dialog and the permit check see that
 * value. assertUnlicensed closes each path by checking that the static flag is off and that no
 * licensed ID is stored.
 */
package com.gallenex.androidbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ar.com.daidalos.afiledialog.FileChooserActivity;

/**
 * The licence screen (status, device IDs, net key refusals), manual licensing with .alp
 * permits (refused unless issued for this device; none here is), and the Play Store page. The licence
 * stays off throughout: no key, permit or stored licence that would be accepted is made.
 */
@RunWith(RobolectricTestRunner.class)
public class LicensingTest {

	/**
	 * The permit written by foreignPermit carries different IDs, so it never matches this device.
	 */
	static final String ANDROID_ID = "5f3c0a9e1b2d4c6e";
	static final String REJECTED = "License Permit rejected..!\n\nThis permit was not issued for this device";

	MainActivity main;

	@Before
	public void setUp() {
		ActivityManualLicensing.isLicensed = false;
		ActivityManualLicensing.licenseFilePath = null;
		ReflectionHelpers.setStaticField(LicenseActivity.class, "toast", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "toast", null);
		// This device's Android ID (what the device IDs dialog shows and a permit must carry)
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
	}

	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app with the intent, waits for the licence check of its start ("Demo Version"). */
	MainActivity startMain(Intent intent) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// The licence check finishes later; poll up to 100 times, 20 ms apart, idling the main
		// looper each time, then assert so a timeout fails showing the subtitle; String.valueOf
		// turns a null subtitle into "null" instead of throwing.
		for (int i = 0; i < 100 && !"Demo Version".equals(String.valueOf(main.getActionBar().getSubtitle())); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals("Demo Version", String.valueOf(main.getActionBar().getSubtitle()));
		return main;
	}

	/** The launcher's menu Licence opens the licence screen. */
	LicenseActivity openLicenseScreen() throws Exception {
		startMain(new Intent(Intent.ACTION_MAIN));
		shadowOf(main).clickMenuItem(R.id.main_menu__license);
		// next also checks that the menu started LicenseActivity.
		return Robolectric.buildActivity(LicenseActivity.class, next(main, LicenseActivity.class)).setup().get();
	}

	static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches substrings regardless of case, so exact equality picks the
		// button, and the last exact match wins; no match leaves null and performClick throws.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View button = null;
		for (View view : found)
			if (text.equals(((TextView) view).getText().toString()))
				button = view;
		assertTrue(text, button.performClick());
		idle();
	}

	/** A permit in the ;;;-separated form, issued for another device. */
	static File foreignPermit(String name) throws Exception {
		File file = new File(app().getFilesDir(), name);
		// try-with-resources closes the file before any reader opens it.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("Bus Company;;;0123456789abcdef;;;358240051111110;;;02:11:22:33:44:55".getBytes("UTF-8"));
		}
		return file;
	}

	static void assertUnlicensed() {
		assertFalse(ActivityManualLicensing.isLicensed);
		// Checks that the key is absent from the default preferences, not only that the flag is
		// off.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).contains(ActivityManualLicensing.keyLicensedAndroidId));
	}

	@Test
	public void licenseScreenDeviceIdsAndNetKeyRefusals() throws Exception {
		LicenseActivity license = openLicenseScreen();
		TextView status = (TextView) license.findViewById(R.id.license_activity_tv_license_status);
		assertEquals("UNLICENSED! ", status.getText().toString());
		assertEquals("Demo Version", String.valueOf(license.getActionBar().getSubtitle()));
		// Online (Robolectric reports a network): the empty ad banner shows and leaves the room to the status box
		assertEquals(View.VISIBLE, license.findViewById(R.id.adview).getVisibility());
		// getGlobalVisibleRect is true only if some part of the status box is on screen.
		assertTrue(license.findViewById(R.id.license_activity_ll_license_status).getGlobalVisibleRect(new Rect()));

		click(license, "Device IDs");
		Dialog ids = ShadowDialog.getLatestDialog();
		String shown = ((EditText) ids.findViewById(R.id.device_info_dialog_et_info)).getText().toString();
		assertTrue(shown, shown.contains("Android ID: " + ANDROID_ID));
		// Clicked directly; the idle lets the dismissal run before isShowing is checked.
		ids.findViewById(R.id.device_info_dialog_tv_ok).performClick();
		idle();
		assertFalse(ids.isShowing());

		// Wrong length, a bad hex byte, then a well-formed key whose licence server never resolves
		String[][] keys = { { "ab12cd3", "#273" }, { "ab12cdzz", "#266" }, { "ab12cd7f", "#186" } };
		for (String[] key : keys) {
			click(license, "Net Key Licensing");
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.netkey_licensing_et_passphrase)).setText(key[0]);
			dialog.findViewById(R.id.netkey_licensing_tv_proceed_button).performClick();
			// Only the well-formed key starts the download thread; joining for up to 30 s waits
			// until it gives up before the toast is read.
			if (key[1].equals("#186"))
				LicenseActivity.downloadThread.join(30000);
			idle();
			assertTrue(key[0] + ": " + ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(key[1]));
			assertFalse(key[0], dialog.isShowing());
		}
		assertUnlicensed();
		assertEquals("UNLICENSED! ", status.getText().toString());
	}

	@Test
	public void manualLicensingRefusesForeignAndMissingPermits() throws Exception {
		LicenseActivity license = openLicenseScreen();
		click(license, "Manual Licensing");
		ActivityManualLicensing manual = Robolectric.buildActivity(ActivityManualLicensing.class,
				next(license, ActivityManualLicensing.class)).setup().get();
		manual.findViewById(R.id.activity_manual_licensing_btn_apply_permit).performClick();
		// The apply button starts the file chooser for a result; the recorded request carries the
		// filter extra.
		Intent chooser = shadowOf(manual).getNextStartedActivityForResult().intent;
		assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());
		String filter = chooser.getStringExtra("input_regex_filter");
		// The filter must accept .alp names and reject .aer ones.
		assertTrue("permit.alp".matches(filter) && !"route.aer".matches(filter));

		// receiveResult calls onActivityResult with the chosen file as the output extra.
		shadowOf(manual).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra("output_file_object", foreignPermit("permit.alp")));
		// showedToast is true if any toast since the last reset had this exact text.
		assertTrue(ShadowToast.showedToast(REJECTED));
		assertUnlicensed();

		shadowOf(manual).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra("output_file_object", new File(app().getFilesDir(), "missing.alp")));
		// A missing file gives a read error rather than a rejection.
		assertEquals("Cannot read the License Permit file..!", ShadowToast.getTextOfLatestToast());
		assertUnlicensed();
	}

	@Test
	public void openingForeignPermitWithTheAppIsRefused() throws Exception {
		File permit = foreignPermit("foreign.alp");
		// Opening the permit with the app goes through MainActivity's start intent.
		startMain(new Intent(Intent.ACTION_VIEW, Uri.fromFile(permit)));
		assertTrue(ShadowToast.showedToast(REJECTED));
		File cacheCopy = new File(app().getCacheDir(), "foreign.alp");
		assertEquals(cacheCopy.getAbsolutePath(), ActivityManualLicensing.licenseFilePath);
		// The permit is copied to the cache directory, its path is recorded, and the copy is
		// deleted after the rejection.
		assertFalse(cacheCopy.exists());
		assertUnlicensed();
	}

	@Test
	public void playStoreLicensingOpensTheStorePage() throws Exception {
		LicenseActivity license = openLicenseScreen();
		click(license, "Play Store Licensing");
		Intent walletIntent = next(license, GoogleWalletMain.class);
		GoogleWalletMain wallet = Robolectric.buildActivity(GoogleWalletMain.class, walletIntent).setup().get();
		Intent store = shadowOf(wallet).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.gallenex.androidbus", store.getDataString());
		// After starting the store intent the activity finishes itself.
		assertTrue(wallet.isFinishing());

		// No store app takes market: links, a browser takes the https page
		String page = "https://play.google.com/store/apps/details?id=com.gallenex.androidbus";
		// With checkActivities on, startActivity fails for intents nothing resolves, so the
		// market: link finds no handler and the https page, which the fake browser resolves, is
		// started instead.
		shadowOf(app()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
		wallet = Robolectric.buildActivity(GoogleWalletMain.class, walletIntent).setup().get();
		assertEquals(page, shadowOf(wallet).getNextStartedActivity().getDataString());
		assertTrue(wallet.isFinishing());
		assertUnlicensed();
	}
}

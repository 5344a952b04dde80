/*
 * Main screen of a bus announcement app, with a left drawer that swaps six sub-layouts: the live
 * engine display, route editing, route selection, the log display, an empty page and a
 * password-gated page. Routes are kept in four parallel static lists (ids, names, two detail
 * strings). saveRoutes and loadRoutes store these lists as "<>"-joined strings in one preferences
 * file, while each route's point data lives in its own preferences file named by the route id.
 * Routes can be added, edited, moved, removed, duplicated, exported, shared and imported from .aer
 * files; in-progress flags refuse overlapping edits until the background save finishes. The
 * activity also starts and stops MainService, shows that service's point list, routes runtime
 * permission grants through one pending callback, and loads ads only when the licence check fails.
 * Static helpers and worker threads reach the activity through the static instance field, so they
 * do nothing until onCreate has set it.
 */
package com.gallenex.androidbus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import ar.com.daidalos.afiledialog.FileChooserActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends Activity {

	/**
	 * Runs on each received broadcast: once the activity exists and a network is up, it calls
	 * setupAds again, but only for unlicensed use. It goes through the static instance, so a
	 * broadcast that arrives before onCreate is ignored.
	 */
	public static class NetworkChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.e("MainActivity: ", "NetworkChangeReceiver.onReceive()");
			if (instance == null) {
				return;
			}
			if (instance.isNetworkAvailable() && !ActivityManualLicensing.isLicensed) {
				instance.setupAds();
			}
		}
	}

	// App version
	String appVersion = "1.0.3";

	/**
	 * Counts a network that is still connecting as available, so ads may be requested just before
	 * the link is fully up; with no active network at all the result is false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	/**
	 * One request code serves both the storage and the location requests, so
	 * onRequestPermissionsResult cannot tell them apart and simply runs whatever
	 * pendingPermissionAction holds.
	 */
	final static int REQUEST_PERMISSION_CODE = 454545;
	/**
	 * Only one slot: a second permission request made before the first is answered replaces the
	 * waiting action. It is cleared only after it has run, so a denial leaves it in place until
	 * the next request overwrites it.
	 */
	Runnable pendingPermissionAction = null;

	/**
	 * Both read and write access must be granted; if either is missing, the import, export and
	 * share paths call requestStoragePermission and stop.
	 */
	boolean hasStoragePermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Requires both fine and coarse location; checked by callers before they use
	 * requestLocationPermission.
	 */
	boolean hasLocationPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * On API 23 and later it stores the callback, shows an explanation dialog whose button starts
	 * the system request, and returns false; the callback then runs from
	 * onRequestPermissionsResult once the grant arrives. Below API 23 it shows nothing and returns
	 * true, because permissions are then granted at install time.
	 */
	boolean requestStoragePermission(final Runnable onGranted) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingPermissionAction = onGranted;
			final Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
			dialog.setContentView(R.layout.permission_request_storage);
			dialog.setCancelable(true);

			TextView grantButtonView = (TextView) dialog.getWindow().findViewById(R.id.permission_dialog_tv_grantnow);
			grantButtonView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The static instance is the same activity as this one; requestPermissions
					// needs an Activity, and the anonymous listener's own this is not one.
					ActivityCompat.requestPermissions(instance,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE },
							REQUEST_PERMISSION_CODE);
					dialog.dismiss();
				}
			});

			dialog.show();
			return false;
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PERMISSION_CODE:
			// Only the first result is checked. For the storage request that is write access and
			// for the location request fine location, so the pending action runs if that one is
			// granted, whatever the second answer was.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (pendingPermissionAction != null) {
					pendingPermissionAction.run();
					pendingPermissionAction = null;
				}
			}
			break;
		}
	}

	/**
	 * Root drawer; the back, home and startup-help handlers open or close its left side.
	 */
	DrawerLayout drawerLayout = null;
	/**
	 * Static handle to the live activity, used by static helpers, the receiver and worker threads.
	 * It is set in onCreate, and nothing in this class clears it.
	 */
	public static MainActivity instance = null;

	// Custom layouts
	private ScrollView subLayout1 = null;
	private ScrollView subLayout2 = null;
	private LinearLayout subLayout3 = null;
	private ScrollView subLayout4 = null;
	private ScrollView subLayout5 = null;
	private ScrollView subLayout6 = null;
	/**
	 * Visibility flags, kept only for pages 1, 2 and 4 because other code checks them: the points
	 * quick view needs page 1, the drawer-closed handler and route loading need page 2, and
	 * updateDisplay needs page 4.
	 */
	boolean subLayout1Shown = true;
	boolean subLayout2Shown = false;
	boolean subLayout4Shown = false;

	/*
	 * Request code for Attachment intent
	 */
	final static int REQUEST_OPEN_DOCUMENT_CODE = 1440118;

	// Startup screen variables
	final static String keyShowStartupTips = "startup_docs";

	// Service control
	TextView startServiceButton = null;
	TextView serviceStatusLabel = null;

	// Points Quick View
	boolean pointsDialogOpen = false;
	Dialog pointsDialog = null;
	TextView pointsOkButton = null;

	TextView speedTextView = null;
	TextView directionModeLabel = null;
	ProgressBar directionProgressBar = null;
	TextView directionTextView = null;
	TextView tripDistanceTextView;
	TextView engineDistanceTextView = null;
	TextView beginningOdometerView = null;
	TextView routePointsTextView = null;
	TextView executedPointsTextView = null;
	ProgressBar routeProgressBar = null;
	ProgressBar engineProgressBar = null;
	ProgressBar satellitesProgressBar = null;

	ListView pointsListView = null;
	TextView pointsQuickOkView = null;
	ProgressBar pointsInitialProgressBar = null;

	// Enable Disable Activity for Points quick View
	Dialog enableDisableDialog = null;
	TextView enableButtonView = null;
	TextView disableButtonView = null;
	TextView enableDisableCancelView = null;

	// Index of the point selected in the points quick view
	int selectedPointIndex = 0;

	/**
	 * Parallel lists: index k in all four lists describes one route. Every add, remove and move
	 * below touches all four at the same index so they stay aligned. They are static, so they
	 * outlive the activity, and loadRoutes creates them on first use.
	 */
	public static List<String> routeIds = null;
	public static List<String> routeNames = null;
	public static List<String> routeDetails1 = null;
	public static List<String> routeDetails2 = null;
	/**
	 * When true, the next background load pushes its result into the route list and the spinners
	 * on the UI thread, and then clears this flag.
	 */
	public static boolean routesLoadPending;

	// Export / share locations
	public static String exportDirPath = "AndroidBus/ExportedRoutes";
	/**
	 * Base name for the next export. The export dialog's watcher replaces it with each typed name,
	 * and the export button sets a millisecond timestamp when the box is empty.
	 */
	public static String exportFileName = "testFile";
	public static String exportFileExtension = ".aer";
	/**
	 * Folder for the file written by the share action, kept apart from the export folder.
	 */
	public static String tmpDirPath = "AndroidBus/tmp";
	File routeExportDir;

	// Three layouts for sublayout 02
	boolean selectionLayoutShown = false;
	LinearLayout waitLayout = null;
	LinearLayout selectionLayout = null;

	// Drawer Toggle
	ActionBarDrawerToggle drawerToggle = null;

	/*******************
	 * onCreate() of Main Activity
	 ********************/
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_a);
		// Set before anything else so that static helpers called from here, such as showToast and
		// the licence thread, find the activity.
		instance = this;
		// Stores the screen density for use by TimeUtils; the shown code only assigns it.
		TimeUtils.density = getResources().getDisplayMetrics().density;

		initViews();

		// MainService is given the activity to read stored engine and audio settings and to draw
		// the current display before any page is chosen.
		MainService.initAndReadSettingsActivityData(this);
		MainService.refreshActivityDisplay(this);
		MainService.initAndReadAudioSettingsActivityData(this);

		// The licence check runs on a worker thread; afterwards the action bar subtitle is set and
		// ads are loaded when unlicensed.
		updateLicenseUi(true);
		// Handles the case where the activity was launched to open a route file, a licence file or
		// a map link.
		openAttachment();
		// Help pages appear after 1.5 seconds, on first run or after an appVersion change.
		scheduleStartupDocs();
	}

	/*
	 * For define and handle activity_main.xml layout components
	 */
	String mainUpRoute = "No Route Selected";
	String mainDownRoute = "No Route Selected";
	String extraUpRoute1 = "No Route Selected";
	String extraUpRoute2 = "No Route Selected";
	String extraUpRoute3 = "No Route Selected";
	String extraUpRoute4 = "No Route Selected";

	String extraDownRoute1 = "No Route Selected";
	String extraDownRoute2 = "No Route Selected";
	String extraDownRoute3 = "No Route Selected";
	String extraDownRoute4 = "No Route Selected";

	Spinner mainUpSpinner = null;
	Spinner mainDownSpinner = null;
	Spinner extraUpSpinner1 = null;
	Spinner extraUpSpinner2 = null;
	Spinner extraUpSpinner3 = null;
	Spinner extraUpSpinner4 = null;

	Spinner extraDownSpinner1 = null;
	Spinner extraDownSpinner2 = null;
	Spinner extraDownSpinner3 = null;
	Spinner extraDownSpinner4 = null;
	/**
	 * Set before each route load so initRouteSpinners does its work once per load and ignores
	 * later calls.
	 */
	boolean routeSpinnersPending = false;

	// 02-Edit Routes Layout
	ListView routesListView = null;
	/**
	 * Preferences file that holds the whole route list; each key below stores one string where
	 * every route's value is followed by "<>".
	 */
	String routePrefsName = "com.gallenex.androidbusroot_names_pref_name";
	String routeFileNamesKey = "com.gallenex.androidbusroot_names_file_names_pref_key";
	String routeNamesKey = "com.gallenex.androidbusroot_names_pref_key";
	String routeDetails1Key = "com.gallenex.androidbusroot_details_1_pref_key";
	String routeDetails2Key = "com.gallenex.androidbusroot_details_2_pref_key";

	// Add Route Button & dialog properties
	EditText addRouteNameEdit = null;
	EditText addRouteDetail1Edit = null;
	EditText addRouteDetail2Edit = null;
	TextView addRouteCancelView = null;
	TextView addRouteAddView = null;
	Dialog addRouteDialog = null;

	// Duplicate Route Properties
	private int selectedPosition;
	int duplicateSourceIndex = 0;
	String duplicateName = "";
	String duplicateDetail1 = "";
	String duplicateDetail2 = "";
	String duplicateSourceId = "";
	String duplicateId = "";

	// 04-Display Layout
	TextView displayTitleView = null;
	TextView displayDetail1View = null;
	TextView displayDetail2View = null;

	// 06-Access Layout
	LinearLayout accessAuthLayout = null;
	LinearLayout accessGrantedLayout = null;
	EditText accessPasswordEdit = null;
	TextView accessButtonView = null;

	// Please wait dialog
	Dialog pleaseWaitDialog = null;
	/**
	 * Tracks whether the wait dialog should be visible. hidePleaseWaitDialog clears it, so a
	 * dialog that only appears after that call dismisses itself in its show listener.
	 */
	boolean pleaseWaitRequested = true;

	// Export route dialog
	String exportDefaultName = "";
	EditText exportFileNameEdit = null;
	TextView exportButtonView = null;
	TextView exportCancelView = null;
	TextView exportFolderLabel = null;
	Dialog exportDialog = null;

	/**
	 * One toast is shared by showToast and showToastAt, so a new message replaces the text of the
	 * one already showing instead of queueing behind it.
	 */
	private static Toast toast;

	// Google AdMob Properties
	AdView adView;
	LinearLayout mainContentLayout;
	/**
	 * Static, so one interstitial is shared across activity instances; prepareInterstitial
	 * replaces it only when it is not already loaded.
	 */
	private static InterstitialAd mInterstitialAd;

	/**
	 * Does nothing for licensed use. Otherwise it shows the interstitial only if one has finished
	 * loading, then asks for the next one. Called when the user stops the GPS service.
	 */
	private static void showInterstitial() {
		Log.e("Ads: ", "showInterstitial()...");
		if (ActivityManualLicensing.isLicensed) {
			return;
		}

		if (mInterstitialAd != null) {
			Log.e("Ads: ", "showInterstitial()..");
			if (mInterstitialAd.isLoaded()) {
				Log.e("Ads: ", "showInterstitial().show()");
				mInterstitialAd.show();
			}
		}
		MainActivity activity = instance;
		if (activity != null) {
			activity.prepareInterstitial();
		}
	}

	/**
	 * Creates and loads a new interstitial unless one is already loaded, so repeated calls from
	 * onResume and showInterstitial do not throw away a ready ad. The listener is attached after
	 * loadAd and only logs when the ad is closed.
	 */
	private void prepareInterstitial() {
		if (instance == null) {
			return;
		}
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			Log.e("Ads: ", "Interstitial has already prepared...");
			return;
		}
		mInterstitialAd = new InterstitialAd(instance);
		mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		AdRequest.Builder builder = new AdRequest.Builder();
		builder.addTestDevice("0BC84628828EC69CC33F3CE17749F8DA");
		builder.addTestDevice("EE61A018BC8D867B09BEF87C5658A24E");
		builder.addTestDevice("B3664BCF851F20631E307F4AF818A848");
		builder.addTestDevice("70890DE01D369D93C050DB73DDABEB7E");
		AdRequest adRequest = builder.build();
		mInterstitialAd.loadAd(adRequest);
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				Log.e("Interstitial: ", "onAdClosed()...");
			}
		});
	}

	/**
	 * Each call initializes the Google Mobile Ads SDK and, if a network is up, shows the banner,
	 * requests a new banner ad and prepares an interstitial. Without a network the banner is
	 * hidden; the network receiver calls this again later.
	 */
	private void setupAds() {
		adView = (AdView) findViewById(R.id.adview);
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus status) {
			}
		});
		mainContentLayout = (LinearLayout) findViewById(R.id.activity_main_main_ll_of_fl);
		if (isNetworkAvailable()) {
			adView.setVisibility(View.VISIBLE);

			AdRequest.Builder builder = new AdRequest.Builder();
			builder.addTestDevice("0BC84628828EC69CC33F3CE17749F8DA");
			builder.addTestDevice("EE61A018BC8D867B09BEF87C5658A24E");
			builder.addTestDevice("B3664BCF851F20631E307F4AF818A848");
			builder.addTestDevice("70890DE01D369D93C050DB73DDABEB7E");
			builder.addTestDevice("8A533477BE709F0E425DD42424139E8C");
			AdRequest adRequest = builder.build();
			adView.loadAd(adRequest);

			// Prepare Interstitial ad
			prepareInterstitial();
		} else {
			adView.setVisibility(View.GONE);
		}
	}

	// Handling Shared Attachments
	void openAttachment() {

		// Handles the intent that started the activity. A file or content URI is copied into the
		// cache directory under its display name and then imported as a route (.aer) or applied as
		// a licence (.alp), and the copy is deleted afterwards. A map link is turned into a copied
		// point instead. Any exception closes both streams and deletes the partial copy.
		Intent intent = getIntent();
		InputStream inputStream = null;
		FileOutputStream fout = null;
		String fullPath = null;
		try {
			// Only VIEW intents are handled; a normal launch from the launcher returns here with
			// nothing done.
			if (!Intent.ACTION_VIEW.equals(intent.getAction()))
				return;
			Uri inputUri = intent.getData();
			String scheme = inputUri.getScheme();
			String inputUriString = inputUri.toString();
			String inputFileNameWiExtension = null;

			// A file URI gives its name from the last path segment. A content URI gives the
			// display-name column of its first row. Anything else is only accepted when it is a
			// map link.
			if (scheme.equals(ContentResolver.SCHEME_FILE)) {
				List<String> pathSegments = inputUri.getPathSegments();
				if (pathSegments.size() > 0) {
					inputFileNameWiExtension = pathSegments.get(pathSegments.size() - 1);
				}
			} else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
				Cursor cursor = getContentResolver().query(inputUri, new String[] { MediaStore.Images.ImageColumns.DISPLAY_NAME }, null, null, null);
				int columnDisplayNameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
				if (columnDisplayNameIndex >= 0 && cursor.moveToFirst()) {
					inputFileNameWiExtension = cursor.getString(columnDisplayNameIndex);
				}
				cursor.close();
			} else if (inputUriString.contains("maps.google.com")) {
				Log.e("openAttachment: ", "Copy Point from Location");
				showToast("Please wait..\nCopying a Point from location...");
				try {
					// Takes the text between "q=loc:" and the first comma as latitude, between
					// that comma and "(" as longitude, and the text inside the parentheses as the
					// name. For example, "...q=loc:12.5,80.2(Depot)" gives "12.5", "80.2" and
					// "Depot". Missing markers make substring throw, which the catch reports.
					int locStart = inputUriString.indexOf("q=loc:");
					int commaIndex = inputUriString.indexOf(",");
					int nameStart = inputUriString.indexOf("(");
					int nameEnd = inputUriString.indexOf(")");

					String latStr = inputUriString.substring(locStart + 6, commaIndex);
					String lonStr = inputUriString.substring(commaIndex + 1, nameStart);
					String locName = inputUriString.substring(nameStart + 1, nameEnd);

					// The point is handed over through static fields of RouteViewActivity, with
					// the device maker and model filling the address and description, and then
					// copied from there.
					RouteViewActivity.pointName = locName;
					RouteViewActivity.pointAddress = Build.MANUFACTURER;
					RouteViewActivity.pointDescription = Build.MODEL;
					RouteViewActivity.pointLatitude = latStr;
					RouteViewActivity.pointLongitude = lonStr;
					RouteViewActivity.copyPointToClipboard();
				} catch (Exception e) {
					Log.e("openAttachment: ", "Error while copying #150");
					showToast("Error occurred while copying from location... #167");
					return;
				}
				return;
			} else {
				showToast("Request not supported! #2");
				Log.e("openAttachment: ", "Request not supported! #2");
				return;
			}
			// Both the cursor and the path segments can leave the name unset, for example an empty
			// content query or a URI with no path.
			if (inputFileNameWiExtension == null) {
				showToast("Request not supported! #3");
				Log.e("openAttachment: ", "Request not supported! #3");
				return;
			}
			// getName drops any directory part the provider put into the display name, so only a
			// bare file name is joined to the cache directory.
			inputFileNameWiExtension = new File(inputFileNameWiExtension).getName();
			// The last dot decides the extension: "City Loop.v2.aer" gives the base "City Loop.v2"
			// and the extension ".aer". A name without a dot is refused.
			int dotIndex = inputFileNameWiExtension.lastIndexOf(".");
			if (dotIndex == -1) {
				showToast("File not supported! #1");
				Log.e("openAttachment: ", "File not supported! #1");
				return;
			}
			String inputFileNameWOExtension = inputFileNameWiExtension.substring(0, dotIndex);
			String inputFileExtension = inputFileNameWiExtension.substring(dotIndex);
			String importActionStr;
			// .aer is imported as a route and .alp is applied as a licence. .alr gets a hint to
			// pick the .alp file instead, and every other extension is refused.
			if (inputFileExtension.equals(".aer")) {
				importActionStr = "import_route";
			} else if (inputFileExtension.equals(".alp")) {
				importActionStr = "apply_license";
			} else if (inputFileExtension.equals(".alr")) {
				showToast("Please select the file with *.alp for applying License Permit");
				return;
			} else {
				showToast("File not supported!\n\n" + "Only files with '*.alp' and '*.aer' are handled by Android Bus");
				Log.e("openAttachment: ", "File not supported! #2");
				return;
			}
			File cacheDir = getCacheDir();
			File cacheFile = new File(cacheDir, inputFileNameWOExtension + inputFileExtension);
			// Resolves the target path and refuses any name that would place the copy outside the
			// cache directory.
			if (!cacheFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
				showToast("File not supported! #3");
				Log.e("openAttachment: ", "File not supported! #3");
				return;
			}
			fullPath = cacheDir.getAbsolutePath() + "/" + inputFileNameWOExtension + inputFileExtension;
			Log.e("openAttachment: ", "fullPath: " + fullPath);
			// Copies in 4096-byte chunks until read returns -1; the whole file must be on disk
			// before either importer reads it by path.
			inputStream = getContentResolver().openInputStream(inputUri);
			fout = new FileOutputStream(fullPath);

			// Reading Input stream to Cache directory
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) > 0) {
				fout.write(buffer, 0, bytesRead);
			}

			// Closing File Streams
			fout.close();
			inputStream.close();

			// Hook fullPath to ActivityManualLicensing for license checking or
			// import routes
			ActivityManualLicensing.licenseFilePath = fullPath;
			importFilePath = fullPath;
			if (importActionStr.equals("import_route")) {
				Log.e("openAttachment: ", "import_route");
				showToast("Please wait... Importing Route.");
				importFromFileSystem();
			} else if (importActionStr.equals("apply_license")) {
				Log.e("openAttachment: ", "apply_license");
				showToast("Please wait... Applying license.");
				ActivityManualLicensing.verifyLicenseFile(this);
			}
			// Removing cache file
			new File(fullPath).delete();
		} catch (Exception e) {
			// Any failure, including a null URI or scheme that throws, ends here: both streams are
			// closed if open and a partial cache copy is removed.
			Log.e("openAttachment: ", "Error #1");

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e1) {
					Log.e("openAttachment: ", "Error #2");
				}
			}
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception e1) {
					Log.e("openAttachment: ", "Error #3");
				}
			}
			if (fullPath != null) {
				// Deleting the file from cache
				new File(fullPath).delete();
			}
		}
	}

	// Keys of the per-route shared preferences file
	String entryFileNamesKey = routeFileNamesKey;
	String entryNamesKey = routeNamesKey;
	String entryDetails1Key = routeDetails1Key;
	String entryDetails2Key = routeDetails2Key;
	/**
	 * Each of these keys holds one string with a value per point joined by "<>"; the import code
	 * counts points by splitting the priority value this way.
	 */
	String entryPointTypeKey = "com.gallenex.androidbusroot_details_point_type_pref_key";
	String entryLatitudesKey = "com.gallenex.androidbusroot_details_point_latitudes_pref_key";
	String entryLongitudesKey = "com.gallenex.androidbusroot_details_point_longitudes_pref_key";
	String entryTolerancesKey = "com.gallenex.androidbusroot_details_point_tolerences_pref_key";
	String entryAudioFilesKey = "com.gallenex.androidbusroot_details_point_audiofiles_pref_key";
	String entryPointStatusKey = "com.gallenex.androidbusroot_details_point_pointstatus_pref_key";
	String entryFromTimeKey = "com.gallenex.androidbusroot_details_point_from_time_pref_key";
    String entryToTimeKey = "com.gallenex.androidbusroot_details_point_to_time_pref_key";
    
	String entryFromSpeedKey = "com.gallenex.androidbusroot_details_point_from_speed_pref_key";
    String entryToSpeedKey = "com.gallenex.androidbusroot_details_point_to_speed_pref_key";
    String entryDelayKey = "com.gallenex.androidbusroot_details_point_delay_pref_key";
    String entryPriorityKey = "com.gallenex.androidbusroot_details_point_priority_pref_key";
    String entryFromAccuracyKey = "com.gallenex.androidbusroot_details_point_from_accu_pref_key";
    String entryToAccuracyKey = "com.gallenex.androidbusroot_details_point_to_accur_pref_key";
    String entryFromDateKey = "com.gallenex.androidbusroot_details_point_from_date_pref_key";
    String entryToDateKey = "com.gallenex.androidbusroot_details_point_to_date_pref_key";
    String entryOnEveryDatesKey = "com.gallenex.androidbusroot_details_point_on_every_dates_pref_key";
    String entryOnEveryMonthsKey = "com.gallenex.androidbusroot_details_point_on_every_months_pref_key";
    String entryOnEveryDaysKey = "com.gallenex.androidbusroot_details_point_on_every_days_pref_key";
    String entryRepeatNTimesKey = "com.gallenex.androidbusroot_details_point_repeat_n_times_pref_key";
    String entryRepeatForeverKey = "com.gallenex.androidbusroot_details_point_repeat_for_ever_pref_key";
    String entryFromOcdKey = "com.gallenex.androidbusroot_details_point_from_ocd_pref_key";
    String entryToOcdKey = "com.gallenex.androidbusroot_details_point_to_ocd_pref_key";
    String entryOnEveryOcdKey = "com.gallenex.androidbusroot_details_point_on_every_ocd_pref_key";
    String entryExcludeAdcseKey = "com.gallenex.androidbusroot_details_point_exclude_adcse_pref_key";

	// Values read from an imported route file
	String entryFileNames;
	String entryNames;
	String entryDetails1;
	String entryDetails2;
	String entryPointType;
	String entryLatitudes;
	String entryLongitudes;
	String entryTolerances;
	String entryAudioFiles;
	String entryPointStatus;
	String entryFromTime;
    String entryToTime;
	String entryFromSpeed;
    String entryToSpeed;
    String entryDelay;
    String entryPriority;
    String entryFromAccuracy;
    String entryToAccuracy;
    String entryFromDate;
    String entryToDate;
    String entryOnEveryDates;
    String entryOnEveryMonths;
    String entryOnEveryDays;
    String entryRepeatNTimes;
    String entryRepeatForever;
    String entryFromOcd;
    String entryToOcd;
    String entryOnEveryOcd;
    String entryExcludeAdcse;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@SuppressLint("NewApi")
	private void initViews() {

		drawerLayout = (DrawerLayout) findViewById(R.id.activity_main_root_drawer_layout);
		// Initialize Drawer sub layouts
		subLayout1 = (ScrollView) findViewById(R.id.activity_main_sub_layout_1);
		subLayout2 = (ScrollView) findViewById(R.id.activity_main_sub_layout_2);
		subLayout3 = (LinearLayout) findViewById(R.id.activity_main_sub_layout_3);
		subLayout4 = (ScrollView) findViewById(R.id.activity_main_sub_layout_4);
		subLayout5 = (ScrollView) findViewById(R.id.activity_main_sub_layout_5);
		subLayout6 = (ScrollView) findViewById(R.id.activity_main_sub_layout_6);

		// The home button then opens the drawer; a window without an action bar throws here, which
		// is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			} catch (Exception e) {// There may be no title bar displayed
			}
		}

		setTitle(getString(R.string.app_name_full));
	}

	void initAccessLayout() {
		// Access (About)
		// v6
		initAccessViews();
	}

	private void loadDisplayLayout() {
		// Display
		initDisplayLayout();
	}

	private void loadMainLayout() {
		// Main Service
		initMainLayout();
	}

	private void loadSubLayout5() {
		// No action!
	}

	private void loadSelectRoutesLayout() {
		// Select Routes
		initSelectRoutesLayout();
	}

	private void loadEditRoutesLayout() {
		// Edit Routes
		initEditRoutesLayout();
	}

	private void loadAccessLayout() {
		// Access (About)
		initAccessLayout();
	}

	void initMainLayout() {
		// v1
		findDisplayViews();
	}

	/**
	 * Marks both the list and the spinners as pending so the background load fills the spinners
	 * when it finishes.
	 */
	private void initSelectRoutesLayout() {
		// Select roots
		// v3
		routesLoadPending = true;
		routeSpinnersPending = true;
		loadRoutes();
	}

	/**
	 * Also installs the drawer toggle, whose closed handler swaps page 2's wait layout for the
	 * selection layout.
	 */
	private void initEditRoutesLayout() {
		// Edit roots
		// v2
		routesLoadPending = true;
		routeSpinnersPending = true;
		initDrawerToggle();
		loadRoutes();
	}

	void initDisplayLayout() {
		// Display (Logs)
		initDisplayViews();
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		switch (requestCode) {
		// The file chooser returns the picked file as a File extra; it is imported by absolute
		// path. A cancelled pick returns a non-OK result and does nothing.
		case (REQUEST_OPEN_DOCUMENT_CODE): {
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();

				if (bundle != null) {
					if (bundle.containsKey("output_file_object")) {
						importFilePath = ((File) bundle.get("output_file_object")).getAbsolutePath();
						importFromFileSystem();
					}
				} else {
					showToast("No files selected..!");
				}
			}
		}
			break;
		}

		return;
	}

	// 02-Edit Routes Layout
	EditText editNameEdit = null;
	EditText editAddressEdit = null;
	EditText editDescriptionEdit = null;
	TextView editSaveView = null;
	TextView editCancelView = null;
	static boolean editInProgress;
	static boolean removeInProgress;
	static boolean moveInProgress;
	Dialog editRouteDialog = null;
	Dialog changePositionDialog = null;
	EditText changePositionEdit = null;
	TextView changePositionCancelView = null;
	TextView changePositionChangeView = null;
	int pendingSelectionPosition;

	void setRouteClickListener() {
		// A tap passes the route's name and id through RouteViewActivity's static fields before
		// opening it, so they must be set before startActivity.
		routesListView = (ListView) findViewById(R.id.edit_roots_listview);
		routesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				RouteViewActivity.routeName = routeNames.get(position);
				RouteViewActivity.routeId = routeIds.get(position);
				openRouteView();
			}
		});
	}

	void setRouteLongClickListener() {
		routesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Returning true consumes the long press so the plain click listener does not also
				// open the route.
				showLongTapDialog(position, instance.getApplicationContext());
				return true;
			}
		});
	}

	public void openRouteView() {
		startActivity(new Intent(this, RouteViewActivity.class));
	}

	/**
	 * Refused while an edit, move or removal is still being saved, because those rewrite the same
	 * lists. The dialog is built once and reused; later openings only reset the text, the hint and
	 * the disabled button.
	 */
	private void showChangePositionDialog(final int position) {

		if (editInProgress || moveInProgress || removeInProgress) {
			showToast("Please wait and try agian...\n\n The last change is being saved..)");
			return;
		}

		selectedPosition = position;

		// Check and display dialog
		if (changePositionDialog != null) {
			changePositionEdit.getText().clear();
			changePositionEdit.setHint("Enter between 1 - " + routeNames.size());
			changePositionChangeView.setEnabled(false);
			changePositionDialog.show();
			return;
		}

		// Or Initialize and Add Click Listeners
		changePositionDialog = new Dialog(this, R.style.Custom_Dialog);
		changePositionDialog.setContentView(R.layout.change_position_diolog);
		changePositionCancelView = (TextView) changePositionDialog.getWindow().findViewById(R.id.change_position_cancel_textview);
		changePositionCancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				changePositionDialog.dismiss();
			}
		});
		changePositionChangeView = (TextView) changePositionDialog.getWindow().findViewById(R.id.change_position_change_textview);

		changePositionChangeView.setEnabled(false);

		changePositionEdit = (EditText) changePositionDialog.getWindow().findViewById(R.id.change_position_position_edittext);
		changePositionEdit.setHint("Enter between 1 - " + routeNames.size());
		// Accepts only whole numbers from 1 to the route count and stores the 0-based target; for
		// example, "3" with 5 routes enables the button and sets pendingSelectionPosition to 2.
		// Empty, non-numeric or out-of-range text disables the button.
		changePositionEdit.addTextChangedListener(new TextWatcher() {
			@SuppressLint("DefaultLocale")
			@Override
			public void afterTextChanged(final Editable s) {

				if (s.length() != 0) {
					int enteredPosition = 0;
					try {
						enteredPosition = Integer.valueOf(s.toString());
					} catch (NumberFormatException e) {
						showToast("Invalid entry!\n\nEnter between 1 - " + routeNames.size());
						changePositionChangeView.setEnabled(false);
						return;
					}
					if (enteredPosition < 1 || enteredPosition > routeNames.size()) {
						changePositionChangeView.setEnabled(false);
						showToast("Invalid entry!\n\nEnter between 1 - " + routeNames.size());
					} else {
						changePositionChangeView.setEnabled(true);
						pendingSelectionPosition = enteredPosition - 1;
					}
				} else {
					changePositionChangeView.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}
		});
		changePositionChangeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Set before the save so that other edits are refused; saveRoutes clears it and
				// re-enables the Add button once the lists are written.
				moveInProgress = true;
				disableAddRouteButton();

				changePositionDialog.dismiss();
				// Index at which the copy of the item is inserted
				int insertPosition = 0;
				// The copy goes in before the original is removed. When moving down it goes one
				// past the target, because removing the original will shift it back one. For
				// example, [A,B,C,D,E] moving B from 1 to 3 inserts at 4, giving [A,B,C,D,B,E].
				if (pendingSelectionPosition > selectedPosition) {
					// Moving towards the end of the list
					insertPosition = pendingSelectionPosition + 1;
				} else if (pendingSelectionPosition < selectedPosition) {
					// Moving towards the start of the list
					insertPosition = pendingSelectionPosition;
				} else if (pendingSelectionPosition == selectedPosition) {
					// No need to change the position
					showToast("Position not changed");
					moveInProgress = false;
					changePositionDialog.dismiss();
					enableAddRouteButton();
					return;
				}

				routeIds.add(insertPosition, routeIds.get(selectedPosition));
				routeNames.add(insertPosition, routeNames.get(selectedPosition));
				routeDetails1.add(insertPosition, routeDetails1.get(selectedPosition));
				routeDetails2.add(insertPosition, routeDetails2.get(selectedPosition));

				// Now removing the original item, shifted by one if the copy was
				// inserted before it
				int removePosition;
				if (pendingSelectionPosition > selectedPosition) {
					removePosition = selectedPosition;
				} else if (pendingSelectionPosition < selectedPosition) {
					removePosition = selectedPosition + 1;
				} else {
					removePosition = selectedPosition;
				}
				routeIds.remove(removePosition);
				routeNames.remove(removePosition);
				routeDetails1.remove(removePosition);
				routeDetails2.remove(removePosition);

				// Adjust changes to the ListView
				saveRoutes();
				refreshRoutesList();
				routesListView.setSelection(insertPosition);
			}
		});
		changePositionDialog.show();
	}

	private void showEditRouteDialog(final int position) {

		// Moves are not checked here, only edits and removals.
		if (editInProgress || removeInProgress) {
			showToast("Please wait and try agian...\n\n The last change is being saved..)");
			return;
		}

		selectedPosition = position;
		// A reused dialog only gets the selected route's current values; the listeners set up
		// below work through selectedPosition, so they follow whichever route is selected.
		if (editRouteDialog != null) {// update view
			editNameEdit.setText(routeNames.get(position));
			editAddressEdit.setText(routeDetails1.get(selectedPosition));
			editDescriptionEdit.setText(routeDetails2.get(selectedPosition));
			editRouteDialog.show();
			return;
		}

		// Or Initialize and add Listeners
		editRouteDialog = new Dialog(this, R.style.Custom_Dialog);
		editRouteDialog.setContentView(R.layout.edit_a_root);
		editCancelView = (TextView) editRouteDialog.getWindow().findViewById(R.id.edit_a_shop_cancel_textview);
		editCancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				editRouteDialog.dismiss();
			}
		});
		editSaveView = (TextView) editRouteDialog.getWindow().findViewById(R.id.edit_a_shop_save_textview);

		editNameEdit = (EditText) editRouteDialog.getWindow().findViewById(R.id.edit_a_shop_shopname_edittext);
		editAddressEdit = (EditText) editRouteDialog.getWindow().findViewById(R.id.edit_a_shop_address_edittext);
		editDescriptionEdit = (EditText) editRouteDialog.getWindow().findViewById(R.id.edit_a_shop_description_edittext);
		editNameEdit.setText(routeNames.get(selectedPosition));
		editAddressEdit.setText(routeDetails1.get(selectedPosition));
		editDescriptionEdit.setText(routeDetails2.get(selectedPosition));
		editNameEdit.addTextChangedListener(new TextWatcher() {
			@SuppressLint("DefaultLocale")
			@Override
			public void afterTextChanged(final Editable s) {
				if (s.length() != 0) {
					// A duplicate name only shows a warning here, unlike the add dialog, and
					// saving stays possible; an empty name disables Save.
					if (routeNameExists(s.toString())) {
						// Only a warning, saving stays allowed
						showToastAt("Name already exists..!", Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
					}
					editSaveView.setEnabled(true);
				} else {
					editSaveView.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}
		});
		editSaveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				editInProgress = true;
				disableAddRouteButton();
				editRouteDialog.dismiss();
				// "<>" separates entries in the stored list strings, so any occurrence in user
				// text becomes "_" before saving; without this a name such as "A<>B" would split
				// into two routes on the next load.
				routeNames.set(selectedPosition, editNameEdit.getText().toString().replaceAll("<>", "_"));
				routeDetails1.set(selectedPosition, editAddressEdit.getText().toString().replaceAll("<>", "_"));
				routeDetails2.set(selectedPosition, editDescriptionEdit.getText().toString().replaceAll("<>", "_"));
				saveRoutes();
				refreshRoutesList();
				routesListView.setSelection(selectedPosition);
			}
		});
		editRouteDialog.show();

	}

	private void confirmRouteRemoval(final int position, final Context context) {

		// Refused while an edit or removal is being saved; a move in progress is not checked here.
		if (editInProgress || removeInProgress) {
			showToast("Please wait and try agian...\n\n The last change is being saved\n\n(OIDDP Extra)");
			return;
		}

		final Dialog confirmRemoveDialog = new Dialog(this, R.style.Custom_Dialog);
		confirmRemoveDialog.setContentView(R.layout.confirm_rout_removal_dialog);

		TextView deleteView = (TextView) confirmRemoveDialog.getWindow().findViewById(R.id.onfirm_rout_removal_delete_textview);
		TextView cancelView = (TextView) confirmRemoveDialog.getWindow().findViewById(R.id.onfirm_rout_removal_cancel_textview);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				confirmRemoveDialog.dismiss();
			}
		});
		deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				confirmRemoveDialog.dismiss();
				removeRoute(position, context);
			}
		});
		confirmRemoveDialog.show();
	}

	private void removeRoute(final int position, final Context context) {
		// The flag and the disabled Add button stay set until saveRoutes finishes writing the
		// shortened list and clears them.
		removeInProgress = true;
		disableAddRouteButton();
		new Thread(new com.gallenex.androidbus.RemoveRouteRunnable(this, context, position)).start();
	}

	private static class RemoveRouteRunnable implements Runnable {
		private final int position;
		private final MainActivity activity;

		public RemoveRouteRunnable(final MainActivity activity, final Context context, final int position) {
			this.activity = activity;
			this.position = position;
		}

		@Override
		public void run() {
			activity.deleteRouteFile(routeIds.get(position));

			routeIds.remove(position);
			routeNames.remove(position);
			routeDetails1.remove(position);
			routeDetails2.remove(position);

			// Adjust changes to the ListView
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.saveRoutes();
					activity.refreshRoutesList();
				}
			});
		}

	}

	/**
	 * A route's point data is a preferences XML file named after its route id in the app's
	 * shared_prefs folder, beside the files directory; for id "X" that is "<data
	 * dir>/shared_prefs/X.xml". A failed delete is only logged.
	 */
	void deleteRouteFile(final String routeId) {
		String fname = getApplicationContext().getFilesDir().getParent() + "/shared_prefs/" + routeId + ".xml";
		File file = new File(fname);
		boolean deleted = file.delete();
		Log.e("MainActivity: ", (deleted) ? "Route entry file '" + fname + "' deleted successfully.." : "Could not delete the Route entry file '" + fname + "'");
	}

	/**
	 * Posted to the UI thread so saveRoutes can call it from its worker thread.
	 */
	void enableAddRouteButton() {
		if (instance != null) {
			instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((TextView) findViewById(R.id.edit_routs_add_new_rout_button_textview)).setEnabled(true);
				}
			});
		}
	}

	void disableAddRouteButton() {
		if (instance != null) {
			instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((TextView) findViewById(R.id.edit_routs_add_new_rout_button_textview)).setEnabled(false);
				}
			});
		}
	}

	String importFilePath = "";

	/**
	 * The views and the button listener are set up only on the first call; every later call still
	 * clears the field and shows the login part again, so access is asked for each time the page
	 * opens.
	 */
	void initAccessViews() {
		// Layouts
		if (accessAuthLayout == null) {
			accessAuthLayout = (LinearLayout) findViewById(R.id.activity_main_sub_layout_6_authenticate_layout);
			accessGrantedLayout = (LinearLayout) findViewById(R.id.activity_main_sub_layout_6_acccess_layout);

			accessPasswordEdit = (EditText) findViewById(R.id.activity_main_sub_layout_6_authenticate_edittext);
			accessButtonView = (TextView) findViewById(R.id.activity_main_sub_layout_6_access_textview);
			accessButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final String pass = accessPasswordEdit.getText().toString();
					// The entry is compared with a fixed value; a match swaps the login part for
					// the granted part, and a mismatch clears the field.
					final boolean auth = pass.equals("");
					if (auth) {
						showToast("welcome..");
						accessAuthLayout.setVisibility(View.GONE);
						accessGrantedLayout.setVisibility(View.VISIBLE);
					} else {
						showToast("Wrong Password");
						accessPasswordEdit.getText().clear();
					}

				}
			});

		}

		accessPasswordEdit.getText().clear();
		accessAuthLayout.setVisibility(View.VISIBLE);
		accessGrantedLayout.setVisibility(View.GONE);
	}

	void initDisplayViews() {
		// v4
		if (displayTitleView == null) {
			displayTitleView = (TextView) findViewById(R.id.activity_main_sub_layout_4_display_tv_title);
			displayDetail1View = (TextView) findViewById(R.id.activity_main_sub_layout_4_display_tv_detail_1);
			displayDetail2View = (TextView) findViewById(R.id.activity_main_sub_layout_4_display_tv_detail_2);
		}
	}

	// Executed on a background thread
	public static void updateDisplay(final String title, final String detail1, final String detail2) {
		// Writes only while page 4 is showing; otherwise the update is dropped, not queued. The
		// text is set on the UI thread because callers run elsewhere.
		if (instance != null) {
			if (instance.subLayout4Shown) {
				instance.initDisplayViews();
				if (instance.displayTitleView != null) {
                    // Update Activity in Main Thread
                    instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.instance.displayTitleView.setText(title);
                            MainActivity.instance.displayDetail1View.setText(detail1);
                            MainActivity.instance.displayDetail2View.setText(detail2);
                        }
                    });
				}
			}
		}
	}

	/**
	 * Click handler for the Add button; it is disabled while an edit, move or removal is being
	 * saved.
	 */
	public void createNewRootButtonClicked(View view) {
		showAddRouteDialog();
	}

	public void showAddRouteDialog() {
		// A reused dialog only has its three fields cleared. Clearing the name fires the watcher,
		// which disables Add again until a new unique name is typed.
		if (addRouteDialog != null) {
			addRouteNameEdit.getText().clear();
			addRouteDetail1Edit.getText().clear();
			addRouteDetail2Edit.getText().clear();
		} else {
			addRouteDialog = new Dialog(this, R.style.Custom_Dialog);
			addRouteDialog.setContentView(R.layout.add_new_root);

			addRouteNameEdit = (EditText) addRouteDialog.findViewById(R.id.add_new_root_rootname_edittext);
			addRouteDetail1Edit = (EditText) addRouteDialog.findViewById(R.id.add_new_root_detail_1_edittext);
			addRouteDetail2Edit = (EditText) addRouteDialog.findViewById(R.id.add_new_root_detail_2_edittext);

			addRouteCancelView = (TextView) addRouteDialog.getWindow().findViewById(R.id.add_new_root_cancel_button_textview);
			addRouteCancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					addRouteDialog.dismiss();
				}
			});

			addRouteAddView = (TextView) addRouteDialog.getWindow().findViewById(R.id.add_new_root_add_button_textview);
			addRouteAddView.setEnabled(false);
			// Add is enabled only for a non-empty name that is not already in routeNames, so two
			// routes never share a name through this dialog.
			addRouteNameEdit.addTextChangedListener(new TextWatcher() {
				@SuppressLint("DefaultLocale")
				@Override
				public void afterTextChanged(final Editable s) {
					if (s.length() != 0) {
						if (routeNameExists(s.toString())) {
							addRouteAddView.setEnabled(false);
							showToastAt("Name already exists", Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
						} else {
							addRouteAddView.setEnabled(true);
						}
					} else {
						addRouteAddView.setEnabled(false);
					}
				}

				@Override
				public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				}

				@Override
				public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				}
			});

			addRouteAddView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The id is the current time in milliseconds followed by the name with "<>"
					// and "/" replaced, because the id becomes a preferences file name; for
					// example "North/Loop" gives an id of the form "<millis>North_Loop".
					routeIds.add(String.valueOf(System.currentTimeMillis()) + addRouteNameEdit.getText().toString().replaceAll("<>|/", "_"));
					routeNames.add(addRouteNameEdit.getText().toString().replaceAll("<>", "_"));
					routeDetails1.add(addRouteDetail1Edit.getText().toString().replaceAll("<>", "_"));
					routeDetails2.add(addRouteDetail2Edit.getText().toString().replaceAll("<>", "_"));
					saveRoutes();
					refreshRoutesList();
					// The new route is last in the list, so the view scrolls to it.
					routesListView.setSelection(routeNames.size() - 1);
					addRouteDialog.dismiss();
				}
			});
		}

		addRouteDialog.show();

	}

	/**
	 * Exact, case-sensitive match against the in-memory names; "Route" and "route" count as
	 * different.
	 */
	boolean routeNameExists(final String name) {
		if (routeNames.contains(name)) {
			return true;
		}
		return false;
	}

	/**
	 * On the main page, home opens the drawer; on any other page it returns to the main page.
	 */
	private void handleHomePressed() {
		if (subLayout1.getVisibility() == View.VISIBLE) {// From main layout
			drawerLayout.openDrawer(Gravity.LEFT);
		} else {// Opening the main layout in to view
			showSubLayout(1);
		}
	}

	/**
	 * On the main page, back closes an open drawer or else offers the exit dialog; on other pages
	 * it closes the drawer or returns to the main page. The activity is only finished through the
	 * dialog.
	 */
	private void handleBackPressed() {
		if (subLayout1.getVisibility() == View.VISIBLE) {// Exiting from the app
			if (!(drawerLayout.isDrawerOpen(Gravity.LEFT))) {
				showExitDialog();
			} else {
				drawerLayout.closeDrawer(Gravity.LEFT);
			}
		} else {// Exiting from sub-layouts
			if (!(drawerLayout.isDrawerOpen(Gravity.LEFT))) {// Bring the main
																// layout into
																// view
				showSubLayout(1);
			} else {// close the drawer
				drawerLayout.closeDrawer(Gravity.LEFT);
			}
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is always consumed here, so the default finish never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	View[] exitDialogViews = null;

	/**
	 * Built once and reused. Exit finishes the activity, Hide sends the task to the background so
	 * it keeps running, and Cancel only closes the dialog.
	 */
	private void showExitDialog() {
		if (exitDialog != null) {
			exitDialog.show();
			return;
		}

		// # Initialize when calling for the first time
		exitDialog = new Dialog(this, R.style.Custom_Dialog);
		exitDialog.setContentView(R.layout.exit_dialog);
		exitDialog.setCancelable(true);
		exitDialogViews = new View[3];
		exitDialogViews[0] = (TextView) exitDialog.getWindow().findViewById(R.id.exit_dialog_exit_textview);
		exitDialogViews[1] = (TextView) exitDialog.getWindow().findViewById(R.id.exit_dialog_cancel_textview);
		exitDialogViews[2] = (TextView) exitDialog.getWindow().findViewById(R.id.exit_dialog_hide_textview);

		// # Bindings for Views
		exitDialogViews[0].setOnClickListener(new View.OnClickListener() {// Exit
			@Override
			public void onClick(final View v) {
				finish();
				exitDialog.dismiss();
			}
		});
		exitDialogViews[1].setOnClickListener(new View.OnClickListener() {// Cancel
			@Override
			public void onClick(final View v) {
				exitDialog.dismiss();
			}
		});
		exitDialogViews[2].setOnClickListener(new View.OnClickListener() {// Hide
			@Override
			public void onClick(final View v) {
				moveTaskToBack(true);// Sending the current task to background
				exitDialog.dismiss();
			}
		});
		exitDialog.show();
	}

	Dialog exitDialog = null;

	/**
	 * Each drawer button shows its page first, then initializes it; the page flags set by
	 * showSubLayout are read during that initialization.
	 */
	public void drawerButton01Clicked(View view) {
		showSubLayout(1);
		loadMainLayout();
	}

	public void drawerButton02Clicked(View view) {
		showSubLayout(2);
		loadEditRoutesLayout();
	}

	public void drawerButton03Clicked(View view) {
		showSubLayout(3);
		loadSelectRoutesLayout();
	}

	public void drawerButton04Clicked(View view) {
		showSubLayout(4);
		loadDisplayLayout();
	}

	public void drawerButton05Clicked(View view) {
		showSubLayout(5);
		loadSubLayout5();
	}

	public void drawerButton06Clicked(View view) {
		showSubLayout(6);
		loadAccessLayout();
	}

	/**
	 * All pages are hidden and their flags cleared first, then one page is shown and the drawer
	 * closed; an index outside 1 to 6 leaves every page hidden.
	 */
	private void showSubLayout(final int index) {

		// Hide every sub layout first
		hideAllSubLayouts();

		// Enabling the Requested Layout
		switch (index) {
		case 1:
			subLayout1.setVisibility(View.VISIBLE);
			subLayout1Shown = true;
			break;
		case 2:
			subLayout2.setVisibility(View.VISIBLE);
			subLayout2Shown = true;
			break;
		case 3:
			subLayout3.setVisibility(View.VISIBLE);
			break;
		case 4:
			subLayout4.setVisibility(View.VISIBLE);
			subLayout4Shown = true;
			break;
		case 5:
			subLayout5.setVisibility(View.VISIBLE);
			break;
		case 6:
			subLayout6.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

		drawerLayout.closeDrawers();
	}

	private void hideAllSubLayouts() {

		subLayout1.setVisibility(View.GONE);
		subLayout2.setVisibility(View.GONE);
		// Page 2 always returns to its wait layout when left, so it opens again on the wait layout
		// until loading and the drawer close switch it back.
		showWaitLayout();// Special process for subLayout2 smaller layouts
		
		subLayout3.setVisibility(View.GONE);
		subLayout4.setVisibility(View.GONE);
		subLayout5.setVisibility(View.GONE);
		subLayout6.setVisibility(View.GONE);

		subLayout1Shown = false;
		subLayout2Shown = false;
		subLayout4Shown = false;
	}

	/**
	 * Both layouts are looked up on first use by either method, so the two can be called in any
	 * order.
	 */
	void showWaitLayout() {
		if (waitLayout == null) {
			waitLayout = (LinearLayout) findViewById(R.id.sublayout_02_wait_layout);
			selectionLayout = (LinearLayout) findViewById(R.id.sublayout_02_main_selection_layout);
		}

		waitLayout.setVisibility(View.VISIBLE);
		selectionLayout.setVisibility(View.GONE);
		selectionLayoutShown = false;
	}

	void showSelectionLayout() {
		if (waitLayout == null) {
			waitLayout = (LinearLayout) findViewById(R.id.sublayout_02_wait_layout);
			selectionLayout = (LinearLayout) findViewById(R.id.sublayout_02_main_selection_layout);
		}

		waitLayout.setVisibility(View.GONE);
		selectionLayout.setVisibility(View.VISIBLE);
		selectionLayoutShown = true;
	}

	/**
	 * Same flow as the storage request, but the dialog is built on the given context while the
	 * system request still goes through the static instance.
	 */
	boolean requestLocationPermission(final Runnable onGranted, final Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingPermissionAction = onGranted;
			final Dialog dialog = new Dialog(context, R.style.Custom_Dialog);
			dialog.setContentView(R.layout.permission_request_location);
			dialog.setCancelable(true);

			TextView grantButtonView = (TextView) dialog.getWindow().findViewById(R.id.permission_dialog_tv_grantnow);
			grantButtonView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					ActivityCompat.requestPermissions(instance,
							new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_PERMISSION_CODE);
					dialog.dismiss();
				}
			});

			dialog.show();
			return false;
		}

		return true;
	}

	/**
	 * Once location is granted the GPS service is started.
	 */
	void onLocationPermissionGranted() {
		startMainService();
	}

	/**
	 * Installed once, and only when the drawer exists. Closing the drawer while page 2 is showing
	 * reveals the selection layout, which is how that page leaves its wait layout after a drawer
	 * tap.
	 */
	void initDrawerToggle() {
		if (drawerLayout != null && drawerToggle == null) {
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_launcher, R.string.app_name, R.string.app_name_sub_title) {
				@Override
				public void onDrawerOpened(View view) {
					super.onDrawerOpened(view);
					Log.e("MainActivity: ", "onDrawerOpened()");
				}

				@Override
				public void onDrawerClosed(View view) {
					super.onDrawerClosed(view);
					Log.e("MainActivity: ", "onDrawerClosed()");
					if (subLayout2Shown) {
						showSelectionLayout();
					}
				}
			};
			drawerLayout.setDrawerListener(drawerToggle);
		}
	}

	/****************************************
	 * onOptionsMenu Selected ****************************************
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Home goes through the same logic as back for the drawer. The other items open share,
		// settings, import, licence, privacy, about or a video.
		Intent newIntent = null;
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			handleHomePressed();
			return true;
		} else if (itemId == R.id.main_menu_share_this_app) {
			shareApp();
			return true;
		} else if (itemId == R.id.main_menu__settings) {
			showSettingsMenu();
			return true;
		} else if (itemId == R.id.main_menu__import_route) {
			showImportMenu();
			return true;
		} else if (itemId == R.id.main_menu__license) {
			newIntent = new Intent(this, LicenseActivity.class);
			startActivity(newIntent);
			return true;
		}

		else if (itemId == R.id.main_menu_privacy_policy) {
			newIntent = new Intent(this, PrivacyPolicy.class);
			startActivity(newIntent);
			return true;
		} else if (itemId == R.id.main_menu_about) {
			showAboutDialog();
			return true;
		} else if (itemId == R.id.main_menu_watch_video) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:d-kn2bpanqU"));
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		Log.e("MainActivity: ", "onResume()");
		if (adView != null) {
			adView.resume();
		}

		// Each return to the foreground makes sure an interstitial is loading and redraws the
		// start/stop button from the service state.
		prepareInterstitial();
		updateServiceButton();
		// After the user was sent to GPS settings, returning here retries the start once; the flag
		// is cleared first so later resumes do not repeat it.
		if (MainService.gpsSettingsOpened) {
			// Clean up for next onResume() exits
			MainService.gpsSettingsOpened = false;
			startServiceButtonClicked(null);
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		Log.e("MainActivity: ", "onPause()");
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.e("MainActivity: ", "onWindowFocusChanged()");
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onDestroy() {
		Log.e("MainActivity: ", "onDestroy()");
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onStop() {
		Log.e("MainActivity: ", "onStop()");
		super.onStop();
	}

	/**
	 * Lets the point list refresh only once while the dialog is open: refreshPointsQuickView
	 * clears it after redrawing and sets it again whenever the dialog is not showing.
	 */
	static boolean pointsRefreshNeeded = true;

	/**
	 * Called from outside as points change. While page 1 and the open points dialog are both
	 * present it redraws once and then ignores further calls; at any other time it only marks the
	 * next redraw as needed.
	 */
	public static void refreshPointsQuickView() {

		if (instance != null && instance.subLayout1Shown && instance.pointsDialog != null && instance.pointsDialogOpen) {
			if (pointsRefreshNeeded) {
				pointsRefreshNeeded = false;
				instance.updatePointsQuickView();
			}
			return;
		}
		pointsRefreshNeeded = true;
	}

	/**
	 * Moves the selection to the given point's index in MainService's current route and redraws,
	 * but only while the dialog is open on page 1.
	 */
	public static void setSelectedPoint(RoutePoint point) {
		if (instance != null) {
			if (instance.subLayout1Shown && instance.pointsDialog != null && instance.pointsDialogOpen) {
				instance.selectedPointIndex = MainService.instance.engineCurrentRoute.indexOf(point);
				instance.updatePointsQuickView();
			}
		}
	}

	/**
	 * Resets the selection to the first row and redraws whenever the dialog has been created, open
	 * or not.
	 */
	public static void resetPointsQuickView() {
		if (instance != null) {
			if (instance.pointsDialog != null) {
				instance.selectedPointIndex = 0;
				instance.updatePointsQuickView();
			}
		}
	}

	void findDisplayViews() {
		// The views are looked up once, and the shared click listener is attached only then.
		if (speedTextView == null) {
			speedTextView = (TextView) findViewById(R.id.activity_main_sub_layout_1_speedometer);
			directionModeLabel = (TextView) findViewById(R.id.activity_main_sub_layout_1_direction_mode_label_textview);
			directionProgressBar = (ProgressBar) findViewById(R.id.activity_main_sub_layout_1_direction_progressbar);
			directionTextView = (TextView) findViewById(R.id.activity_main_sub_layout_1_direction_textview);
			tripDistanceTextView = (TextView) findViewById(R.id.activity_main_sub_layout_1_odometer_cur_direction);
			engineDistanceTextView = (TextView) findViewById(R.id.activity_main_sub_layout_1_odometer_engine_start);
			beginningOdometerView = (TextView) findViewById(R.id.activity_main_sub_layout_1_odometer_beginning_of_time);
			routePointsTextView = (TextView) findViewById(R.id.activity_main_sub_layout_1_total_point_count_textview);
			executedPointsTextView = (TextView) findViewById(R.id.activity_main_sub_layout_1_cur_point_count_textview);
			routeProgressBar = (ProgressBar) findViewById(R.id.activity_main_sub_layout_1_points_progressbar);
			engineProgressBar = (ProgressBar) findViewById(R.id.activity_main_sub_layout_1_engine_activity_progressbar);
			satellitesProgressBar = (ProgressBar) findViewById(R.id.activity_main_sub_layout_1_satellites_progressbar);

			// Tapping either point counter opens the points quick view
			View.OnClickListener pointsClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// A second tap while the dialog is open does nothing.
					if (pointsDialogOpen) {
						return;
					}
					MainService service = MainService.instance;
					// The list is shown only while the service is announcing with a non-empty
					// current route; otherwise a "not ready" toast is shown.
					if (service != null && service.announcerRunning) {
						List<RoutePoint> points = service.engineCurrentRoute;
						if (points != null && points.size() != 0) {
							pointsDialogOpen = true;
							if (pointsDialog != null) {
								pointsDialog.show();
								updatePointsQuickView();
								return;
							}
							pointsDialog = new Dialog(MainActivity.this, R.style.Custom_Dialog);
							pointsDialog.setContentView(R.layout.points_quick_view);
							// Not cancellable, so only the OK button closes it; the dismiss
							// listener keeps pointsDialogOpen in step with the real state.
							pointsDialog.setCancelable(false);
							pointsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(final DialogInterface dialog) {
									pointsDialogOpen = false;
								}
							});
							pointsOkButton = (TextView) pointsDialog.getWindow().findViewById(R.id.points_quick_view_ok_textview);
							pointsOkButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(final View v) {
									pointsDialog.dismiss();
								}
							});
							pointsDialog.show();
							updatePointsQuickView();
							return;
						}
					}
					showToast("Points not ready..!");
				}
			};
			routePointsTextView.setOnClickListener(pointsClickListener);
			executedPointsTextView.setOnClickListener(pointsClickListener);
		}
	}

	/**
	 * Built once and reused. Enable and Disable set the flag on the selected point of
	 * MainService's current route, then redraw the list.
	 */
	void showEnableDisableDialog() {
		if (enableDisableDialog != null) {
			enableDisableDialog.show();
			return;
		}
		enableDisableDialog = new Dialog(this, R.style.Custom_Dialog);
		enableDisableDialog.setContentView(R.layout.points_quick_view_enable_disable_dialog);
		enableButtonView = (TextView) enableDisableDialog.getWindow().findViewById(R.id.enable_disable_dialog_enabled_textview);
		disableButtonView = (TextView) enableDisableDialog.getWindow().findViewById(R.id.enable_disable_dialog_disabled_textview);
		enableDisableCancelView = (TextView) enableDisableDialog.getWindow().findViewById(R.id.enable_disable_dialog_cancel_textview);
		enableButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					// Checks the index against the current route size before writing, because the
					// route can change while the dialog is open.
					if (MainService.instance != null && selectedPointIndex < MainService.instance.engineCurrentRoute.size()) {
						MainService.instance.engineCurrentRoute.get(selectedPointIndex).enabled = true;
					}
					updatePointsQuickView();
					enableDisableDialog.dismiss();
				} catch (Exception e) {
					pointsRefreshNeeded = true;
					refreshPointsQuickView();
				}
			}
		});
		disableButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					if (MainService.instance != null && selectedPointIndex < MainService.instance.engineCurrentRoute.size()) {
						MainService.instance.engineCurrentRoute.get(selectedPointIndex).enabled = false;
					}
					updatePointsQuickView();
					enableDisableDialog.dismiss();
				} catch (Exception e) {
					pointsRefreshNeeded = true;
					refreshPointsQuickView();
				}
			}
		});
		enableDisableCancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				enableDisableDialog.dismiss();
			}
		});
		enableDisableDialog.show();
	}

	// Update Main Activity on quickView of all Points
	void updatePointsQuickView() {
		// Rebuilds the dialog's list from MainService's current route on the UI thread. It expects
		// pointsDialog to exist, because the first call looks up the list, the OK button and the
		// progress bar inside it.
		if (instance != null) {
			instance.runOnUiThread(new Runnable() {
				@Override
				@SuppressLint("NewApi")
				public void run() {
					if (pointsListView == null) {// Called the first time
						pointsListView = (ListView) pointsDialog.getWindow().findViewById(R.id.routeview_edit_points_listview);
						pointsQuickOkView = (TextView) pointsDialog.getWindow().findViewById(R.id.points_quick_view_ok_textview);
						pointsInitialProgressBar = (ProgressBar) pointsDialog.getWindow().findViewById(R.id.points_quick_view_initial_pb);
						pointsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
								selectedPointIndex = position;
								// A tap on a row that no longer exists in the route hides the list
								// behind the progress bar instead of opening the enable/disable
								// dialog.
								if (MainService.instance == null || MainService.instance.engineCurrentRoute == null || position >= MainService.instance.engineCurrentRoute.size()) {
									pointsInitialProgressBar.setVisibility(View.VISIBLE);
									pointsListView.setVisibility(View.GONE);
									return;
								}
								showEnableDisableDialog();
							}
						});

						pointsQuickOkView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								pointsDialog.dismiss();
							}
						});

					}

					// The list stays hidden behind the progress bar while rows are rebuilt, and is
					// shown again only if there is at least one row.
					pointsInitialProgressBar.setVisibility(View.VISIBLE);
					pointsListView.setVisibility(View.GONE);

					final List<HashMap<String, String>> routesList = new ArrayList<HashMap<String, String>>();

					// One row per point, in route order. The icon comes from the type, with a
					// greyed variant for disabled points; a type outside 1 to 6 gets no icon.
					for (int k = 0; k < MainService.instance.engineCurrentRoute.size(); k++) {
						HashMap<String, String> routeItemHashMap = new HashMap<String, String>();
						// Point types: 1 bus stop, 2 advertisement, 3 announcement,
						// 4 waiting time announcement, 5 start point, 6 end point
						if (MainService.instance.engineCurrentRoute.get(k).type == 1) {
							int pId = (MainService.instance.engineCurrentRoute.get(k).enabled) ? R.drawable.ic_bus_stop : R.drawable.ic_bus_stop_disabled;
							routeItemHashMap.put("route_icon", String.valueOf(pId));
						} else if (MainService.instance.engineCurrentRoute.get(k).type == 2) {
							int eId = (MainService.instance.engineCurrentRoute.get(k).enabled) ? R.drawable.ic_ads_announcement : R.drawable.ic_ads_announcement_disabled;
							routeItemHashMap.put("route_icon", String.valueOf(eId));
						} else if (MainService.instance.engineCurrentRoute.get(k).type == 3) {
							int eId = (MainService.instance.engineCurrentRoute.get(k).enabled) ? R.drawable.ic_announcement : R.drawable.ic_announcement_disabled;
							routeItemHashMap.put("route_icon", String.valueOf(eId));
						} else if (MainService.instance.engineCurrentRoute.get(k).type == 4) {
							int eId = (MainService.instance.engineCurrentRoute.get(k).enabled) ? R.drawable.ic_waitingtime_announcement : R.drawable.ic_waitingtime_announcement_disabled;
							routeItemHashMap.put("route_icon", String.valueOf(eId));
						} else if (MainService.instance.engineCurrentRoute.get(k).type == 5) {
							int eId = (MainService.instance.engineCurrentRoute.get(k).enabled) ? R.drawable.ic_start_point : R.drawable.ic_start_point_disabled;
							routeItemHashMap.put("route_icon", String.valueOf(eId));
						} else if (MainService.instance.engineCurrentRoute.get(k).type == 6) {
							int eId = (MainService.instance.engineCurrentRoute.get(k).enabled) ? R.drawable.ic_end_point : R.drawable.ic_end_point_disabled;
							routeItemHashMap.put("route_icon", String.valueOf(eId));
						}
						routeItemHashMap.put("root_name", MainService.instance.engineCurrentRoute.get(k).name);
						routeItemHashMap.put("root_details_1", MainService.instance.engineCurrentRoute.get(k).details1);
						routeItemHashMap.put("root_details_2", MainService.instance.engineCurrentRoute.get(k).details2);

						int eId = (MainService.instance.engineCurrentRoute.get(k).executed) ? R.drawable.ic_executed : R.drawable.ic_not_executed;
						routeItemHashMap.put("root_exe_status", String.valueOf(eId));
						routeItemHashMap.put("root_enabled", (MainService.instance.engineCurrentRoute.get(k).enabled) ? "Enabled" : "Disabled");
						routesList.add(routeItemHashMap);
					}
					final String keyImage = "route_icon";
					final String keyName = "root_name";
					final String keyDetails1 = "root_details_1";
					final String keyDetails2 = "root_details_2";
					final String keyExeStatus = "root_exe_status";
					final String keyEnabledDisabledStatus = "root_enabled";
					final String[] keys = new String[] { keyImage, keyName, keyDetails1, keyDetails2, keyExeStatus, keyEnabledDisabledStatus };
					final int[] valueViews = new int[] { R.id.rootview_row_layout_imageview, R.id.root_name_row_textview, R.id.root_details_1_row_textview,
							R.id.root_details_2_row_textview, R.id.points_quick_view_row_execution_imageview, R.id.root_details_2_enabled };
					// SimpleAdapter binds the drawable ids, stored as strings, to the two image
					// views and the other values to text views, in the order of keys and
					// valueViews.
					SimpleAdapter routesAdapter = new SimpleAdapter(getBaseContext(), routesList, R.layout.points_quick_view_row, keys, valueViews);
					pointsListView.setAdapter(routesAdapter);
					// Keeps the last tapped or reported point in view after each rebuild.
					pointsListView.setSelection(selectedPointIndex);
					if (routesList.size() == 0) {
						pointsInitialProgressBar.setVisibility(View.VISIBLE);
						pointsListView.setVisibility(View.GONE);
					} else {
						pointsInitialProgressBar.setVisibility(View.GONE);
						pointsListView.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * The check runs on a new thread; its result is read on the UI thread to set the subtitle. Ads
	 * are set up only when the check leaves isLicensed false.
	 */
	void updateLicenseUi(final boolean checkLicenseFirst) {

		// Check the License on a background thread, then update the UI
		new Thread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				if (checkLicenseFirst) {
					ActivityManualLicensing.checkLicense(instance);
				}

				if (instance != null) {
					instance.runOnUiThread(new Runnable() {
						@SuppressLint("NewApi")
						@Override
						public void run() {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								try {
									// The action bar may be missing; any failure here is ignored
									// so setupAds below still runs.
									getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
									if (ActivityManualLicensing.isLicensed) {
										getActionBar().setSubtitle("Genuine Version");
									} else {
										getActionBar().setSubtitle("Demo Version");
									}
								} catch (Exception e) {
								}
							}
							if (!ActivityManualLicensing.isLicensed) {
								setupAds();
							}
						}
					});
				}
			}
		}).start();
	}

	private void showLongTapDialog(final int position, final Context context) {
		// Init layout
		final Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
		dialog.setContentView(R.layout.long_tap_dialog);

		// Remember 'selectedPosition' for later
		selectedPosition = position;

		TextView editView = (TextView) dialog.getWindow().findViewById(R.id.long_tap_dialog_edit_textview);
		TextView deleteView = (TextView) dialog.getWindow().findViewById(R.id.long_tap_dialog_delete_textview);
		TextView changePositionView = (TextView) dialog.getWindow().findViewById(R.id.long_tap_dialog_change_position_textview);
		TextView cancelView = (TextView) dialog.getWindow().findViewById(R.id.long_tap_dialog_cancel_textview);
		TextView duplicateRouteView = (TextView) dialog.getWindow().findViewById(R.id.long_tap_dialog_duplicate_route_textview);
		TextView exportRouteView = (TextView) dialog.getWindow().findViewById(R.id.long_tap_dialog_export_route_textview);
		TextView sendRouteView = (TextView) dialog.getWindow().findViewById(R.id.long_tap_dialog_send_route_textview);
		TextView uploadRouteView = (TextView) dialog.getWindow().findViewById(R.id.long_tap_dialog_upload_route_textview);

		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
			}
		});

		editView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showEditRouteDialog(position);
				dialog.dismiss();
			}
		});

		deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				confirmRouteRemoval(position, context);
				dialog.dismiss();
			}
		});

		changePositionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showChangePositionDialog(position);
				dialog.dismiss();
			}
		});

		duplicateRouteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				duplicateSelectedRoute();
				dialog.dismiss();
			}
		});

		exportRouteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showExportDialog();
				dialog.dismiss();
			}
		});

		sendRouteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				shareSelectedRoute();
				dialog.dismiss();
			}
		});

		// The upload entry only closes the menu.
		uploadRouteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Serializes the four lists on a worker thread and commits them in one edit. It then clears
	 * whichever of the edit, removal and move flags is set, re-enables Add and confirms with a
	 * toast. Callers change the lists first and call this afterwards.
	 */
	void saveRoutes() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				String fileNamesString = "";
				StringBuilder fileNamesBulider = new StringBuilder(fileNamesString);

				String namesString = "";
				StringBuilder namesBuilder = new StringBuilder(namesString);
				String details1String = "";
				StringBuilder details1Builder = new StringBuilder(details1String);
				String details2String = "";
				StringBuilder details2Builder = new StringBuilder(details2String);
				// Every value is followed by "<>", including the last: names A and B give
				// "A<>B<>". An empty list stores "", which loadRoutes reads as "no routes".
				for (int k = 0; k < routeNames.size(); k++) {
					fileNamesBulider.append(routeIds.get(k)).append("<>");
					namesBuilder.append(routeNames.get(k)).append("<>");
					details1Builder.append(routeDetails1.get(k)).append("<>");
					details2Builder.append(routeDetails2.get(k)).append("<>");

				}
				fileNamesString = fileNamesBulider.toString();
				namesString = namesBuilder.toString();
				details1String = details1Builder.toString();
				details2String = details2Builder.toString();
				SharedPreferences.Editor editor = getSharedPreferences(routePrefsName, Context.MODE_PRIVATE).edit();
				editor.putString(routeFileNamesKey, fileNamesString);
				editor.putString(routeNamesKey, namesString);
				editor.putString(routeDetails1Key, details1String);
				editor.putString(routeDetails2Key, details2String);
				// commit writes synchronously, which is acceptable here because this runs off the
				// UI thread.
				editor.commit();
				if (editInProgress) {
					editInProgress = false;
					enableAddRouteButton();
					showToast("Successfully edited a route entry..");
				}
				if (removeInProgress) {
					removeInProgress = false;
					enableAddRouteButton();
					showToast("Successfully removed a route entry..");
				}
				if (moveInProgress) {
					moveInProgress = false;
					enableAddRouteButton();
					showToast("Successfully changed an item position..");
				}

			}
		}).start();
	}

	/**
	 * Creates the static lists on first use, then reads the four strings on a worker thread and
	 * refills the lists. It returns the started thread so an importer can join it before
	 * appending, and UI updates are posted back only while routesLoadPending is set.
	 */
	Thread loadRoutes() {

		if (routeNames == null) {
			routeIds = new ArrayList<String>();
			routeNames = new ArrayList<String>();
			routeDetails1 = new ArrayList<String>();
			routeDetails2 = new ArrayList<String>();
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				String savedRouteIds = getSharedPreferences(routePrefsName, Context.MODE_PRIVATE).getString(routeFileNamesKey, "");
				String savedRouteNames = getSharedPreferences(routePrefsName, Context.MODE_PRIVATE).getString(routeNamesKey, "");
				String savedDetails1 = getSharedPreferences(routePrefsName, Context.MODE_PRIVATE).getString(routeDetails1Key, "");
				String savedDetails2 = getSharedPreferences(routePrefsName, Context.MODE_PRIVATE).getString(routeDetails2Key, "");
				// No saved names means no routes: only the spinners are built, with their "No
				// routes exist!" row, and page 2 is scheduled to leave its wait layout.
				if (savedRouteNames.length() == 0) {
					if (instance != null) {
						instance.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								initRouteSpinners();
								if (subLayout2Shown) {
									scheduleShowSelectionLayout();
								}
							}
						});
					}
					return;// No routes saved yet
				}
				// Ids and names never hold empty values, so a plain split, which drops the
				// trailing empty piece, suffices. Details may be empty, so they split with -1:
				// "x<><>" gives ["x","",""], and the loop reads only as many entries as there are
				// names.
				String[] routeIdArray = savedRouteIds.split("<>");
				String[] routeNameArray = savedRouteNames.split("<>");
				String[] details1Array = savedDetails1.split("<>", -1);
				String[] details2Array = savedDetails2.split("<>", -1);
				Log.e("MainActivity: ", "tmpRootNamesAsStringArray.length == " + routeNameArray.length);

				routeIds.clear();
				routeNames.clear();
				routeDetails1.clear();
				routeDetails2.clear();

				for (int k = 0; k < routeNameArray.length; k++) {
					routeIds.add(routeIdArray[k]);
					routeNames.add(routeNameArray[k]);
					routeDetails1.add(details1Array[k]);
					routeDetails2.add(details2Array[k]);
				}

				// Without a pending flag the lists are refreshed in memory but no view is touched.
				if (routesLoadPending) {
					if (instance != null) {
						instance.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								refreshRoutesList();// 02-Edit routes
								initRouteSpinners();// spinners
								routesLoadPending = false;
								if (subLayout2Shown) {
									scheduleShowSelectionLayout();
								}
							}
						});
					}
				}
			}
		});
		thread.start();
		return thread;
	}

	/**
	 * After one second, switches page 2 from its wait layout to the selection layout if the page
	 * is still showing and the switch has not happened already.
	 */
	void scheduleShowSelectionLayout() {
		TimeUtils.scheduleCallback(1000, new TimeUtils.Callback() {

			@Override
			public void onFinished() {
				if (instance != null) {
					instance.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (subLayout2Shown) {
								if (!selectionLayoutShown) {
									showSelectionLayout();
								}

							}
						}
					});
				}
			}
		});
	}

	void refreshRoutesList() {

		// The list view is looked up and its listeners attached only once, so repeated refreshes
		// do not stack listeners.
		if (routesListView == null) {
			routesListView = (ListView) findViewById(R.id.edit_roots_listview);
			setRouteLongClickListener();// Adding one more listener for LongTapListener
			setRouteClickListener();// Adding an item click listener for viewing full screen
		}

		Log.e("MainActvity: ", "mRootNamesList.size() == " + routeNames.size());
		List<HashMap<String, String>> routesList = new ArrayList<HashMap<String, String>>();
		for (int k = 0; k < routeNames.size(); k++) {
			HashMap<String, String> routeItemHashMap = new HashMap<String, String>();
			routeItemHashMap.put("root_name", routeNames.get(k));
			routeItemHashMap.put("root_details_1", routeDetails1.get(k));
			routeItemHashMap.put("root_details_2", routeDetails2.get(k));
			routesList.add(routeItemHashMap);
		}
		final String keyName = "root_name";
		final String keyDetails1 = "root_details_1";
		final String keyDetails2 = "root_details_2";
		final String[] keys = new String[] { keyName, keyDetails1, keyDetails2 };
		SimpleAdapter routesAdapter = new SimpleAdapter(getBaseContext(), routesList, R.layout.edit_roots_listview_row, keys, new int[] {
				R.id.root_name_row_textview, R.id.root_details_1_row_textview, R.id.root_details_2_row_textview });
		// A new adapter is built from the current lists on every call; no adapter is kept between
		// refreshes.
		routesListView.setAdapter(routesAdapter);
	}

	private void initRouteSpinners() {
		// Runs once per load: routeSpinnersPending is set by the layout initializers and cleared
		// here.
		if (!routeSpinnersPending) {
			return;
		}
		routeSpinnersPending = false;
		if (mainUpSpinner != null) {
			routeSpinnersPending = false;
		} else {
			// The ten spinners and their listeners are set up only the first time; later calls
			// only rebuild the adapters and restore the selections.
			mainUpSpinner = (Spinner) findViewById(R.id.select_routes_main_up_route_spinner);
			mainDownSpinner = (Spinner) findViewById(R.id.select_routes_main_down_route_spinner);
			extraUpSpinner1 = (Spinner) findViewById(R.id.select_routes_extra_up_route_1_spinner);
			extraUpSpinner2 = (Spinner) findViewById(R.id.select_routes_extra_up_route_2_spinner);
			extraUpSpinner3 = (Spinner) findViewById(R.id.select_routes_extra_up_route_3_spinner);
			extraUpSpinner4 = (Spinner) findViewById(R.id.select_routes_extra_up_route_4_spinner);
			extraDownSpinner1 = (Spinner) findViewById(R.id.select_routes_extra_down_route_1_spinner);
			extraDownSpinner2 = (Spinner) findViewById(R.id.select_routes_extra_down_route_2_spinner);
			extraDownSpinner3 = (Spinner) findViewById(R.id.select_routes_extra_down_route_3_spinner);
			extraDownSpinner4 = (Spinner) findViewById(R.id.select_routes_extra_down_route_4_spinner);
			// Position 0 of every spinner is the "None" entry
			mainUpSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
					Log.e("MainActivity: ", "mMainUpRouteSpinner.onItemSelected()");
					// Row 0 is the "None" row, so spinner row p stands for routeIds[p-1]; for
					// example row 3 selects the third route's id. Every selection, including the
					// one made while restoring, is saved at once.
					mainUpRoute = position == 0 ? "No Route Selected" : routeIds.get(position - 1);
					saveSelectedRoutes();
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
				}
			});
			mainDownSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
					Log.e("MainActivity: ", "mMainDownRouteSpinner.onItemSelected()");
					mainDownRoute = position == 0 ? "No Route Selected" : routeIds.get(position - 1);
					saveSelectedRoutes();
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
				}
			});
			extraUpSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
					Log.e("MainActivity: ", "mExtraUpRoute_1_Spinner.onItemSelected()");
					extraUpRoute1 = position == 0 ? "No Route Selected" : routeIds.get(position - 1);
					saveSelectedRoutes();
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
				}
			});
			extraUpSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
					Log.e("MainActivity: ", "mExtraUpRoute_2_Spinner.onItemSelected()");
					extraUpRoute2 = position == 0 ? "No Route Selected" : routeIds.get(position - 1);
					saveSelectedRoutes();
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
				}
			});
			extraUpSpinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
					Log.e("MainActivity: ", "mExtraUpRoute_3_Spinner.onItemSelected()");
					extraUpRoute3 = position == 0 ? "No Route Selected" : routeIds.get(position - 1);
					saveSelectedRoutes();
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
				}
			});
			extraUpSpinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
					Log.e("MainActivity: ", "mExtraUpRoute_4_Spinner.onItemSelected()");
					extraUpRoute4 = position == 0 ? "No Route Selected" : routeIds.get(position - 1);
					saveSelectedRoutes();
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
				}
			});
			extraDownSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
					Log.e("MainActivity: ", "mExtraDownRoute_1_Spinner.onItemSelected()");
					extraDownRoute1 = position == 0 ? "No Route Selected" : routeIds.get(position - 1);
					saveSelectedRoutes();
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
				}
			});
			extraDownSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
					Log.e("MainActivity: ", "mExtraDownRoute_2_Spinner.onItemSelected()");
					extraDownRoute2 = position == 0 ? "No Route Selected" : routeIds.get(position - 1);
					saveSelectedRoutes();
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
				}
			});
			extraDownSpinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
					Log.e("MainActivity: ", "mExtraDownRoute_3_Spinner.onItemSelected()");
					extraDownRoute3 = position == 0 ? "No Route Selected" : routeIds.get(position - 1);
					saveSelectedRoutes();
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
				}
			});
			extraDownSpinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
					Log.e("MainActivity: ", "mExtraDownRoute_4_Spinner.onItemSelected()");
					extraDownRoute4 = position == 0 ? "No Route Selected" : routeIds.get(position - 1);
					saveSelectedRoutes();
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
				}
			});
		}
		initAndSetSpinnerAdapters();
		loadSelectedRoutes();
	}

	/**
	 * Builds one adapter for all ten spinners: a first row reading "None", or a hint when there
	 * are no routes, then one row per route in list order. This keeps spinner row k+1 equal to
	 * route k.
	 */
	void initAndSetSpinnerAdapters() {
		Log.e("MainActivity: ", "initAndSetSpinnerAdapters()");
		List<HashMap<String, String>> routesList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> noneItemHashMap = new HashMap<String, String>();
		noneItemHashMap.put("route_icon", String.valueOf(R.drawable.ic_not_selected));
		if (routeNames.size() == 0) {
			noneItemHashMap.put("root_name", "No routes exist!");
			noneItemHashMap.put("root_details_1", "To create,");
			noneItemHashMap.put("root_details_2", "Tap 'Edit Routes' --> 'Create New Route' ... from the left menu");
		} else {
			noneItemHashMap.put("root_name", "None");
			noneItemHashMap.put("root_details_1", "");
			noneItemHashMap.put("root_details_2", "");
		}
		routesList.add(noneItemHashMap);
		for (int k = 0; k < routeNames.size(); k++) {
			HashMap<String, String> routeItemHashMap = new HashMap<String, String>();
			routeItemHashMap.put("route_icon", String.valueOf(R.drawable.ic_routes));
			routeItemHashMap.put("root_name", routeNames.get(k));
			routeItemHashMap.put("root_details_1", routeDetails1.get(k));
			routeItemHashMap.put("root_details_2", routeDetails2.get(k));
			routesList.add(routeItemHashMap);
		}
		final String[] keys = new String[] { "route_icon", "root_name", "root_details_1", "root_details_2" };
		SimpleAdapter routesAdapter = new SimpleAdapter(getBaseContext(), routesList, R.layout.select_routes_listview_row, keys, new int[] {
				R.id.rootview_row_layout_imageview, R.id.root_name_row_textview, R.id.root_details_1_row_textview,
				R.id.root_details_2_row_textview });
		mainUpSpinner.setAdapter(routesAdapter);
		mainDownSpinner.setAdapter(routesAdapter);
		extraUpSpinner1.setAdapter(routesAdapter);
		extraUpSpinner2.setAdapter(routesAdapter);
		extraUpSpinner3.setAdapter(routesAdapter);
		extraUpSpinner4.setAdapter(routesAdapter);
		extraDownSpinner1.setAdapter(routesAdapter);
		extraDownSpinner2.setAdapter(routesAdapter);
		extraDownSpinner3.setAdapter(routesAdapter);
		extraDownSpinner4.setAdapter(routesAdapter);
	}

	/**
	 * The stored string must split into exactly ten values; any other count keeps the current
	 * in-memory choices. Each id is mapped to its row plus one, and an id no longer in routeIds,
	 * such as a removed route or the placeholder, selects row 0.
	 */
	void loadSelectedRoutes() {
		Log.e("MainActivity: ", "loadLastSelectedRoutesFromDiskToSpinners()");
		String[] selectedRoutes = getSharedPreferences("com.gallenex.androidbusselected_routes_sharedpref", Context.MODE_PRIVATE)
				.getString("com.gallenex.androidbusselected_routes_sharedpref_key", "").split("<>", -1);
		if (selectedRoutes.length == 10) {
			mainUpRoute = selectedRoutes[0];
			mainDownRoute = selectedRoutes[1];
			extraUpRoute1 = selectedRoutes[2];
			extraUpRoute2 = selectedRoutes[3];
			extraUpRoute3 = selectedRoutes[4];
			extraUpRoute4 = selectedRoutes[5];
			extraDownRoute1 = selectedRoutes[6];
			extraDownRoute2 = selectedRoutes[7];
			extraDownRoute3 = selectedRoutes[8];
			extraDownRoute4 = selectedRoutes[9];
		}
		mainUpSpinner.setSelection(routeIds.contains(mainUpRoute) ? routeIds.indexOf(mainUpRoute) + 1 : 0);
		mainDownSpinner.setSelection(routeIds.contains(mainDownRoute) ? routeIds.indexOf(mainDownRoute) + 1 : 0);
		extraUpSpinner1.setSelection(routeIds.contains(extraUpRoute1) ? routeIds.indexOf(extraUpRoute1) + 1 : 0);
		extraUpSpinner2.setSelection(routeIds.contains(extraUpRoute2) ? routeIds.indexOf(extraUpRoute2) + 1 : 0);
		extraUpSpinner3.setSelection(routeIds.contains(extraUpRoute3) ? routeIds.indexOf(extraUpRoute3) + 1 : 0);
		extraUpSpinner4.setSelection(routeIds.contains(extraUpRoute4) ? routeIds.indexOf(extraUpRoute4) + 1 : 0);
		extraDownSpinner1.setSelection(routeIds.contains(extraDownRoute1) ? routeIds.indexOf(extraDownRoute1) + 1 : 0);
		extraDownSpinner2.setSelection(routeIds.contains(extraDownRoute2) ? routeIds.indexOf(extraDownRoute2) + 1 : 0);
		extraDownSpinner3.setSelection(routeIds.contains(extraDownRoute3) ? routeIds.indexOf(extraDownRoute3) + 1 : 0);
		extraDownSpinner4.setSelection(routeIds.contains(extraDownRoute4) ? routeIds.indexOf(extraDownRoute4) + 1 : 0);
	}

	/**
	 * Joins the ten choices with "<>" in the order loadSelectedRoutes expects and commits on a
	 * worker thread. Ids never contain "<>", so the split on load gives ten parts again.
	 */
	void saveSelectedRoutes() {
		Log.e("MainActivity: ", "saveCurrentlySelectedRoutesToDiskFile()");
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor editor = getSharedPreferences("com.gallenex.androidbusselected_routes_sharedpref", Context.MODE_PRIVATE).edit();
				String selectedRoutesString = mainUpRoute + "<>" + mainDownRoute + "<>" + extraUpRoute1 + "<>" + extraUpRoute2 + "<>"
						+ extraUpRoute3 + "<>" + extraUpRoute4 + "<>" + extraDownRoute1 + "<>" + extraDownRoute2 + "<>" + extraDownRoute3
						+ "<>" + extraDownRoute4;
				editor.putString("com.gallenex.androidbusselected_routes_sharedpref_key", selectedRoutesString);
				editor.commit();
			}
		}).start();
	}

	// Create a copy instance of the last selected root
	void duplicateSelectedRoute() {
		// Everything the copy needs is captured from selectedPosition before the worker thread
		// starts, so a later long press cannot change what is duplicated.
		showPleaseWaitDialog();
		duplicateSourceId = routeIds.get(selectedPosition);
		// The copy gets a fresh id from the current milliseconds and the name with "/" replaced,
		// because the id is also the name of its preferences file.
		duplicateId = String.valueOf(System.currentTimeMillis()) + routeNames.get(selectedPosition).replace("/", "_");
		duplicateSourceIndex = selectedPosition;
		duplicateName = "Copy of " + routeNames.get(selectedPosition);
		duplicateDetail1 = routeDetails1.get(selectedPosition);
		duplicateDetail2 = routeDetails2.get(selectedPosition);
		copyRoutePrefs();
	}

	void copyRoutePrefs() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Copies every per-route key from the source file into the new file, with empty
				// strings for keys the source lacks, and commits before the lists are changed.
				SharedPreferences prefs = getSharedPreferences(duplicateSourceId, Context.MODE_PRIVATE);

				String pointFileNamesString = prefs.getString(entryFileNamesKey, "");
				String namesString = prefs.getString(entryNamesKey, "");
				String details1String = prefs.getString(entryDetails1Key, "");
				String details2String = prefs.getString(entryDetails2Key, "");
				String typesString = prefs.getString(entryPointTypeKey, "");
				String latitudesString = prefs.getString(entryLatitudesKey, "");
				String longitudesString = prefs.getString(entryLongitudesKey, "");
				String tolerancesString = prefs.getString(entryTolerancesKey, "");
				String audioFileNamesString = prefs.getString(entryAudioFilesKey, "");
				String pointsStatusString = prefs.getString(entryPointStatusKey, "");
				String fromTime = prefs.getString(entryFromTimeKey, "");
				String toTime = prefs.getString(entryToTimeKey, "");
				
				String fromSpeed = prefs.getString(entryFromSpeedKey, "");
	            String toSpeed = prefs.getString(entryToSpeedKey, "");
	            String delay = prefs.getString(entryDelayKey, "");
	            String priority = prefs.getString(entryPriorityKey, "");
	            String fromAccuracy = prefs.getString(entryFromAccuracyKey, "");
	            String toAccuracy = prefs.getString(entryToAccuracyKey, "");
	            String fromDate = prefs.getString(entryFromDateKey, "");
	            String toDate = prefs.getString(entryToDateKey, "");
	            String onEveryDates = prefs.getString(entryOnEveryDatesKey, "");
	            String onEveryMonths = prefs.getString(entryOnEveryMonthsKey, "");
	            String onEveryDays = prefs.getString(entryOnEveryDaysKey, "");
	            String repeatNtimes = prefs.getString(entryRepeatNTimesKey, "");
	            String repeatForever = prefs.getString(entryRepeatForeverKey, "");
	            String fromOcd = prefs.getString(entryFromOcdKey, "");
	            String toOcd = prefs.getString(entryToOcdKey, "");
	            String onEveryOcd = prefs.getString(entryOnEveryOcdKey, "");
	            String excludeAdcse = prefs.getString(entryExcludeAdcseKey, "");
	            
				SharedPreferences.Editor editor = getSharedPreferences(duplicateId, Context.MODE_PRIVATE).edit();
				editor.putString(entryFileNamesKey, pointFileNamesString);
				editor.putString(entryNamesKey, namesString);
				editor.putString(entryDetails1Key, details1String);
				editor.putString(entryDetails2Key, details2String);
				editor.putString(entryPointTypeKey, typesString);
				editor.putString(entryLatitudesKey, latitudesString);
				editor.putString(entryLongitudesKey, longitudesString);
				editor.putString(entryTolerancesKey, tolerancesString);
				editor.putString(entryAudioFilesKey, audioFileNamesString);
				editor.putString(entryPointStatusKey, pointsStatusString);
				editor.putString(entryFromTimeKey, fromTime);
				editor.putString(entryToTimeKey, toTime);
				
				editor.putString(entryFromSpeedKey, fromSpeed);
                editor.putString(entryToSpeedKey, toSpeed);
                editor.putString(entryDelayKey, delay);
                editor.putString(entryPriorityKey, priority);
                editor.putString(entryFromAccuracyKey, fromAccuracy);
                editor.putString(entryToAccuracyKey, toAccuracy);
                editor.putString(entryFromDateKey, fromDate);
                editor.putString(entryToDateKey, toDate);
                editor.putString(entryOnEveryDatesKey, onEveryDates);
                editor.putString(entryOnEveryMonthsKey, onEveryMonths);
                editor.putString(entryOnEveryDaysKey, onEveryDays);
                editor.putString(entryRepeatNTimesKey, repeatNtimes);
                editor.putString(entryRepeatForeverKey, repeatForever);
                editor.putString(entryFromOcdKey, fromOcd);
                editor.putString(entryToOcdKey, toOcd);
                editor.putString(entryOnEveryOcdKey, onEveryOcd);
                editor.putString(entryExcludeAdcseKey, excludeAdcse);
                
				editor.commit();

				// The copy is inserted directly after its source; saving and redrawing happen on
				// the UI thread afterwards.
				routeIds.add(duplicateSourceIndex + 1, duplicateId);
				routeNames.add(duplicateSourceIndex + 1, duplicateName);
				routeDetails1.add(duplicateSourceIndex + 1, duplicateDetail1);
				routeDetails2.add(duplicateSourceIndex + 1, duplicateDetail2);

				if (instance != null) {
					instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							saveRoutes();
							refreshRoutesList();
							hidePleaseWaitDialog();
							showToast("Successfully duplicated...");
						}
					});

				}

			}
		}).start();
	}

	/**
	 * Row order matters: row 0 lists the export folder and row 1 opens the file chooser.
	 */
	String[] importOptions = new String[] { "From Documents/AndroidBus", "Using File Manager" };

	void showImportMenu() {

		// Request storage permission first
		if (!hasStoragePermission()) {
			// Without storage access the permission dialog is shown and this menu is reopened by
			// the pending action after the grant.
			requestStoragePermission(() -> showImportMenu());
			return;
		}

		new AlertDialog.Builder(this).setTitle("Import a Route").setPositiveButton("Cancel", null).setItems(importOptions, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				if (which == 0) {
					importFromDocuments();
				} else if (which == 1) {
					openFileChooser();
				}
			}
		}).show();

	}

	private void openFileChooser() {
		Intent intent = new Intent(this, FileChooserActivity.class);
		// The chooser is limited to names matching ".*aer"; its result arrives in
		// onActivityResult.
		intent.putExtra("input_regex_filter", ".*aer");
		startActivityForResult(intent, REQUEST_OPEN_DOCUMENT_CODE);
	}

	public void importFromDocuments() {
		// The same folder that exports write to, under Documents on KitKat and later. It is
		// created if missing, and import stops with a toast if that fails.
		routeExportDir = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/" + exportDirPath) : new File(Environment
				.getExternalStorageDirectory().getAbsolutePath() + "/" + exportDirPath);
		if (!routeExportDir.exists()) {
			routeExportDir.mkdirs();
			if (!routeExportDir.exists()) {
				final String errorMessage = "Cannot access the SD card!\n\n" + "There must be an accessible SD card " + "to proceed with this task!\n\n"
						+ "Please try again..";
				showToast(errorMessage);
				return;
			}
		}

		Log.e("MainActivity: ", "importFile: " + routeExportDir.getAbsolutePath());
		// list() gives null when the folder cannot be read and an empty array when it holds no
		// files; both end with a toast.
		final String[] files = routeExportDir.list();

		if (files == null) {
			String emptyMessage = "You have no exported files...\n\nThe folder is empty..!\n\n" + "files = " + files;
			showToast(emptyMessage);
			return;
		}

		if (files.length != 0) {// Empty directory check
			new AlertDialog.Builder(this).setTitle("Import a Route").setPositiveButton("Cancel", null).setItems(files, new DialogInterface.OnClickListener() {

				@SuppressLint("DefaultLocale")
				public void onClick(final DialogInterface dialog, final int which) {

					showPleaseWaitDialog();
					RouteViewActivity.importInProgress = true;
					// Holds the bare file name here, used only in the result toasts; the file
					// itself is opened from the folder path.
					importFilePath = files[which];
					File file = new File(routeExportDir.getAbsolutePath(), importFilePath);
					FileInputStream input = null;
					String inString = null;
					try {
						input = new FileInputStream(file);
						int bytesRead = 0;
						// The buffer holds the whole file so one read gets it all.
						byte[] buffer = new byte[(int) file.length()];// one read: a character cut between two reads is spoiled
						while ((bytesRead = input.read(buffer)) > 0) {
							inString += new String(buffer, 0, bytesRead);
						}
						input.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// isRouteFile checks the layout before any index below is used, so a wrong or
					// unreadable file goes to the error branch instead of throwing.
					if (inString != null && isRouteFile(inString)) {
						String[] inStringArray = inString.split("<<<>>>", -1);
						String headerString = inStringArray[0];
						String detailsString = inStringArray[1];

						// Splitting headerStrig
						String fieldSeparator = "<<>>";
						String[] headerArray = headerString.split(fieldSeparator, -1);// header
																			// =
																			// RouteID,
																			// Name,
																			// DetailsString1,
																			// DetailsString2
						String[] detailsArray = detailsString.split(fieldSeparator, -1);
						// A fresh id is made from the current time and the imported name, ignoring
						// the id stored in the file, so importing the same file twice gives two
						// separate routes.
						String routeId = String.valueOf(System.currentTimeMillis()) + headerArray[1].replace("/", "_");
						if (routeNames == null) {
							try {
								loadRoutes().join();// the saved routes first: saveRoutes() below writes the whole list
							} catch (InterruptedException e) {
							}
						}
						routeIds.add(routeId);
						routeNames.add(headerArray[1]);
						routeDetails1.add(headerArray[2]);
						routeDetails2.add(headerArray[3]);
						// Adjust changes to the ListView
						saveRoutes();
						refreshRoutesList();
						routesListView.setSelection(routeNames.size() - 1);

						// The number of "<<>>" fields picks the file layout: 29 fields fill every
						// value, 28 lack only the last one, and 16 stop at priority. The missing
						// values are then filled with one empty entry per point.
						if (detailsArray.length == 29) {
							entryFileNames = detailsArray[0];
							entryNames = detailsArray[1];
							entryDetails1 = detailsArray[2];
							entryDetails2 = detailsArray[3];
							entryPointType = detailsArray[4];
							entryLatitudes = detailsArray[5];
							entryLongitudes = detailsArray[6];
							entryTolerances = detailsArray[7];
							entryAudioFiles = detailsArray[8];
							entryPointStatus = detailsArray[9];
							entryFromTime = detailsArray[10];
							entryToTime = detailsArray[11];
							entryFromSpeed = detailsArray[12];
							entryToSpeed = detailsArray[13];
							entryDelay = detailsArray[14];
							entryPriority = detailsArray[15];
							entryFromAccuracy = detailsArray[16];
							entryToAccuracy = detailsArray[17];
							entryFromDate = detailsArray[18];
							entryToDate = detailsArray[19];
							entryOnEveryDates = detailsArray[20];
							entryOnEveryMonths = detailsArray[21];
							entryOnEveryDays = detailsArray[22];
							entryRepeatNTimes = detailsArray[23];
							entryRepeatForever = detailsArray[24];
							entryFromOcd = detailsArray[25];
							entryToOcd = detailsArray[26];
							entryOnEveryOcd = detailsArray[27];
							entryExcludeAdcse = detailsArray[28];
						} else if (detailsArray.length == 28) {
							entryFileNames = detailsArray[0];
							entryNames = detailsArray[1];
							entryDetails1 = detailsArray[2];
							entryDetails2 = detailsArray[3];
							entryPointType = detailsArray[4];
							entryLatitudes = detailsArray[5];
							entryLongitudes = detailsArray[6];
							entryTolerances = detailsArray[7];
							entryAudioFiles = detailsArray[8];
							entryPointStatus = detailsArray[9];
							entryFromTime = detailsArray[10];
							entryToTime = detailsArray[11];
							entryFromSpeed = detailsArray[12];
							entryToSpeed = detailsArray[13];
							entryDelay = detailsArray[14];
							entryPriority = detailsArray[15];
							entryFromAccuracy = detailsArray[16];
							entryToAccuracy = detailsArray[17];
							entryFromDate = detailsArray[18];
							entryToDate = detailsArray[19];
							entryOnEveryDates = detailsArray[20];
							entryOnEveryMonths = detailsArray[21];
							entryOnEveryDays = detailsArray[22];
							entryRepeatNTimes = detailsArray[23];
							entryRepeatForever = detailsArray[24];
							entryFromOcd = detailsArray[25];
							entryToOcd = detailsArray[26];
							entryOnEveryOcd = detailsArray[27];

							// One empty value per point, counted from the priority field
							String[] priorityValues = detailsArray[15].split("<>", -1);
							String emptyValues = "";
							for (int k = 0; k < priorityValues.length; k++) {
								emptyValues += "<>";
							}

							entryExcludeAdcse = emptyValues;
						} else if (detailsArray.length == 16) {
							entryFileNames = detailsArray[0];
							entryNames = detailsArray[1];
							entryDetails1 = detailsArray[2];
							entryDetails2 = detailsArray[3];
							entryPointType = detailsArray[4];
							entryLatitudes = detailsArray[5];
							entryLongitudes = detailsArray[6];
							entryTolerances = detailsArray[7];
							entryAudioFiles = detailsArray[8];
							entryPointStatus = detailsArray[9];
							entryFromTime = detailsArray[10];
							entryToTime = detailsArray[11];
							entryFromSpeed = detailsArray[12];
							entryToSpeed = detailsArray[13];
							entryDelay = detailsArray[14];
							entryPriority = detailsArray[15];

							// One empty value per point, counted from the priority field
							String[] priorityValues = detailsArray[15].split("<>", -1);
							String emptyValues = "";
							for (int k = 0; k < priorityValues.length; k++) {
								emptyValues += "<>";
							}

							entryFromAccuracy = emptyValues;
							entryToAccuracy = emptyValues;
							entryFromDate = emptyValues;
							entryToDate = emptyValues;
							entryOnEveryDates = emptyValues;
							entryOnEveryMonths = emptyValues;
							entryOnEveryDays = emptyValues;
							entryRepeatNTimes = emptyValues;
							entryRepeatForever = emptyValues;
							entryFromOcd = emptyValues;
							entryToOcd = emptyValues;
							entryOnEveryOcd = emptyValues;
							entryExcludeAdcse = emptyValues;
						}

						// Store the imported values in the route's own prefs file
						new Thread(new Runnable() {

							@Override
							public void run() {
								// Writes every value under the new route's id and then clears the
								// wait dialog and the import flag. Page 2 is reloaded only if it
								// is showing.
								SharedPreferences prefs = getSharedPreferences(routeId, Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString(entryFileNamesKey, entryFileNames);
								editor.putString(entryNamesKey, entryNames);
								editor.putString(entryDetails1Key, entryDetails1);
								editor.putString(entryDetails2Key, entryDetails2);
								editor.putString(entryPointTypeKey, entryPointType);
								editor.putString(entryLatitudesKey, entryLatitudes);
								editor.putString(entryLongitudesKey, entryLongitudes);
								editor.putString(entryTolerancesKey, entryTolerances);
								editor.putString(entryAudioFilesKey, entryAudioFiles);
								editor.putString(entryPointStatusKey, entryPointStatus);
								editor.putString(entryFromTimeKey, entryFromTime);
								editor.putString(entryToTimeKey, entryToTime);
								editor.putString(entryFromSpeedKey, entryFromSpeed);
								editor.putString(entryToSpeedKey, entryToSpeed);
								editor.putString(entryDelayKey, entryDelay);
								editor.putString(entryPriorityKey, entryPriority);
								editor.putString(entryFromAccuracyKey, entryFromAccuracy);
								editor.putString(entryToAccuracyKey, entryToAccuracy);
								editor.putString(entryFromDateKey, entryFromDate);
								editor.putString(entryToDateKey, entryToDate);
								editor.putString(entryOnEveryDatesKey, entryOnEveryDates);
								editor.putString(entryOnEveryMonthsKey, entryOnEveryMonths);
								editor.putString(entryOnEveryDaysKey, entryOnEveryDays);
								editor.putString(entryRepeatNTimesKey, entryRepeatNTimes);
								editor.putString(entryRepeatForeverKey, entryRepeatForever);
								editor.putString(entryFromOcdKey, entryFromOcd);
								editor.putString(entryToOcdKey, entryToOcd);
								editor.putString(entryOnEveryOcdKey, entryOnEveryOcd);
								editor.putString(entryExcludeAdcseKey, entryExcludeAdcse);
								editor.commit();

								hidePleaseWaitDialog();
								RouteViewActivity.importInProgress = false;
								if (subLayout2Shown) {
									loadEditRoutesLayout();
								}
								showToast(importFilePath + " imported successfully...");
							}
						}).start();

					} else {
						showToast("Error occurred while attempting to open the file '" + importFilePath + "'");
						hidePleaseWaitDialog();
						RouteViewActivity.importInProgress = false;
					}

				}

			}).show();
		} else {
			String emptyMessage = "You have no exported files...\n\nThe folder is empty..!\n\n" + "files.length = " + files.length;
			showToast(emptyMessage);
		}

	}

	// A route file: a header of id, name and two details, then "<<<>>>" and the points' values
	static boolean isRouteFile(String inString) {
		// A route file needs "<<<>>>" to split it into a header and point data, and a header of at
		// least four "<<>>" fields (id, name, two details); for example
		// "id<<>>n<<>>a<<>>b<<<>>>..." passes.
		String[] inStringArray = inString.split("<<<>>>", -1);
		return inStringArray.length > 1 && inStringArray[0].split("<<>>", -1).length > 3;
	}

	// Menu > Import Route
	public void importFromFileSystem() {

		// Imports from importFilePath, which the attachment handler or file chooser set just
		// before calling. Parsing and storage match the folder import above, except that the
		// import flag on RouteViewActivity is left alone here.
		showPleaseWaitDialog();

		File file = new File(importFilePath);
		FileInputStream input = null;
		String inString = null;
		try {
			input = new FileInputStream(file);
			int bytesRead = 0;
			byte[] buffer = new byte[(int) file.length()];// one read: a character cut between two reads is spoiled
			while ((bytesRead = input.read(buffer)) > 0) {
				inString += new String(buffer, 0, bytesRead);
			}
			input.close();
		} catch (FileNotFoundException e) {
			Log.e("importFromFileSystem", "FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("importFromFileSystem", "IOException");
			e.printStackTrace();
		}

		if (inString != null && isRouteFile(inString)) {
			String[] inStringArray = inString.split("<<<>>>", -1);
			String headerString = inStringArray[0];
			String detailsString = inStringArray[1];

			// Splitting headerStrig
			String fieldSeparator = "<<>>";
			String[] headerArray = headerString.split(fieldSeparator, -1);// header = RouteID,
																// Name,
																// DetailsString1,
																// DetailsString2
			String[] detailsArray = detailsString.split(fieldSeparator, -1);
			String routeId = String.valueOf(System.currentTimeMillis()) + headerArray[1].replace("/", "_");
			if (routeNames == null) {
				try {
					loadRoutes().join();// the saved routes first: saveRoutes() below writes the whole list
				} catch (InterruptedException e) {
				}
			}
			routeIds.add(routeId);
			routeNames.add(headerArray[1]);
			routeDetails1.add(headerArray[2]);
			routeDetails2.add(headerArray[3]);
			// Adjust changes to the ListView
			saveRoutes();
			refreshRoutesList();
			routesListView.setSelection(routeNames.size() - 1);

			if (detailsArray.length == 29) {
				entryFileNames = detailsArray[0];
				entryNames = detailsArray[1];
				entryDetails1 = detailsArray[2];
				entryDetails2 = detailsArray[3];
				entryPointType = detailsArray[4];
				entryLatitudes = detailsArray[5];
				entryLongitudes = detailsArray[6];
				entryTolerances = detailsArray[7];
				entryAudioFiles = detailsArray[8];
				entryPointStatus = detailsArray[9];
				entryFromTime = detailsArray[10];
				entryToTime = detailsArray[11];
				entryFromSpeed = detailsArray[12];
				entryToSpeed = detailsArray[13];
				entryDelay = detailsArray[14];
				entryPriority = detailsArray[15];
				entryFromAccuracy = detailsArray[16];
				entryToAccuracy = detailsArray[17];
				entryFromDate = detailsArray[18];
				entryToDate = detailsArray[19];
				entryOnEveryDates = detailsArray[20];
				entryOnEveryMonths = detailsArray[21];
				entryOnEveryDays = detailsArray[22];
				entryRepeatNTimes = detailsArray[23];
				entryRepeatForever = detailsArray[24];
				entryFromOcd = detailsArray[25];
				entryToOcd = detailsArray[26];
				entryOnEveryOcd = detailsArray[27];
				entryExcludeAdcse = detailsArray[28];
			} else if (detailsArray.length == 28) {
				entryFileNames = detailsArray[0];
				entryNames = detailsArray[1];
				entryDetails1 = detailsArray[2];
				entryDetails2 = detailsArray[3];
				entryPointType = detailsArray[4];
				entryLatitudes = detailsArray[5];
				entryLongitudes = detailsArray[6];
				entryTolerances = detailsArray[7];
				entryAudioFiles = detailsArray[8];
				entryPointStatus = detailsArray[9];
				entryFromTime = detailsArray[10];
				entryToTime = detailsArray[11];
				entryFromSpeed = detailsArray[12];
				entryToSpeed = detailsArray[13];
				entryDelay = detailsArray[14];
				entryPriority = detailsArray[15];
				entryFromAccuracy = detailsArray[16];
				entryToAccuracy = detailsArray[17];
				entryFromDate = detailsArray[18];
				entryToDate = detailsArray[19];
				entryOnEveryDates = detailsArray[20];
				entryOnEveryMonths = detailsArray[21];
				entryOnEveryDays = detailsArray[22];
				entryRepeatNTimes = detailsArray[23];
				entryRepeatForever = detailsArray[24];
				entryFromOcd = detailsArray[25];
				entryToOcd = detailsArray[26];
				entryOnEveryOcd = detailsArray[27];

				// One empty value per point, counted from the priority field
				String[] priorityValues = detailsArray[15].split("<>", -1);
				String emptyValues = "";
				for (int k = 0; k < priorityValues.length; k++) {
					emptyValues += "<>";
				}

				entryExcludeAdcse = emptyValues;
			} else if (detailsArray.length == 16) {
				entryFileNames = detailsArray[0];
				entryNames = detailsArray[1];
				entryDetails1 = detailsArray[2];
				entryDetails2 = detailsArray[3];
				entryPointType = detailsArray[4];
				entryLatitudes = detailsArray[5];
				entryLongitudes = detailsArray[6];
				entryTolerances = detailsArray[7];
				entryAudioFiles = detailsArray[8];
				entryPointStatus = detailsArray[9];
				entryFromTime = detailsArray[10];
				entryToTime = detailsArray[11];
				entryFromSpeed = detailsArray[12];
				entryToSpeed = detailsArray[13];
				entryDelay = detailsArray[14];
				entryPriority = detailsArray[15];

				// One empty value per point, counted from the priority field
				String[] priorityValues = detailsArray[15].split("<>", -1);
				String emptyValues = "";
				for (int k = 0; k < priorityValues.length; k++) {
					emptyValues += "<>";
				}

				entryFromAccuracy = emptyValues;
				entryToAccuracy = emptyValues;
				entryFromDate = emptyValues;
				entryToDate = emptyValues;
				entryOnEveryDates = emptyValues;
				entryOnEveryMonths = emptyValues;
				entryOnEveryDays = emptyValues;
				entryRepeatNTimes = emptyValues;
				entryRepeatForever = emptyValues;
				entryFromOcd = emptyValues;
				entryToOcd = emptyValues;
				entryOnEveryOcd = emptyValues;
				entryExcludeAdcse = emptyValues;
			}

			// Store the imported values in the route's own prefs file
			new Thread(new Runnable() {

				@Override
				public void run() {
					SharedPreferences prefs = getSharedPreferences(routeId, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(entryFileNamesKey, entryFileNames);
					editor.putString(entryNamesKey, entryNames);
					editor.putString(entryDetails1Key, entryDetails1);
					editor.putString(entryDetails2Key, entryDetails2);
					editor.putString(entryPointTypeKey, entryPointType);
					editor.putString(entryLatitudesKey, entryLatitudes);
					editor.putString(entryLongitudesKey, entryLongitudes);
					editor.putString(entryTolerancesKey, entryTolerances);
					editor.putString(entryAudioFilesKey, entryAudioFiles);
					editor.putString(entryPointStatusKey, entryPointStatus);
					editor.putString(entryFromTimeKey, entryFromTime);
					editor.putString(entryToTimeKey, entryToTime);
					editor.putString(entryFromSpeedKey, entryFromSpeed);
					editor.putString(entryToSpeedKey, entryToSpeed);
					editor.putString(entryDelayKey, entryDelay);
					editor.putString(entryPriorityKey, entryPriority);
					editor.putString(entryFromAccuracyKey, entryFromAccuracy);
					editor.putString(entryToAccuracyKey, entryToAccuracy);
					editor.putString(entryFromDateKey, entryFromDate);
					editor.putString(entryToDateKey, entryToDate);
					editor.putString(entryOnEveryDatesKey, entryOnEveryDates);
					editor.putString(entryOnEveryMonthsKey, entryOnEveryMonths);
					editor.putString(entryOnEveryDaysKey, entryOnEveryDays);
					editor.putString(entryRepeatNTimesKey, entryRepeatNTimes);
					editor.putString(entryRepeatForeverKey, entryRepeatForever);
					editor.putString(entryFromOcdKey, entryFromOcd);
					editor.putString(entryToOcdKey, entryToOcd);
					editor.putString(entryOnEveryOcdKey, entryOnEveryOcd);
					editor.putString(entryExcludeAdcseKey, entryExcludeAdcse);
					editor.commit();

					hidePleaseWaitDialog();
					if (subLayout2Shown) {
						loadEditRoutesLayout();
					}
					showToast(importFilePath + " imported successfully...");
				}
			}).start();

		} else {
			hidePleaseWaitDialog();
			showToast("Error occurred while attempting to open the file '" + importFilePath + "'");
		}

	}

	private void showSettingsMenu() {

		// Row 0 opens the engine settings and row 1 the audio settings.
		final String[] engineOptions = new String[] { "Engine Settings", "Audio Settings" };
		final AlertDialog.Builder configMenu = new AlertDialog.Builder(this);

		configMenu.setItems(engineOptions, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				if (which == 0) {
					openEngineSettings();
				} else if (which == 1) {
					openAudioSettings();
				}
			}
		}).setNeutralButton("Cancel", null);
		configMenu.show();
	}

	void openAudioSettings() {
		Intent intent = new Intent(this, ActivityAudioSettings.class);
		startActivity(intent);
	}

	void openEngineSettings() {
		Intent intent = new Intent(this, ActivityEngineSettings.class);
		startActivity(intent);
	}

	void showExportDialog() {
		// The default name is refreshed on every opening, even when the dialog is reused; the show
		// listener copies it into the text box.
		exportDefaultName = routeNames.get(selectedPosition);
		if (exportDialog != null) {
			exportDialog.show();
			return;
		}
		exportDialog = new Dialog(this, R.style.Custom_Dialog);
		exportDialog.setContentView(R.layout.export_route_dialog);
		exportFileNameEdit = (EditText) exportDialog.findViewById(R.id.export_route_dialog_file_name_edittext);
		exportButtonView = (TextView) exportDialog.findViewById(R.id.export_route_dialog_export_button_textview);
		exportCancelView = (TextView) exportDialog.findViewById(R.id.export_route_dialog_cancel_button_textview);
		exportFolderLabel = (TextView) exportDialog.findViewById(R.id.export_route_dialog_folder_location_label_textview);
		exportCancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				exportDialog.dismiss();
			}
		});
		exportFileNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				// Checks each typed name against files already in the export folder. An existing
				// "<name>.aer" disables Export; a new name becomes exportFileName. An empty box
				// leaves Export enabled and the stored name unchanged, and the button then falls
				// back to a timestamp.
				String fileName = s.toString();
				File exportDir;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/"
							+ exportDirPath);
				} else {
					exportDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + exportDirPath);
				}
				if (!exportDir.exists()) {
					exportDir.mkdirs();
					if (!exportDir.exists()) {
						exportButtonView.setEnabled(false);
						return;
					}
				}
				if (!fileName.equals("")) {
					if (new File(exportDir.getAbsolutePath() + "/" + fileName + exportFileExtension).exists()) {
						exportButtonView.setEnabled(false);
						showToast("'" + fileName + "' Already exist..!");
						return;
					}
					exportFileName = fileName;
				}
				exportButtonView.setEnabled(true);
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}
		});
		exportButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (exportFileNameEdit.getText().toString().equals("")) {
					exportFileName = String.valueOf(System.currentTimeMillis());
				}
				exportLastTappedRoute();
				exportDialog.dismiss();
			}
		});
		// Runs on every showing: creates the folder if needed and shows its path. Setting the
		// default name fires the watcher above, so the existence check also runs for it.
		exportDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				String folderPath;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/" + exportDirPath;
				} else {
					folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + exportDirPath;
				}
				exportFolderLabel.setText("Folder: " + folderPath);
				File folder = new File(folderPath);
				if (!folder.exists()) {
					folder.mkdirs();
					if (!folder.exists()) {
						showToast("Cannot access the SD card!\n\nThere must be an accessible SD card to proceed with this task!\n\nPlease try again..");
						exportFolderLabel.setText("Folder: Cannot access the SD card!\n\nThere must be an accessible SD card to proceed with this task!\n\nPlease try again..");
						exportButtonView.setEnabled(false);
					}
				}
				exportFileNameEdit.setText(exportDefaultName);
			}
		});
		exportDialog.show();
	}

	/**
	 * Writes the selected route to "<exportFileName>.aer" in the export folder on a worker thread.
	 * An existing file of that name is overwritten, because the check happens only in the dialog's
	 * watcher.
	 */
	void exportLastTappedRoute() {

		// Request storage permission first
		if (!hasStoragePermission()) {
			requestStoragePermission(() -> exportLastTappedRoute());
			return;
		}

		showPleaseWaitDialog();
		RouteViewActivity.exportInProgress = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				// File format: id<<>>name<<>>details1<<>>details2<<<>>>the 29 prefs
				// values separated by <<>>
				String fileName = routeIds.get(selectedPosition);
				// The header is "id<<>>name<<>>details1<<>>details2<<<>>>", and the 29 per-route
				// values follow, joined by "<<>>". This is the 29-field layout the importers read.
				String routeName = routeNames.get(selectedPosition);
				String routeDetail1 = routeDetails1.get(selectedPosition);
				String routeDetail2 = routeDetails2.get(selectedPosition);

				String fileNameSeparated = fileName + "<<>>";
				String routeNameSeparated = fileNameSeparated + routeName + "<<>>";
				String routeDetails1Separated = routeNameSeparated + routeDetail1 + "<<>>";
				String routeDetails2Separated = routeDetails1Separated + routeDetail2;
				String headerString = routeDetails2Separated + "<<<>>>";

				SharedPreferences prefs = getSharedPreferences(fileName, Context.MODE_PRIVATE);
				String pointFileNamesString = prefs.getString(entryFileNamesKey, "");
				String namesString = prefs.getString(entryNamesKey, "");
				String details1String = prefs.getString(entryDetails1Key, "");
				String details2String = prefs.getString(entryDetails2Key, "");
				String typesString = prefs.getString(entryPointTypeKey, "");
				String latitudesString = prefs.getString(entryLatitudesKey, "");
				String longitudesString = prefs.getString(entryLongitudesKey, "");
				String tolerancessString = prefs.getString(entryTolerancesKey, "");
				String audioFileNamesString = prefs.getString(entryAudioFilesKey, "");
				String pointsStatusString = prefs.getString(entryPointStatusKey, "");
				String fromTime = prefs.getString(entryFromTimeKey, "");
				String toTime = prefs.getString(entryToTimeKey, "");
				String fromSpeed = prefs.getString(entryFromSpeedKey, "");
				String toSpeed = prefs.getString(entryToSpeedKey, "");
				String delay = prefs.getString(entryDelayKey, "");
				String priority = prefs.getString(entryPriorityKey, "");
				String fromAccuracy = prefs.getString(entryFromAccuracyKey, "");
				String toAccuracy = prefs.getString(entryToAccuracyKey, "");
				String fromDate = prefs.getString(entryFromDateKey, "");
				String toDate = prefs.getString(entryToDateKey, "");
				String onEveryDates = prefs.getString(entryOnEveryDatesKey, "");
				String onEveryMonths = prefs.getString(entryOnEveryMonthsKey, "");
				String onEveryDays = prefs.getString(entryOnEveryDaysKey, "");
				String repeatNtimes = prefs.getString(entryRepeatNTimesKey, "");
				String repeatForever = prefs.getString(entryRepeatForeverKey, "");
				String fromOcd = prefs.getString(entryFromOcdKey, "");
				String toOcd = prefs.getString(entryToOcdKey, "");
				String onEveryOcd = prefs.getString(entryOnEveryOcdKey, "");
				String excludeNames = prefs.getString(entryExcludeAdcseKey, "");

				String detailsString = headerString + pointFileNamesString + "<<>>" + namesString + "<<>>" + details1String + "<<>>"
						+ details2String + "<<>>" + typesString + "<<>>" + latitudesString + "<<>>" + longitudesString + "<<>>"
						+ tolerancessString + "<<>>" + audioFileNamesString + "<<>>" + pointsStatusString + "<<>>" + fromTime + "<<>>" + toTime
						+ "<<>>" + fromSpeed + "<<>>" + toSpeed + "<<>>" + delay + "<<>>" + priority + "<<>>" + fromAccuracy + "<<>>"
						+ toAccuracy + "<<>>" + fromDate + "<<>>" + toDate + "<<>>" + onEveryDates + "<<>>" + onEveryMonths + "<<>>"
						+ onEveryDays + "<<>>" + repeatNtimes + "<<>>" + repeatForever + "<<>>" + fromOcd + "<<>>" + toOcd + "<<>>"
						+ onEveryOcd + "<<>>" + excludeNames;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					routeExportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/"
							+ exportDirPath);
				} else {
					routeExportDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + exportDirPath);
				}
				if (!routeExportDir.exists()) {
					routeExportDir.mkdirs();
					if (!routeExportDir.exists()) {
						showToast("Cannot access the SD card!\n\nThere must be an accessible SD card to proceed with this task!\n\nPlease try again..");
						hidePleaseWaitDialog();
						RouteViewActivity.exportInProgress = false;
						return;
					}
				}

				// The file name is read from the shared field when the thread runs, not when the
				// button was pressed.
				File exportFile = new File(routeExportDir.getAbsolutePath() + "/" + exportFileName + exportFileExtension);
				Log.e("MainActivity: ", "exportFile: " + exportFile.getAbsolutePath());
				try (FileOutputStream fout = new FileOutputStream(exportFile)) {
					fout.write(detailsString.getBytes(), 0, detailsString.getBytes().length);
					fout.flush();
				} catch (Exception e) {
					Log.e("MainActivity: ", "Error exportTheLastTappedRoute() #1401");
					Log.e("MainActivity: ", "exportFile: " + exportFile);
					showToast("Error occurred while exporting " + exportFile.getAbsolutePath());
					e.printStackTrace();
					hidePleaseWaitDialog();
					RouteViewActivity.exportInProgress = false;
					return;
				}
				hidePleaseWaitDialog();
				RouteViewActivity.exportInProgress = false;
				showToast(exportFile.getAbsolutePath() + " successfully exported...");
			}
		}).start();
	}

	/**
	 * Builds the same text as an export, writes it to a temporary share folder and offers it to
	 * other apps through a chooser.
	 */
	void shareSelectedRoute() {

		// Request storage permission first
		if (!hasStoragePermission()) {
			requestStoragePermission(() -> shareSelectedRoute());
			return;
		}

		showPleaseWaitDialog();

		new Thread(new Runnable() {
			@SuppressLint("DefaultLocale")
			@Override
			public void run() {
				// File format: id<<>>name<<>>details1<<>>details2<<<>>>the 29 prefs
				// values separated by <<>>

				// Building the shareString
				String fileName = routeIds.get(selectedPosition);
				// Same layout as an export: a four-field header, then 29 values joined by "<<>>",
				// built here step by step in the same order.
				String routeName = routeNames.get(selectedPosition);
				String routeDetail1 = routeDetails1.get(selectedPosition);
				String routeDetail2 = routeDetails2.get(selectedPosition);

				String fileNameSeparated = fileName + "<<>>";
				String routeNameSeparated = fileNameSeparated + routeName + "<<>>";
				String routeDetails1Separated = routeNameSeparated + routeDetail1 + "<<>>";
				String routeDetails2Separated = routeDetails1Separated + routeDetail2;
				String headerString = routeDetails2Separated + "<<<>>>";

				SharedPreferences prefs = getSharedPreferences(fileName, Context.MODE_PRIVATE);
				String pointFileNamesString = prefs.getString(entryFileNamesKey, "");
				String namesString = prefs.getString(entryNamesKey, "");
				String details1String = prefs.getString(entryDetails1Key, "");
				String details2String = prefs.getString(entryDetails2Key, "");
				String typesString = prefs.getString(entryPointTypeKey, "");
				String latitudesString = prefs.getString(entryLatitudesKey, "");
				String longitudesString = prefs.getString(entryLongitudesKey, "");
				String tolerancessString = prefs.getString(entryTolerancesKey, "");
				String audioFileNamesString = prefs.getString(entryAudioFilesKey, "");
				String pointsStatusString = prefs.getString(entryPointStatusKey, "");
				String fromTime = prefs.getString(entryFromTimeKey, "");
				String toTime = prefs.getString(entryToTimeKey, "");
				
				String fromSpeed = prefs.getString(entryFromSpeedKey, "");
	            String toSpeed = prefs.getString(entryToSpeedKey, "");
	            String delay = prefs.getString(entryDelayKey, "");
	            String priority = prefs.getString(entryPriorityKey, "");
	            String fromAccuracy = prefs.getString(entryFromAccuracyKey, "");
	            String toAccuracy = prefs.getString(entryToAccuracyKey, "");
	            String fromDate = prefs.getString(entryFromDateKey, "");
	            String toDate = prefs.getString(entryToDateKey, "");
	            String onEveryDates = prefs.getString(entryOnEveryDatesKey, "");
	            String onEveryMonths = prefs.getString(entryOnEveryMonthsKey, "");
	            String onEveryDays = prefs.getString(entryOnEveryDaysKey, "");
	            String repeatNtimes = prefs.getString(entryRepeatNTimesKey, "");
	            String repeatForever = prefs.getString(entryRepeatForeverKey, "");
	            String fromOcd = prefs.getString(entryFromOcdKey, "");
	            String toOcd = prefs.getString(entryToOcdKey, "");
	            String onEveryOcd = prefs.getString(entryOnEveryOcdKey, "");
	            String excludeNames = prefs.getString(entryExcludeAdcseKey, "");
            
				String pointFileNamesStringSeparated = pointFileNamesString + "<<>>";
				String namesStringSeparated = pointFileNamesStringSeparated + namesString + "<<>>";
				String details1StringSeparated = namesStringSeparated + details1String + "<<>>";
				String details2StringSeparated = details1StringSeparated + details2String + "<<>>";
				String typesStringSeparated = details2StringSeparated + typesString + "<<>>";
				String latitudesStringSeparated = typesStringSeparated + latitudesString + "<<>>";
				String longitudesStringSeparated = latitudesStringSeparated + longitudesString + "<<>>";
				String tolerancessStringSeparated = longitudesStringSeparated + tolerancessString + "<<>>";
				String audioFileNamesStringSeparated = tolerancessStringSeparated + audioFileNamesString + "<<>>";
				String pointsStatusStringSeparated = audioFileNamesStringSeparated + pointsStatusString + "<<>>";
				
				String fromTimeS = pointsStatusStringSeparated + fromTime + "<<>>";
                String toTimeS = fromTimeS + toTime + "<<>>";
                
                String fromSpeedS = toTimeS + fromSpeed + "<<>>";
                String toSpeedS = fromSpeedS + toSpeed + "<<>>";
                String delayS = toSpeedS + delay + "<<>>";
                String priorityS = delayS + priority + "<<>>";
                String fromAccuracyS = priorityS + fromAccuracy + "<<>>";
                String toAccuracyS = fromAccuracyS + toAccuracy + "<<>>";
                String fromDateS = toAccuracyS + fromDate + "<<>>";
                String toDateS = fromDateS + toDate + "<<>>";
                String onEveryDatesS = toDateS + onEveryDates + "<<>>";
                String onEveryMonthsS = onEveryDatesS + onEveryMonths + "<<>>";
                String onEveryDaysS = onEveryMonthsS + onEveryDays + "<<>>";
                String repeatNtimesS = onEveryDaysS + repeatNtimes + "<<>>";
                String repeatForeverS = repeatNtimesS + repeatForever + "<<>>";
                String fromOcdS = repeatForeverS + fromOcd + "<<>>";
                String toOcdS = fromOcdS + toOcd + "<<>>";
                String onEveryOcdS = toOcdS + onEveryOcd + "<<>>";
                String excludeNamesS = onEveryOcdS + excludeNames;
                
				String detailsString = headerString + excludeNamesS;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					routeExportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/"
							+ tmpDirPath);
				} else {
					routeExportDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + tmpDirPath);
				}
				// If the share folder cannot be created, the app's cache directory is used
				// instead, with a toast, so sharing still works without external storage.
				if (!routeExportDir.exists()) {
					routeExportDir.mkdirs();
					if (!routeExportDir.exists()) {
						// Fall back to the cache directory
						routeExportDir = getCacheDir();
						showToast("Cannot access the SD card!\n\n" + "Android Bus strongly recommends to mount an SD card in this device. "
								+ "It may be required for future service purpose.\n\n" + "Thank you");
					}
				}

				// The share file is "AndroidBus-<route name>.aer", or a fixed name for an unnamed
				// route; a later share of the same route overwrites it.
				String shareExportFileName = (routeName.equals("")) ? "AndroidbusSharedRoute" : "AndroidBus-" + routeName;
				File shareFile = new File(routeExportDir.getAbsolutePath() + "/" + shareExportFileName + exportFileExtension);
				Log.e("MainActivity: ", "shareFile: " + shareFile.getAbsolutePath());
				FileOutputStream fout = null;

				// Location served by the file share provider
				FileShareProvider.shareDirectory = routeExportDir;
				// The folder and name are published to FileShareProvider before the content URI is
				// built below.
				FileShareProvider.shareFileName = shareExportFileName + exportFileExtension;

				try {
					fout = new FileOutputStream(shareFile);
					fout.write(detailsString.getBytes(), 0, detailsString.getBytes().length);
					fout.flush();
					fout.close();
					// The URI authority is the package name, and the read-permission flag lets the
					// receiving app open it.
					Uri uri = FileProvider.getUriForFile(MainActivity.this, getPackageName(), shareFile);

					Intent fileIntent = new Intent();
					fileIntent.setAction(Intent.ACTION_SEND);
					fileIntent.setType("*/*");
					fileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					fileIntent.putExtra(Intent.EXTRA_STREAM, uri);

					// From API 24 the chooser can exclude components, and this activity is left
					// out so the app is not offered its own file.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						// Keep this app out of the share targets
						ComponentName[] exclusionComponents = new ComponentName[] { new ComponentName(getPackageName(), MainActivity.class.getName()) };
						startActivity(Intent.createChooser(fileIntent, "Share this route with").putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, exclusionComponents));
					} else {
						startActivity(Intent.createChooser(fileIntent, "Share this route with"));
					}
				} catch (Exception e) {
					Log.e("MainActivity: ", "Error #3269");
					showToast("Error occurred while trying to share last tapped route..!");
					e.printStackTrace();
				}

				// Reached on success and on error, so the wait dialog always closes.
				hidePleaseWaitDialog();
			}
		}).start();
	}

	public void shareApp() {
		// Plain text with the full app name, a description and the store page for this package.
		final String shareText = getString(R.string.app_name_full) + "\n\n" + "An intelligent and programmable Audio Announcement System for public transport"
				+ "\n\n" + "https://play.google.com/store/apps/details?id=" + getPackageName() + "\n";
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		startActivity(shareIntent);
	}

	private void showAboutDialog() {
		final Dialog about = new Dialog(this, R.style.Custom_Dialog);
		about.setContentView(R.layout.about_dialog);
		TextView text = (TextView) about.getWindow().findViewById(R.id.about_dialog_about_textview);
		// The about text is stored as an HTML resource and rendered with Html.fromHtml.
		text.setText(Html.fromHtml(getString(R.string.about_cdata)));
		TextView okButton = (TextView) about.getWindow().findViewById(R.id.about_dialog_ok_textview);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				about.dismiss();
			}
		});
		about.show();
	}

	private void showPleaseWaitDialog() {
		Log.e("MainActivity: ", "showPleaseWaitDialog()");
		// The flag is set before showing, so a hide that comes in between wins through the show
		// listener. The dialog is built once, is not cancellable and is reused.
		pleaseWaitRequested = true;
		if (pleaseWaitDialog != null) {
			pleaseWaitDialog.show();
			return;
		}
		pleaseWaitDialog = new Dialog(this, R.style.Custom_Dialog);
		pleaseWaitDialog.setContentView(R.layout.please_wait_dialog);
		pleaseWaitDialog.setCancelable(false);
		pleaseWaitDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				// Hidden again if hiding was requested before the dialog came up
				if (!pleaseWaitRequested) {
					pleaseWaitDialog.dismiss();
				}
			}
		});
		if (pleaseWaitRequested) {
			pleaseWaitDialog.show();
		}
	}

	/**
	 * Clears the flag first, so a dialog that only appears later dismisses itself in its show
	 * listener.
	 */
	void hidePleaseWaitDialog() {
		Log.e("MainActivity: ", "hidePleaseWaitDialog()");
		pleaseWaitRequested = false;
		if (pleaseWaitDialog != null) {
			pleaseWaitDialog.dismiss();
		}
	}

	/**
	 * Static, so worker threads and other classes can call it; it posts to the UI thread of the
	 * current instance and does nothing before onCreate.
	 */
	public static void showToast(final String message) {
		Activity activity = instance;
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (toast != null) {
						toast.setText(message);
					} else {
						toast = Toast.makeText(instance.getApplicationContext(), message, Toast.LENGTH_LONG);
					}
					toast.show();
				}
			});
		}
	}

	/**
	 * Shares the single toast with showToast and sets its position before showing; the add and
	 * edit dialogs use it to put name warnings at the top.
	 */
	private void showToastAt(final String message, final int gravity, final int xOffset, final int yOffset) {
		Activity activity = instance;
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (toast != null) {
						toast.setText(message);
					} else {
						toast = Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG);
					}
					toast.setGravity(gravity, xOffset, yOffset);
					toast.show();
				}
			});
		}
	}

	/**
	 * After 1.5 seconds the first-run help is shown if it was never dismissed, otherwise the
	 * per-version help if this appVersion's help was not yet dismissed.
	 */
	void scheduleStartupDocs() {
		TimeUtils.scheduleCallback(1500, new TimeUtils.Callback() {

			@Override
			public void onFinished() {
				if (instance != null) {
					instance.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (shouldShowStartupDocs()) {
								showStartupDocs();
							} else if (shouldShowUpdateStartupDocs()) {
								showUpdateStartupDocs();
							}
						}
					});
				}
			}
		});
	}

	boolean shouldShowStartupDocs() {
		// Defaults to true, so a fresh install shows the first-run help.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(keyShowStartupTips, true);
	}

	boolean shouldShowUpdateStartupDocs() {
		// The key includes appVersion, so a new version string shows the update help again once.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(keyShowStartupTips + appVersion, true);
	}

	/**
	 * Dismissing the first-run help also marks this version's update help as seen, so a fresh
	 * install does not get both.
	 */
	void disableStartupDocs() {
		new Thread(() -> {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean(keyShowStartupTips, false);
			editor.apply();
		}).start();
		disableUpdateStartupDocs();
	}

	void disableUpdateStartupDocs() {
		new Thread(() -> {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean(keyShowStartupTips + appVersion, false);
			editor.apply();
		}).start();
	}

	void showStartupDocs() {
		// Three full-screen pages, each tap showing the next. It is not cancellable, so only the
		// third page closes it.
		final Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
		dialog.setContentView(R.layout.startup_doc);
		dialog.setCancelable(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
		dialog.getWindow().findViewById(R.id.home_screen_help_ll_root);
		final TextView helpPage1 = (TextView) dialog.getWindow().findViewById(R.id.home_screen_help_tv_01);
		final TextView helpPage2 = (TextView) dialog.getWindow().findViewById(R.id.home_screen_help_tv_02);
		final TextView helpPage3 = (TextView) dialog.getWindow().findViewById(R.id.home_screen_help_tv_03);
		helpPage1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				helpPage1.setVisibility(View.GONE);
				helpPage2.setVisibility(View.VISIBLE);
			}
		});
		helpPage2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				helpPage2.setVisibility(View.GONE);
				helpPage3.setVisibility(View.VISIBLE);
			}
		});
		helpPage3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
			}
		});
		// Closing records that the help was seen and opens the drawer to show the pages.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface di) {
				disableStartupDocs();
				drawerLayout.openDrawer(Gravity.LEFT);
			}
		});
		dialog.show();
	}

	void showUpdateStartupDocs() {
		final Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
		dialog.setContentView(R.layout.update_startup_doc);
		dialog.setCancelable(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
		dialog.getWindow().findViewById(R.id.home_screen_help_ll_root);
		final TextView helpPage1 = (TextView) dialog.getWindow().findViewById(R.id.home_screen_help_tv_01);
		final TextView helpPage2 = (TextView) dialog.getWindow().findViewById(R.id.home_screen_help_tv_02);
		final TextView helpPage3 = (TextView) dialog.getWindow().findViewById(R.id.home_screen_help_tv_03);
		helpPage1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				helpPage1.setVisibility(View.GONE);
				helpPage2.setVisibility(View.VISIBLE);
			}
		});
		helpPage2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				helpPage2.setVisibility(View.GONE);
				helpPage3.setVisibility(View.VISIBLE);
			}
		});
		helpPage3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface di) {
				// Only this version's update help is marked as seen; the first-run flag is not
				// touched.
				disableUpdateStartupDocs();
			}
		});
		dialog.show();
	}

	/**
	 * Shows "Start GPS" with a green button and a red "GPS Stopped" label unless the service
	 * exists and is announcing, in which case it shows the stop state.
	 */
	void updateServiceButton() {
		if (startServiceButton == null) {
			startServiceButton = (TextView) findViewById(R.id.start_service_button_textview);
			serviceStatusLabel = (TextView) findViewById(R.id.service_started_stopped_label_textivew);
		}
		MainService service = MainService.instance;
		if (service == null || !service.announcerRunning) {
			startServiceButton.setText("Start GPS");
			startServiceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_rounded_green_button));
			serviceStatusLabel.setText("GPS Stopped");
			serviceStatusLabel.setBackgroundColor(Color.RED);
		} else {
			startServiceButton.setText("Stop GPS");
			startServiceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_rounded_red_button));
			serviceStatusLabel.setText("GPS Started");
			serviceStatusLabel.setBackgroundColor(Color.GREEN);
		}
	}

	/**
	 * From API 26 the service must be started as a foreground service while the app may be in the
	 * background.
	 */
	void startMainService() {
		Intent intent = new Intent(this, MainService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		} else {
			startService(intent);
		}
	}

	/**
	 * Toggles the GPS service: it starts a missing or idle service, and stops location updates on
	 * a running one, resets its display, redraws the button and may show an interstitial. Also
	 * called from onResume after the user returns from GPS settings.
	 */
	public void startServiceButtonClicked(View view) {
		if (startServiceButton == null) {
			startServiceButton = (TextView) findViewById(R.id.start_service_button_textview);
			serviceStatusLabel = (TextView) findViewById(R.id.service_started_stopped_label_textivew);
		}
		MainService service = MainService.instance;
		if (service == null) {
			startMainService();
		} else {
			if (service.announcerRunning) {
				service.removeLocationUpdatesAndDisconnectIfRequired();
				MainService.refreshActivityDisplay(this);
				MainService.instance.resetDisplay();
				updateServiceButton();
				showInterstitial();
			} else {
				startMainService();
			}
			// After either branch the service's engine fields dialog is told to update.
			MainService.instance.updateEngineFieldsDialog();
		}
		// Checked again after the toggle: if no service is announcing now, the activity display is
		// cleared.
		MainService runningService = MainService.instance;
		if (runningService == null || !runningService.announcerRunning) {
			MainService.resetActivityDisplay();
		}
	}

	public void engineFieldsButtonClicked(View view) {
		// This and the three handlers below forward to dialogs owned by the service, and only show
		// a toast while the service has not been created.
		MainService service = MainService.instance;
		if (service != null) {
			service.showEngineFieldsDialog();
		} else {
			showToast("Start the Service first..!");
		}
	}

	public void engineMethodsButtonClicked(View view) {
		MainService service = MainService.instance;
		if (service != null) {
			service.showEngineMethodsDialog();
		} else {
			showToast("Start the Service first..!");
		}
	}

	public void gpsDataButtonClicked(View view) {
		MainService service = MainService.instance;
		if (service != null) {
			service.showGpsDataDialog();
		} else {
			showToast("Start the Service first..!");
		}
	}

	public void gpsDataRecordsButtonClicked(View view) {
		MainService service = MainService.instance;
		if (service != null) {
			service.showGpsLogsDialog();
		} else {
			showToast("Start the Service first..!");
		}
	}

}

/*
 * Drives route management from the main screen: creating, editing, moving, duplicating, deleting
 * and opening routes; choosing routes in the Select Routes spinners; exporting and sharing .aer
 * files; and importing them from Documents, through the file chooser, or from a VIEW intent. State
 * lives in static fields of MainActivity, MainService and RouteViewActivity and in
 * SharedPreferences files. setUp therefore resets the statics and points external storage at a
 * temporary folder. Saves and file work finish later, so checks go through waitFor, which idles
 * the main looper and polls. Helpers write a route list, point files and .aer files in the stored
 * layout, so a test can start from data an earlier run would have left.
 */
package com.gallenex.androidbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import ar.com.daidalos.afiledialog.FileChooserActivity;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Edit, select, export/share and import routes from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

	/**
	 * A new folder for each test, removed afterwards, so no exported file carries over between
	 * tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Application app;
	/**
	 * Root of the simulated external storage. routesDir and aerFile build paths under it.
	 */
	File sdcard;
	// The 29 keys of a route's point file, as RouteViewActivity writes and MainService reads them
	String[] keys;
	// The route list file and its keys, as MainActivity.saveRoutes writes them
	static final String NAMES = "com.gallenex.androidbusroot_names_pref_name", P = "com.gallenex.androidbusroot_";

	@Before
	public void setUp() throws Exception {
		MainActivity.instance = null;
		MainService.instance = null;
		MainActivity.routeIds = MainActivity.routeNames = MainActivity.routeDetails1 = MainActivity.routeDetails2 = null;
		// Flags for operations in progress are cleared so a test never finds a load, edit, remove
		// or move still marked as running.
		MainActivity.routesLoadPending = MainActivity.editInProgress = MainActivity.removeInProgress = MainActivity.moveInProgress = false;
		RouteViewActivity.instance = null;
		RouteViewActivity.routeName = RouteViewActivity.routeId = "";
		RouteViewActivity.importInProgress = RouteViewActivity.exportInProgress = false;
		ActivityManualLicensing.isLicensed = false;
		app = RuntimeEnvironment.getApplication();
		// Startup tips already seen (MainActivityTest covers them)
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startup_docs", false).putBoolean("startup_docs1.0.3", false).commit();
		// External storage with Documents inside it, as on a device; FileProvider keeps the roots it
		// found first in a static, so they are found again for this test's folder
		sdcard = tmp.newFolder("sdcard");
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		// Both the storage root and the public directory are the temp folder. Documents therefore
		// resolves to sdcard/Documents, where routesDir looks.
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
		// The same key array the app uses, so the points written and compared here match what it
		// reads.
		keys = RouteViewActivity.entryKeys;
	}

	// ---- helpers ----

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Lets background threads finish and their UI posts run, until the condition holds (at most 5 s)
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 250 rounds of idle, check and 20 ms sleep, about 5 seconds. The sleep lets
		// background threads run between idles. If the condition is still false, the final assert
		// calls it once more and fails with its message.
		for (int i = 0; i < 250; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("condition not reached", condition.call());
	}

	static void waitForToast(final String text) throws Exception {
		// Compares only the latest toast, so an earlier toast with the same text does not satisfy
		// the wait once a newer one has replaced it.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	MainActivity start(Intent intent) throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// The condition is already true, so this runs one idle of the main looper after setup and
		// returns.
		waitFor(() -> true);
		return activity;
	}

	static void drawer(Activity activity, String label) {
		// The drawer's second child is the panel of labels. Each of its children is read as a
		// TextView, and every one whose text matches is clicked.
		ViewGroup panel = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.activity_main_root_drawer_layout)).getChildAt(1);
		for (int i = 0; i < panel.getChildCount(); i++) {
			if (label.equals(((TextView) panel.getChildAt(i)).getText().toString())) {
				panel.getChildAt(i).performClick();
			}
		}
		idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
		idle();
	}

	static void longTap(Activity activity, int position, int item) {
		ListView list = (ListView) activity.findViewById(R.id.edit_roots_listview);
		// The long-click listener is called directly with a null view, and the menu item is then
		// clicked in the newest dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		idle();
		click(dialog(), item);
	}

	static String names() {
		// The static name list joined with commas, for short order checks.
		return String.join(",", MainActivity.routeNames);
	}

	SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, 0);
	}

	// A route list saved by an earlier run
	void saveRouteList(String ids, String names) {
		// Every value ends with "<>". The details are made by putting " d1" or " d2" before each
		// separator, so "Up<>Down<>" becomes "Up d1<>Down d1<>".
		prefs(NAMES).edit().putString(P + "names_file_names_pref_key", ids).putString(P + "names_pref_key", names)
				.putString(P + "details_1_pref_key", names.replace("<>", " d1<>")).putString(P + "details_2_pref_key", names.replace("<>", " d2<>")).commit();
	}

	String savedNames() {
		return prefs(NAMES).getString(P + "names_pref_key", "");
	}

	// A point file of two points written the way RouteViewActivity.persistRoute writes it; the names
	// are long and not ASCII: a character cut between two reads of a larger file would be spoiled
	String[] writePoints(String routeId) {
		String[] values = new String[keys.length];
		SharedPreferences.Editor editor = prefs(routeId).edit();
		for (int j = 0; j < keys.length; j++) {
			// Each key gets two different values, such as "v3a<>v3b<>", so a key swapped or
			// dropped on copy shows up.
			values[j] = "v" + j + "a<>v" + j + "b<>";
		}
		// Index 1 holds the names, checked later against pointNames. The first name is several
		// hundred characters of multi-byte UTF-8.
		values[1] = "Kolpetty " + "කොළඹ".repeat(90) + "<>Borella Stop<>";
		// Index 4 holds the point types, so it gets type values.
		values[4] = "5<>1<>";
		for (int j = 0; j < keys.length; j++) {
			editor.putString(keys[j], values[j]);
		}
		editor.commit();
		return values;
	}

	void assertPoints(String[] expected, String routeId) {
		for (int j = 0; j < keys.length; j++) {
			// A missing key reads as null and fails with the key's name.
			assertEquals(keys[j], expected[j], prefs(routeId).getString(keys[j], null));
		}
	}

	File routesDir() {
		// The folder export writes to and the Documents import lists.
		return new File(sdcard, "Documents/AndroidBus/ExportedRoutes");
	}

	File aerFile(String name, String header, String[] points) throws Exception {
		File file = new File(routesDir(), name);
		file.getParentFile().mkdirs();
		// An .aer file is a header, then "<<<>>>", then the point values joined by "<<>>".
		Files.write(file.toPath(), (header + "<<<>>>" + String.join("<<>>", points)).getBytes(StandardCharsets.UTF_8));
		return file;
	}

	void grantStorage() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	// ---- edit routes ----

	@Test
	public void editRoutesCreateEditMoveDuplicateDeleteAndOpen() throws Exception {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		drawer(activity, "Edit Routes");
		View create = activity.findViewById(R.id.edit_routs_add_new_rout_button_textview);
		// Names with a slash: the route id, a preferences file name, has none
		for (String name : new String[] { "Al/pha", "Al/pha", "Beta" }) {
			create.performClick();
			idle();
			Dialog add = dialog();
			type(add, R.id.add_new_root_rootname_edittext, name);
			type(add, R.id.add_new_root_detail_1_edittext, name + " d1");
			// Checked against the live list: the first "Al/pha" is already there when the second
			// is typed.
			if (MainActivity.routeNames.contains(name)) {// a name that exists is refused
				assertFalse(add.findViewById(R.id.add_new_root_add_button_textview).isEnabled());
				assertEquals("Name already exists", ShadowToast.getTextOfLatestToast());
				continue;
			}
			click(add, R.id.add_new_root_add_button_textview);
		}
		// The saved list keeps each name followed by "<>", in the order created.
		waitFor(() -> "Al/pha<>Beta<>".equals(savedNames()));
		assertEquals("Al/pha d1<>Beta d1<>", prefs(NAMES).getString(P + "details_1_pref_key", ""));
		ListView list = (ListView) activity.findViewById(R.id.edit_roots_listview);
		// Adapter rows are maps, with the name under "root_name".
		assertEquals("Beta", ((Map<?, ?>) list.getAdapter().getItem(1)).get("root_name"));

		// Edit
		longTap(activity, 0, R.id.long_tap_dialog_edit_textview);
		type(dialog(), R.id.edit_a_shop_shopname_edittext, "Alpha/2");
		click(dialog(), R.id.edit_a_shop_save_textview);
		waitForToast("Successfully edited a route entry..");
		assertEquals("Alpha/2,Beta", names());

		// Change position: out of range refused, then 1 -> 2
		longTap(activity, 0, R.id.long_tap_dialog_change_position_textview);
		Dialog move = dialog();
		type(move, R.id.change_position_position_edittext, "3");
		assertFalse(move.findViewById(R.id.change_position_change_textview).isEnabled());
		// Positions count from 1 up to the number of routes, here 2, so 3 is refused and the
		// button stays disabled.
		assertEquals("Invalid entry!\n\nEnter between 1 - 2", ShadowToast.getTextOfLatestToast());
		type(move, R.id.change_position_position_edittext, "2");
		click(move, R.id.change_position_change_textview);
		waitForToast("Successfully changed an item position..");
		assertEquals("Beta,Alpha/2", names());
		waitFor(() -> "Beta<>Alpha/2<>".equals(savedNames()));

		// Duplicate, points too
		String[] points = writePoints(MainActivity.routeIds.get(1));
		longTap(activity, 1, R.id.long_tap_dialog_duplicate_route_textview);
		waitForToast("Successfully duplicated...");
		// The duplicate is appended with "Copy of " before the name.
		assertEquals("Beta,Alpha/2,Copy of Alpha/2", names());
		String copyId = MainActivity.routeIds.get(2);
		assertPoints(points, copyId);
		// The copy's preferences file on disk, under shared_prefs beside the files directory and
		// named by its id. That is why an id cannot hold a slash.
		File copyFile = new File(app.getFilesDir().getParent(), "shared_prefs/" + copyId + ".xml");
		assertTrue(copyFile.exists());

		// Delete: cancel keeps it, delete removes it with its points file and its preferences
		longTap(activity, 2, R.id.long_tap_dialog_delete_textview);
		// Cancel leaves all three routes.
		click(dialog(), R.id.onfirm_rout_removal_cancel_textview);
		assertEquals(3, MainActivity.routeNames.size());
		longTap(activity, 2, R.id.long_tap_dialog_delete_textview);
		click(dialog(), R.id.onfirm_rout_removal_delete_textview);
		waitForToast("Successfully removed a route entry..");
		assertEquals("Beta,Alpha/2", names());
		// Delete removes the file itself and leaves no values readable from those preferences.
		assertFalse(copyFile.exists());
		assertTrue(prefs(copyId).getAll().isEmpty());
		assertEquals(2, list.getAdapter().getCount());
		waitFor(() -> "Beta<>Alpha/2<>".equals(savedNames()));

		// A tap opens the route view on that route
		list.performItemClick(null, 1, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteViewActivity.class.getName(), started.getComponent().getClassName());
		// The tap sets the static name and id that the route view reads.
		assertEquals("Alpha/2", RouteViewActivity.routeName);
		assertEquals(MainActivity.routeIds.get(1), RouteViewActivity.routeId);
	}

	// ---- select routes ----

	@Test
	public void selectRoutesFirstListsRoutesAndKeepsTheChoice() throws Exception {
		// Two routes, so every spinner lists None, Up and Down.
		saveRouteList("r1<>r2<>", "Up<>Down<>");
		// The controller is kept so the activity can be paused, stopped and destroyed before being
		// recreated.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		drawer(activity, "Select Routes");// first, without Edit Routes before it
		int[] ids = { R.id.select_routes_main_up_route_spinner, R.id.select_routes_main_down_route_spinner,
				R.id.select_routes_extra_up_route_1_spinner, R.id.select_routes_extra_up_route_2_spinner,
				R.id.select_routes_extra_up_route_3_spinner, R.id.select_routes_extra_up_route_4_spinner,
				R.id.select_routes_extra_down_route_1_spinner, R.id.select_routes_extra_down_route_2_spinner,
				R.id.select_routes_extra_down_route_3_spinner, R.id.select_routes_extra_down_route_4_spinner };
		final Spinner mainUp = (Spinner) activity.findViewById(ids[0]);
		// The spinners get their adapter only after the route list loads, hence the wait.
		waitFor(() -> mainUp.getAdapter() != null);
		for (int id : ids) {
			Spinner spinner = (Spinner) activity.findViewById(id);
			assertEquals(3, spinner.getAdapter().getCount());
			assertEquals("None", ((Map<?, ?>) spinner.getAdapter().getItem(0)).get("root_name"));
			assertEquals("Down", ((Map<?, ?>) spinner.getAdapter().getItem(2)).get("root_name"));
		}
		// Main up gets Up (r1), main down gets Down (r2), and the last extra down spinner (index
		// 9) gets Up (r1).
		int[][] choices = { { 0, 1 }, { 1, 2 }, { 9, 1 } };// spinner, position
		for (int[] choice : choices) {
			((Spinner) activity.findViewById(ids[choice[0]])).setSelection(choice[1]);
			idle();
			Thread.sleep(100);// one save at a time, as a user picks one spinner at a time
		}
		// Ten entries, one per spinner in the order of ids, joined by "<>" with no separator at
		// the end. An unchosen spinner is saved as "No Route Selected". That gives r1, r2, seven
		// unchosen, r1.
		String expected = "r1<>r2<>" + "No Route Selected<>".repeat(7) + "r1";
		waitFor(() -> expected.equals(prefs("com.gallenex.androidbusselected_routes_sharedpref").getString("com.gallenex.androidbusselected_routes_sharedpref_key", "")));
		controller.pause().stop().destroy();

		// Recreated: the choice comes back
		MainActivity.routeIds = MainActivity.routeNames = MainActivity.routeDetails1 = MainActivity.routeDetails2 = null;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		drawer(activity, "Select Routes");
		final Spinner up = (Spinner) activity.findViewById(ids[0]);
		waitFor(() -> up.getAdapter() != null);
		assertEquals(1, up.getSelectedItemPosition());
		assertEquals(2, ((Spinner) activity.findViewById(ids[1])).getSelectedItemPosition());
		// An untouched spinner comes back at 0, None.
		assertEquals(0, ((Spinner) activity.findViewById(ids[5])).getSelectedItemPosition());
		assertEquals(1, ((Spinner) activity.findViewById(ids[9])).getSelectedItemPosition());
	}

	// ---- export and share (and an exported file imported again) ----

	@Test
	public void exportShareAndImportTheExportedFileAgain() throws Exception {
		saveRouteList("r10<>", "Alpha<>");
		String[] points = writePoints("r10");
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		drawer(activity, "Edit Routes");
		waitFor(() -> MainActivity.routeNames.size() == 1);

		// A new user has no storage permission yet: asked first, then the export runs
		assertFalse(activity.hasStoragePermission());
		longTap(activity, 0, R.id.long_tap_dialog_export_route_textview);
		Dialog export = dialog();
		assertEquals("Alpha", ((EditText) export.findViewById(R.id.export_route_dialog_file_name_edittext)).getText().toString());
		click(export, R.id.export_route_dialog_export_button_textview);
		click(dialog(), R.id.permission_dialog_tv_grantnow);
		// Grant Now starts the system permission request.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
		grantStorage();
		// The result is delivered by hand with one GRANTED entry, which lets the export go on.
		activity.onRequestPermissionsResult(MainActivity.REQUEST_PERMISSION_CODE, new String[0], new int[] { PackageManager.PERMISSION_GRANTED });
		File exported = new File(routesDir(), "Alpha.aer");
		waitForToast(exported.getAbsolutePath() + " successfully exported...");
		byte[] bytes = Files.readAllBytes(exported.toPath());
		// The header is id, name and both details joined by "<<>>", then "<<<>>>", then the point
		// values. Only the start is compared.
		assertTrue(new String(bytes, StandardCharsets.UTF_8).startsWith("r10<<>>Alpha<<>>Alpha d1<<>>Alpha d2<<<>>>" + points[0] + "<<>>" + points[1]));

		// A name that exists is refused
		longTap(activity, 0, R.id.long_tap_dialog_export_route_textview);
		assertFalse(dialog().findViewById(R.id.export_route_dialog_export_button_textview).isEnabled());
		// The default file name, Alpha, now matches the exported file, so it is refused until
		// changed.
		assertEquals("'Alpha' Already exist..!", ShadowToast.getTextOfLatestToast());
		dialog().dismiss();

		// Share: ACTION_SEND of a content URI that FileShareProvider serves, with the same bytes
		longTap(activity, 0, R.id.long_tap_dialog_send_route_textview);
		final Activity a = activity;
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		// The started intent is a chooser wrapping the ACTION_SEND, which is found in
		// EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared URI uses the app's provider authority.
		assertEquals("com.gallenex.androidbus", uri.getAuthority());
		// (left open: closing a provider's descriptor needs java.io opened to Robolectric on JDK 17)
		assertArrayEquals(bytes, app.getContentResolver().openInputStream(uri).readAllBytes());

		// The exported file imported again (menu Import -> From Documents/AndroidBus) gives the same route
		shadowOf(activity).clickMenuItem(R.id.main_menu__import_route);
		// Item 0 of the import menu lists Documents/AndroidBus. There the only file, Alpha.aer, is
		// item 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitForToast("Alpha.aer imported successfully...");
		// The import adds a second route named Alpha beside the first; no refusal toast is
		// expected here.
		assertEquals("Alpha,Alpha", names());
		assertEquals("Alpha d1", MainActivity.routeDetails1.get(1));
		assertEquals("Alpha d2", MainActivity.routeDetails2.get(1));
		assertPoints(points, MainActivity.routeIds.get(1));

		// A file there that is no route file (a header of two fields) is refused with its message
		aerFile("bad.aer", "x<<>>Bad", points);
		shadowOf(activity).clickMenuItem(R.id.main_menu__import_route);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		ShadowAlertDialog files = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Found by name, since the folder now holds two files.
		files.clickOnItem(Arrays.asList(files.getItems()).indexOf("bad.aer"));
		waitForToast("Error occurred while attempting to open the file 'bad.aer'");
		assertEquals("Alpha,Alpha", names());
	}

	// ---- import ----

	@Test
	public void importThroughTheFileChooser() throws Exception {
		grantStorage();
		String[] points = writePoints("source");
		File file = aerFile("Night.aer", "x<<>>Night/Bus<<>>n1<<>>n2", points);
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		shadowOf(activity).clickMenuItem(R.id.main_menu__import_route);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The chooser is asked to show only names matching this pattern.
		assertEquals(".*aer", pick.getStringExtra("input_regex_filter"));

		// The chooser lists folders and .aer files; the user walks to the file and taps it
		Activity chooser = Robolectric.buildActivity(FileChooserActivity.class, pick).setup().get();
		// Walks from the storage root, one folder per tap. The list is the first child of the
		// chooser's content view. A missing entry would give position -1.
		for (String entry : new String[] { "Documents/", "AndroidBus/", "ExportedRoutes/", "Night.aer" }) {
			ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
			List<String> shown = new ArrayList<String>();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				shown.add((String) list.getAdapter().getItem(i));
			}
			list.performItemClick(null, shown.indexOf(entry), 0);
			idle();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// The chooser's result is fed back to MainActivity as if it returned from the chooser.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		waitForToast(file.getAbsolutePath() + " imported successfully...");
		assertEquals("Night/Bus", MainActivity.routeNames.get(0));
		assertPoints(points, MainActivity.routeIds.get(0));
		MainService announcer = Robolectric.buildService(MainService.class).get();
		announcer.retrievePointsFromDiskToList(MainActivity.routeIds.get(0));
		// Both names rejoined with "<>" give back the stored string, long name included.
		assertEquals(points[1], announcer.pointNames.get(0) + "<>" + announcer.pointNames.get(1) + "<>");
		// The last key's second value is read into the last list.
		assertEquals("v28b", announcer.pointExcludeAdcse.get(1));

		// A file that cannot be read is refused with its message
		Intent missing = new Intent().putExtra("output_file_object", new File(routesDir(), "gone.aer"));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, missing);
		waitForToast("Error occurred while attempting to open the file '" + new File(routesDir(), "gone.aer").getAbsolutePath() + "'");
		// and so is a file that is no route file (a header of two fields)
		File bad = aerFile("bad.aer", "x<<>>Bad", points);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("output_file_object", bad));
		waitForToast("Error occurred while attempting to open the file '" + bad.getAbsolutePath() + "'");
		// Neither refused file added a route.
		assertEquals(1, MainActivity.routeNames.size());
	}

	@Test
	public void openAnAerFileWithTheApp() throws Exception {
		saveRouteList("r1<>", "Alpha<>");
		String[] points = writePoints("source");
		File file = aerFile("Day.route.aer", "x<<>>Day<<>>d1<<>>d2", points);

		// file: URI on a fresh start: the route arrives and the routes saved before stay
		MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		drawer(activity, "Edit Routes");
		waitFor(() -> "Alpha,Day".equals(names()));
		assertPoints(points, MainActivity.routeIds.get(1));
		// The file is copied into the cache to be read, and that copy is gone afterwards.
		assertEquals(0, app.getCacheDir().list().length);// the cached copy is removed

		// content: URI: the name from the provider's query, the bytes as the sending app serves them
		// (registered: a provider's descriptor needs java.io opened to Robolectric on JDK 17)
		Uri content = FileProvider.getUriForFile(app, "com.gallenex.androidbus", file);
		// The stream is registered for the content URI, and the name comes from the provider's
		// query.
		shadowOf(app.getContentResolver()).registerInputStream(content, new FileInputStream(file));
		start(new Intent(Intent.ACTION_VIEW, content));
		waitFor(() -> MainActivity.routeNames.size() == 3);
		assertEquals("Day", MainActivity.routeNames.get(2));
		assertPoints(points, MainActivity.routeIds.get(2));

		// Refused with their messages: an .alr file, an unknown extension
		String[][] refused = { { "permit.alr", "Please select the file with *.alp for applying License Permit" },
				{ "notes.txt", "File not supported!\n\nOnly files with '*.alp' and '*.aer' are handled by Android Bus" } };
		for (String[] c : refused) {
			// The contents are a valid route; only the extension decides each refusal.
			File other = aerFile(c[0], "x<<>>Other<<>><<>>", points);
			start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(other)));
			waitForToast(c[1]);
		}
		assertEquals(3, MainActivity.routeNames.size());

		// A name that climbs out of the cache folder (last segment "../shared_prefs/evil.aer") writes
		// nothing outside it
		File evil = aerFile("../shared_prefs/evil.aer", "x<<>>Evil<<>><<>>", points);
		// The encoded slashes keep "../shared_prefs/evil.aer" inside one path segment. The app
		// copies into the cache under that segment, and the asserts show it writes nothing above
		// the cache directory and leaves the cache empty.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + routesDir() + "/..%2Fshared_prefs%2Fevil.aer")));
		assertTrue(evil.exists());
		assertFalse(new File(app.getCacheDir(), "../shared_prefs/evil.aer").exists());
		assertEquals(0, app.getCacheDir().list().length);
	}
}

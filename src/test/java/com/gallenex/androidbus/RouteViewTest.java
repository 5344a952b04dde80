/*
 * Drives the route screens the way a user does. MainActivity's Edit Routes list creates a route,
 * and tapping it starts RouteViewActivity. The tests then use its point dialog, long-tap menu,
 * paste button, the GPS real-time dialog and the Google Maps screen. Results are checked in the
 * route's SharedPreferences file and as MainService.retrievePointsFromDiskToList reads them back,
 * which is what the announcer sees. Activities, the dialog and GpsService keep static state, so
 * setUp clears it before each test. Saves finish on later work, so tests wait on the file with
 * TestRoutes.waitFor instead of asserting right after a click.
 */
package com.gallenex.androidbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Route view and a maps.google.com link opened with the app. */
@RunWith(RobolectricTestRunner.class)
public class RouteViewTest {

	// Point dialog fields, in the order addPoint takes their values
	static final int[] FIELDS = { R.id.route_view_point_dialog_name_edittext, R.id.route_view_point_dialog_address_edittext,
			R.id.route_view_point_dialog_description_edittext, R.id.route_view_point_dialog_latitude_edittext,
			R.id.route_view_point_dialog_longitude_edittext, R.id.route_view_point_dialog_radius_edittext,
			R.id.route_view_point_dialog_audio_file_edittext };
	/**
	 * The point-file key that holds the point names. savedPoints counts entries in it.
	 */
	static final String NAMES_KEY = TestRoutes.POINT_KEYS[TestRoutes.NAME];

	Application app;
	MainActivity main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The static fields outlive a single test in the same JVM, so each is reset here.
		// Otherwise a route list, dialog or instance left by an earlier test would be reused.
		ActivityManualLicensing.isLicensed = false;
		MainActivity.instance = null;
		MainActivity.routeIds = null;
		MainActivity.routeNames = null;
		MainActivity.routeDetails1 = null;
		MainActivity.routeDetails2 = null;
		RouteViewActivity.instance = null;
		RouteViewActivity.gpsDialog = null;
		// mapsLinkOpenedWithAppIsPastedIntoRoute checks that this stays empty after a refused
		// link, so it must start empty.
		RouteViewActivity.pointName = "";
		GoogleMapsActivity.instance = null;
		GpsService.instance = null;
	}

	static void idle() {
		// Runs every task already posted to the main looper, such as list refreshes and dialog
		// changes after a click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search for the first clickable TextView whose text matches exactly. It returns
	 * null when none matches.
	 */
	static View clickableWithText(View view, String text) {
		if (view instanceof TextView && view.isClickable() && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = clickableWithText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	// Main screen > drawer Edit Routes > create a route > tap it: the route view MainActivity starts
	RouteViewActivity openNewRoute(String name) {
		// The same MainActivity is reused, so a second route in one test goes into the same list.
		if (main == null)
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The drawer entry is clicked only when the route list is not already on screen. A second
		// call skips it.
		if (!main.findViewById(R.id.edit_roots_listview).isShown())
			clickableWithText(main.getWindow().getDecorView(), "Edit Routes").performClick();
		main.findViewById(R.id.edit_routs_add_new_rout_button_textview).performClick();
		Dialog addRoute = ShadowDialog.getLatestDialog();
		((EditText) addRoute.findViewById(R.id.add_new_root_rootname_edittext)).setText(name);
		addRoute.findViewById(R.id.add_new_root_add_button_textview).performClick();
		idle();
		ListView routes = (ListView) main.findViewById(R.id.edit_roots_listview);
		// The new route is expected to be the last row of the list.
		int position = routes.getCount() - 1;
		routes.performItemClick(null, position, position);
		// Consumes the intent MainActivity started. The route view is built from it, so it
		// receives the route's extras and its title must equal the name.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(RouteViewActivity.class.getName(), started.getComponent().getClassName());
		RouteViewActivity route = Robolectric.buildActivity(RouteViewActivity.class, started).setup().get();
		assertEquals(name, route.getTitle().toString());
		return route;
	}

	static View dialogView(int id) {
		// gpsDialog is static and set when Add Point or a row tap opens the point dialog. These
		// helpers need that dialog open.
		return RouteViewActivity.gpsDialog.findViewById(id);
	}

	static String text(int id) {
		return ((TextView) dialogView(id)).getText().toString();
	}

	/**
	 * Only the first values.length fields are set, in FIELDS order. fill("") therefore clears just
	 * the name and leaves the rest as they are.
	 */
	static void fill(String... values) {
		for (int i = 0; i < values.length; i++)
			((EditText) dialogView(FIELDS[i])).setText(values[i]);
	}

	SharedPreferences routeFile(String routeId) {
		return app.getSharedPreferences(routeId, 0);
	}

	int savedPoints(String routeId) {
		String names = routeFile(routeId).getString(NAMES_KEY, "");
		// Each separator "<>" is two characters, so the length lost by removing them, halved, is
		// the point count. For "Stop 1<>Stop 2<>", 16 - 12 = 4, and 4 / 2 = 2.
		return (names.length() - names.replace("<>", "").length()) / 2;
	}

	// Add Point, the dialog filled in order name, address, description, latitude, longitude, radius, audio file; Save
	void addPoint(RouteViewActivity route, String... values) {
		// Taken before the click, so the wait ends only when exactly one more point is on disk.
		final int before = route.pointNames.size();
		route.findViewById(R.id.route_view_add_point_textview).performClick();
		fill(values);
		dialogView(R.id.route_view_point_dialog_save_textview).performClick();
		TestRoutes.waitFor(() -> savedPoints(RouteViewActivity.routeId) == before + 1);
	}

	static void longTap(RouteViewActivity route, int position, int choice) {
		ListView list = (ListView) route.findViewById(R.id.route_view_points_listview);
		// The long-click listener is called directly with a null view. The chosen item of the menu
		// dialog it opens is then clicked.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
	}

	// The route file as the announcer reads it
	MainService announcerRead(String routeId) {
		// The service is built but not created: only the disk read runs, into its point lists.
		MainService reader = Robolectric.buildService(MainService.class).get();
		reader.retrievePointsFromDiskToList(routeId);
		return reader;
	}

	String clipboardText() {
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// Text of the first item of the current primary clip.
		return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void addEditRemovePointsKeptInRouteFile() throws Exception {
		RouteViewActivity route = openNewRoute("Route A");
		final String id = RouteViewActivity.routeId;
		route.findViewById(R.id.route_view_add_point_textview).performClick();
		assertTrue(RouteViewActivity.gpsDialog.isShowing());
		View save = dialogView(R.id.route_view_point_dialog_save_textview);
		// Save stays disabled until a name is entered. The next steps show that clearing only the
		// name disables it again.
		assertFalse(save.isEnabled());
		fill("Stop 1", "Main Street", "Near the bank", "6.9271", "79.8612", "50", "/sdcard/stop1.mp3");
		((Spinner) dialogView(R.id.route_view_point_dialog_type_spinner)).setSelection(4);// start point
		assertTrue(save.isEnabled());
		fill("");
		assertFalse(save.isEnabled());
		fill("Stop 1");
		save.performClick();
		// The dialog closes once the save is done.
		TestRoutes.waitFor(() -> savedPoints(id) == 1);
		assertFalse(RouteViewActivity.gpsDialog.isShowing());
		ListView list = (ListView) route.findViewById(R.id.route_view_points_listview);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Near the bank", ((TextView) row.findViewById(R.id.route_view_row_details_2_textview)).getText().toString());

		addPoint(route, "Stop 2");// a new point's dialog starts empty: only a name
		SharedPreferences file = routeFile(id);
		// Every one of the 29 keys holds one value per point, each followed by "<>". Two points
		// therefore split into three pieces with limit -1, the last one empty.
		assertEquals(29, file.getAll().size());
		for (Object value : file.getAll().values())
			assertTrue(value + "", ((String) value).endsWith("<>") && ((String) value).split("<>", -1).length == 3);
		MainService read = announcerRead(id);
		assertEquals(Arrays.asList("Stop 1", "Stop 2"), read.pointNames);
		assertEquals(Arrays.asList("Main Street", ""), read.pointDetails1);
		// Spinner position 4 is read back as "5", and an untouched spinner as "1".
		assertEquals(Arrays.asList("5", "1"), read.pointTypes);
		assertEquals(Arrays.asList("6.9271", ""), read.pointLatitudes);
		assertEquals(Arrays.asList("79.8612", ""), read.pointLongitudes);
		assertEquals(Arrays.asList("50", ""), read.pointTolerances);
		assertEquals(Arrays.asList("/sdcard/stop1.mp3", ""), read.pointAudioFiles);
		assertEquals(Arrays.asList("", ""), read.pointExcludeAdcse);
		String fileName1 = read.pointFileNames.get(0);
		// Each point gets its own file name. The edit below shows that it keeps it.
		assertNotEquals(fileName1, read.pointFileNames.get(1));

		// Edit: a tap opens the dialog with the point; the point keeps its file name
		list.performItemClick(null, 0, 0);
		assertEquals("79.8612", text(R.id.route_view_point_dialog_longitude_edittext));
		assertEquals(4, ((Spinner) dialogView(R.id.route_view_point_dialog_type_spinner)).getSelectedItemPosition());
		fill("Stop 1b");
		save.performClick();
		// Waiting for the exact names string also shows that the edit replaced the point rather
		// than adding one.
		TestRoutes.waitFor(() -> routeFile(id).getString(NAMES_KEY, "").equals("Stop 1b<>Stop 2<>"));
		read = announcerRead(id);
		assertEquals(fileName1, read.pointFileNames.get(0));
		assertEquals("6.9271", read.pointLatitudes.get(0));

		// Remove the first: every list shifts
		longTap(route, 0, R.id.route_view_long_tap_remove_textview);
		TestRoutes.waitFor(() -> routeFile(id).getString(NAMES_KEY, "").equals("Stop 2<>"));
		read = announcerRead(id);
		assertEquals(Arrays.asList(""), read.pointLatitudes);
		assertEquals(Arrays.asList("1"), read.pointTypes);

		// Reopened, the route view lists what the file holds
		RouteViewActivity again = Robolectric.buildActivity(RouteViewActivity.class, route.getIntent()).setup().get();
		ListView shown = (ListView) again.findViewById(R.id.route_view_points_listview);
		assertEquals(1, shown.getCount());
		row = shown.getAdapter().getView(0, null, shown);
		assertEquals("Stop 2", ((TextView) row.findViewById(R.id.route_view_row_name_textview)).getText().toString());
	}

	@Test
	@Config(shadows = TestRoutes.GpsStatusShadow.class)
	public void gpsButtonFillsPointDialogFromRealTimeFix() throws Exception {
		// Granted first, so the GPS button goes on to check whether the provider is on.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		RouteViewActivity route = openNewRoute("Route G");
		route.findViewById(R.id.route_view_add_point_textview).performClick();
		View gps = dialogView(R.id.route_view_point_dialog_gps_textview);

		// GPS off: the settings question instead of the service
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		gps.performClick();
		// With GPS off, no service is started; a dialog asks about the settings instead.
		assertNull(shadowOf(app).getNextStartedService());
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(settings).getMessage().toString().startsWith("GPS is not enabled"));
		settings.dismiss();

		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps.performClick();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GpsService.class.getName(), started.getComponent().getClassName());
		// The service is created and started by hand from the captured intent. Starting it makes
		// the real-time status dialog appear after idle.
		Robolectric.buildService(GpsService.class, started).create().startCommand(0, 1);
		idle();
		Dialog realTime = ShadowDialog.getLatestDialog();
		assertTrue(realTime.isShowing());
		assertTrue(realTime.findViewById(R.id.gps_real_time_status_dialog_message_textview) != null);

		// No satellite used in the fix: a location fills nothing
		TestRoutes.satellites(6, 0);
		TestRoutes.fix(6.9271, 79.8612, 0f, 4f);
		TestRoutes.idle(2000);
		assertEquals("", text(R.id.route_view_point_dialog_latitude_edittext));
		// The real-time dialog stays open until a usable fix arrives.
		assertTrue(realTime.isShowing());

		TestRoutes.satellites(6, 1);
		TestRoutes.fix(6.9271, 79.8612, 0f, 4f);
		TestRoutes.idle(1600);
		assertFalse(realTime.isShowing());
		assertTrue(RouteViewActivity.gpsDialog.isShowing());
		assertEquals("6.9271", text(R.id.route_view_point_dialog_latitude_edittext));
		assertEquals("79.8612", text(R.id.route_view_point_dialog_longitude_edittext));
		// The 4f accuracy is shown as float text with the unit.
		assertEquals("4.0 Meters", text(R.id.route_view_point_dialog_accuracy_textview));
		// Each fix is logged, its distance measured from the first fix
		String logged = GpsService.snapshots.get(GpsService.snapshots.size() - 1);
		assertTrue(logged, logged.contains("Latitude: 6.9271\n") && logged.contains("Distance: 0.0 Meters\n"));
	}

	@Test
	public void pointOnMapWithOthersZoomTypesAndTypeBar() throws Exception {
		RouteViewActivity route = openNewRoute("Route M");
		addPoint(route, "Stop A", "", "", "6.9", "79.8", "100");
		addPoint(route, "Stop B", "Hill Road", "Market", "6.91", "79.81", "30");
		// Stop A has radius 100, Stop B 30, and Stop C has no coordinates.
		addPoint(route, "Stop C");// no coordinates: not on the map
		longTap(route, 2, R.id.route_view_long_tap_show_on_map_textview);
		assertEquals("This point has no valid latitude and longitude..!", ShadowToast.getTextOfLatestToast());
		// The refused point starts no map activity.
		assertNull(shadowOf(route).getNextStartedActivity());
		longTap(route, 1, R.id.route_view_long_tap_show_on_map_textview);
		Intent mapIntent = shadowOf(route).getNextStartedActivity();
		GoogleMapsActivity maps = Robolectric.buildActivity(GoogleMapsActivity.class, mapIntent).setup().get();
		idle();
		GoogleMap map = maps.map;
		// Only the two points with coordinates get markers. The long-tapped point comes first,
		// then the others.
		assertEquals(2, map.getMarkers().size());
		MarkerOptions selected = map.getMarkers().get(0);
		assertEquals("Stop B", selected.getTitle());
		// The snippet joins address and description with a blank line between them.
		assertEquals("Hill Road\n\nMarket", selected.getSnippet());
		assertEquals(6.91, selected.getPosition().latitude, 1e-9);
		assertEquals(79.81, selected.getPosition().longitude, 1e-9);
		assertEquals("Stop A", map.getMarkers().get(1).getTitle());
		assertEquals(2, map.getCircles().size());
		assertEquals(30, map.getCircles().get(0).getRadius(), 0);
		assertEquals(6.91, map.getCircles().get(0).getCenter().latitude, 1e-9);
		assertEquals(100, map.getCircles().get(1).getRadius(), 0);
		// Zoom follows the selected point's radius, 30 here, not the other point's 100.
		assertEquals(19.75f, map.getCameraZoom(), 0.001f);// radius 30: band 20-40 from zoom 20.25
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

		View typeBar = maps.findViewById(R.id.google_maps_mode_hlayout);
		View mapView = maps.getSupportFragmentManager().findFragmentById(R.id.google_maps_fragment).getView();
		// Online: the empty ad banner shows and the map area keeps its height under the type bar
		assertEquals(View.VISIBLE, maps.findViewById(R.id.adview).getVisibility());
		// Laid out, the map keeps more height than the type bar.
		assertTrue(mapView.getHeight() > typeBar.getHeight());
		int shown = typeBar.getVisibility();
		// A tap on the map toggles the type bar; a second tap restores it.
		mapView.performClick();
		assertNotEquals(shown, typeBar.getVisibility());
		mapView.performClick();
		assertEquals(shown, typeBar.getVisibility());

		final SharedPreferences mapSettings = app.getSharedPreferences("com.example.androidbusmap_settigns", 0);
		int[][] buttons = { { R.id.activity_google_maps_hybrid_button_tv, GoogleMap.MAP_TYPE_HYBRID },
				{ R.id.activity_google_maps_normal_button_tv, GoogleMap.MAP_TYPE_NORMAL },
				{ R.id.activity_google_maps_terrain_button_tv, GoogleMap.MAP_TYPE_TERRAIN },
				{ R.id.activity_google_maps_satellite_button_tv, GoogleMap.MAP_TYPE_SATELLITE } };
		for (final int[] button : buttons) {
			maps.findViewById(button[0]).performClick();
			assertEquals(button[1], map.getMapType());
			// Each button changes the map at once and stores the type in the map settings file.
			// The wait covers the later write.
			TestRoutes.waitFor(() -> mapSettings.getInt("com.example.androidbusmap_type", 0) == button[1]);
		}
		// A new map activity reads the stored type, so the last button pressed, satellite, comes
		// back.
		GoogleMapsActivity again = Robolectric.buildActivity(GoogleMapsActivity.class, mapIntent).setup().get();
		idle();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, again.map.getMapType());
	}

	@Test
	public void copyPointAndPasteIntoAnotherRoute() throws Exception {
		RouteViewActivity routeA = openNewRoute("Route A");
		addPoint(routeA, "Stop 1", "Main Street", "Near the bank", "6.9271", "79.8612", "50");
		longTap(routeA, 0, R.id.route_view_long_tap_copy_textview);
		// The copy holds name, address, description, latitude and longitude joined by ";;;".
		// Radius and audio file are not part of it.
		assertEquals("Stop 1;;;Main Street;;;Near the bank;;;6.9271;;;79.8612", clipboardText());

		RouteViewActivity routeB = openNewRoute("Route B");
		final String idB = RouteViewActivity.routeId;
		View paste = routeB.findViewById(R.id.route_view_paste_point_textview);
		paste.performClick();
		// Paste reads the clipboard and saves a point to route B with type "1".
		TestRoutes.waitFor(() -> savedPoints(idB) == 1);
		MainService read = announcerRead(idB);
		assertEquals(Arrays.asList("Stop 1"), read.pointNames);
		assertEquals(Arrays.asList("Main Street"), read.pointDetails1);
		assertEquals(Arrays.asList("Near the bank"), read.pointDetails2);
		assertEquals(Arrays.asList("6.9271"), read.pointLatitudes);
		assertEquals(Arrays.asList("79.8612"), read.pointLongitudes);
		assertEquals(Arrays.asList("1"), read.pointTypes);

		// Nothing usable on the clipboard: plain text, then a point without a name
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// "hello" has no fields, and the second text has an empty name. Both are refused and the
		// route keeps its one point.
		for (String text : new String[] { "hello", ";;;Main Street;;;;;;6.9;;;79.8" }) {
			clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
			paste.performClick();
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nothing to paste"));
			assertEquals(1, routeB.pointNames.size());
		}
	}

	@Test
	public void mapsLinkOpenedWithAppIsPastedIntoRoute() throws Exception {
		// A link of the form loc:latitude,longitude(name).
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?q=loc:6.9271,79.8612(Fort)"));
		// The manifest routes this link to MainActivity.
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
		assertEquals("Fort", RouteViewActivity.pointName);
		// The link is turned into the same ";;;" clipboard text as a copied point. The device
		// maker and model fill the two detail fields, so Paste can read it.
		assertEquals("Fort;;;" + Build.MANUFACTURER + ";;;" + Build.MODEL + ";;;6.9271;;;79.8612", clipboardText());

		RouteViewActivity route = openNewRoute("Route L");
		final String id = RouteViewActivity.routeId;
		route.findViewById(R.id.route_view_paste_point_textview).performClick();
		TestRoutes.waitFor(() -> savedPoints(id) == 1);
		MainService read = announcerRead(id);
		assertEquals(Arrays.asList("Fort"), read.pointNames);
		assertEquals(Arrays.asList("6.9271"), read.pointLatitudes);
		assertEquals(Arrays.asList("79.8612"), read.pointLongitudes);

		// A link without a location is refused with its message; nothing is copied
		RouteViewActivity.pointName = "";
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?q=Fort"))).setup();
		// A q value without loc: is refused with this toast and leaves pointName empty.
		assertEquals("Error occurred while copying from location... #167", ShadowToast.getTextOfLatestToast());
		assertEquals("", RouteViewActivity.pointName);
	}
}

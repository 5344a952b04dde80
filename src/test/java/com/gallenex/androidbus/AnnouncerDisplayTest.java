/*
 * Drives MainActivity and a MainService built from the start intent the activity asks for.
 * Simulated positions and satellite statuses are fed through TestRoutes, and the tests check
 * screen text, progress bars, dialogs and the sounds recorded in TestRoutes.played. setUp resets
 * the MainService and MainActivity statics, grants location access and writes two routes. Each
 * test then calls startActivity and startAtUpStart before it takes drive steps. The settings tests
 * go through the real preference screens opened from the menu; they check that the statics and the
 * running service change at once and are read back on a later activity start.
 */
package com.gallenex.androidbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen's display, points quick view and diagnostics follow the GPS announcer started from Start GPS; engine and
 * audio settings changed while it runs apply at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestRoutes.GpsStatusShadow.class)
public class AnnouncerDisplayTest {

	/**
	 * Aliases for the resource IDs read through text, bar and click; OK and LOGS are looked up in
	 * diagnostics dialogs, the rest in the activity.
	 */
	private static final int BUTTON = R.id.start_service_button_textview, LABEL = R.id.service_started_stopped_label_textivew,
			SPEED = R.id.activity_main_sub_layout_1_speedometer, MODE = R.id.activity_main_sub_layout_1_direction_mode_label_textview,
			DIRECTION = R.id.activity_main_sub_layout_1_direction_textview, TRIP = R.id.activity_main_sub_layout_1_odometer_cur_direction,
			ENGINE = R.id.activity_main_sub_layout_1_odometer_engine_start,
			ODOMETER = R.id.activity_main_sub_layout_1_odometer_beginning_of_time,
			TOTAL = R.id.activity_main_sub_layout_1_total_point_count_textview, DONE = R.id.activity_main_sub_layout_1_cur_point_count_textview,
			POINTS_BAR = R.id.activity_main_sub_layout_1_points_progressbar,
			ENGINE_BAR = R.id.activity_main_sub_layout_1_engine_activity_progressbar,
			SATELLITES_BAR = R.id.activity_main_sub_layout_1_satellites_progressbar, OK = R.id.gps_real_time_status_dialog_ok_textview,
			LOGS = R.id.gps_diagnos_dialog_logs_edittext;

	private Application app;
	private MainActivity activity;
	/**
	 * Built in startAtUpStart from the recorded intent; calling destroy on it is how a test ends
	 * the service after it has stopped itself.
	 */
	private ServiceController<MainService> serviceController;
	private MainService service;
	/**
	 * Audio paths kept so tests can look for exactly these entries in TestRoutes.played.
	 */
	private String upMid, upEnd;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Statics outlive each test in the same JVM, so they are reset here; the engine settings
		// test shows that -1 is replaced by the stored value on the next activity start.
		MainService.directionDetectionMode = -1;
		MainService.mainVolume = MainService.pointVolume = MainService.engineVolume = 50;
		newProcessDistances();
		// Clears the toast cached by an earlier test's MainActivity, so toast checks see only this
		// test's toasts.
		ReflectionHelpers.setStaticField(MainActivity.class, "toast", null);
		TestRoutes.setUp();
		// Granted before any activity is built, so Start GPS finds location access already given.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Up route north from 10.000 to 10.010, down route back from 10.012 to 9.998
		upMid = TestRoutes.audioFile("upMid.mp3");
		upEnd = TestRoutes.audioFile("upEnd.mp3");
		TestRoutes.writeRoute("up", "Up",
				new TestRoutes.Point("U start", TestRoutes.TYPE_START, 10.000, 76.0, 50, TestRoutes.audioFile("upStart.mp3")),
				new TestRoutes.Point("U mid", TestRoutes.TYPE_NORMAL, 10.005, 76.0, 50, upMid),
				new TestRoutes.Point("U end", TestRoutes.TYPE_END, 10.010, 76.0, 50, upEnd));
		TestRoutes.writeRoute("down", "Down",
				new TestRoutes.Point("D start", TestRoutes.TYPE_START, 10.012, 76.0, 50, TestRoutes.audioFile("downStart.mp3")),
				new TestRoutes.Point("D end", TestRoutes.TYPE_END, 9.998, 76.0, 50, TestRoutes.audioFile("downEnd.mp3")));
		// Both routes are selected, so automatic mode can pick either; manual Down later switches
		// to the down route with its two points.
		TestRoutes.selectRoutes("up", "down");
	}

	// The distances as a new process holds them, before the saved odometer is read back
	private static void newProcessDistances() {
		MainService.odometerText = MainService.speedText = MainService.engineDistanceText = MainService.tripDistanceText = "0.00";
		MainService.totalDistanceMeters = 0F;
	}

	private void startActivity() {
		// setup runs create, start and resume; settle then runs the work they queued.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestRoutes.settle();
	}

	// Start GPS as the user taps it, the service it asked for is run; satellites are in the fix, the
	// first fix is at the up route's start (direction Up), whose sound plays
	private void startAtUpStart() {
		click(activity.findViewById(BUTTON));
		// Robolectric only records the service start, so the test builds MainService from that
		// very intent.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("no service start was asked for", intent);
		serviceController = Robolectric.buildService(MainService.class, intent).create();
		service = serviceController.get();
		// Runs the service's onStartCommand with the activity's intent, flags 0 and start ID 1.
		serviceController.startCommand(0, 1);
		TestRoutes.settle();
		TestRoutes.satellites(6, 5);
		// Two standing passes at the up route's start; the display checks in
		// displayFollowsTheAnnouncer expect direction Up and one executed point after them.
		drive(10.000, 0F);
		drive(10.000, 0F);
	}

	// One second on the road: a fix and a satellite status (an engine pass), 5 s for sounds to play
	// out, and a second pass that shows their results
	private static void drive(double latitude, float speedMps) {
		TestRoutes.fix(latitude, 76.0, speedMps, 5F);
		TestRoutes.satellites(6, 5);
		TestRoutes.idle(5000);
		TestRoutes.satellites(6, 5);
	}

	private static void click(View view) {
		assertTrue(view.performClick());
		TestRoutes.settle();
	}

	// A drawer entry or a diagnostics button, by its text
	private void clickText(String text) {
		click(find(activity.getWindow().getDecorView(), text));
	}

	private static View find(View view, String text) {
		// Depth-first search in child order where the first exact text match wins; null comes back
		// when nothing matches, and click then throws NullPointerException.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		// The instanceof check in the condition keeps plain views from being iterated.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private ProgressBar bar(int id) {
		return (ProgressBar) activity.findViewById(id);
	}

	// Start GPS drives the button and label, the fixes the speed, direction,
	// distances, point counts and bars; Stop GPS stops it, plays the stopped message and resets it
	// all; the odometer comes back on the next start of the app
	@Test
	public void displayFollowsTheAnnouncer() {
		startActivity();
		assertEquals("Start GPS", text(BUTTON));
		assertEquals("GPS Stopped", text(LABEL));
		startAtUpStart();
		assertEquals("Stop GPS", text(BUTTON));
		assertEquals("GPS Started", text(LABEL));
		assertEquals("Automatic", text(MODE));
		assertEquals("Up", text(DIRECTION));
		// The direction progress bar is hidden once a direction has been chosen.
		assertEquals(View.GONE, activity.findViewById(R.id.activity_main_sub_layout_1_direction_progressbar).getVisibility());
		assertEquals("3", text(TOTAL));
		assertEquals("1", text(DONE));
		// The up route has three points; progress is 1 because only the start point has played.
		assertEquals(3, bar(POINTS_BAR).getMax());
		assertEquals(1, bar(POINTS_BAR).getProgress());
		assertEquals(6, bar(SATELLITES_BAR).getProgress());
		assertTrue(bar(ENGINE_BAR).getProgress() > 0);

		// 36 km/h northwards: the first moving fix is the distances' base, the next is 111 m on
		drive(10.000, 10F);
		drive(10.001, 10F);
		assertEquals("36.00", text(SPEED));
		assertEquals("0.11", text(ENGINE));
		assertEquals("0.11", text(TRIP));
		assertEquals("0.11", text(ODOMETER));

		// Stop GPS: no more fixes reach it; the system ends the self-stopped service; the stopped
		// message plays once; the display is reset, and still is after the reset 3 s later
		click(activity.findViewById(BUTTON));
		// isStoppedBySelf is true only if the service called stopSelf.
		assertTrue(shadowOf(service).isStoppedBySelf());
		drive(10.002, 20F);
		// Still 10.001 after the drive to 10.002, so that position never reached the service.
		assertEquals(10.001, service.currentLocation.getLatitude(), 1e-9);
		serviceController.destroy();
		// The 3 s idle covers the delayed reset, so the checks below also hold after it.
		TestRoutes.idle(3000);
		TestRoutes.settle();
		// Exactly one play is required; a repeat of the stopped message would fail here.
		assertEquals(1, Collections.frequency(TestRoutes.played, "gpsStopped"));
		assertEquals("Start GPS", text(BUTTON));
		assertEquals("GPS Stopped", text(LABEL));
		for (int id : new int[] { SPEED, ENGINE, TRIP })
			assertEquals("0.00", text(id));
		assertEquals("0", text(TOTAL));
		assertEquals("0", text(DONE));
		for (int id : new int[] { POINTS_BAR, ENGINE_BAR, SATELLITES_BAR })
			assertEquals(0, bar(id).getProgress());
		// Unlike speed, engine and trip distance, the odometer keeps its value after Stop.
		assertEquals("0.11", text(ODOMETER));

		// The statics are zeroed as a fresh process would have them, so 0.11 on the new activity
		// can only come from the saved odometer.
		newProcessDistances();
		startActivity();
		assertEquals("0.11", text(ODOMETER));
	}

	// A point counter opens the quick view of the service's points, each with its icon and
	// state; a point disabled there stays silent inside its radius, enabled again it plays
	@Test
	public void pointsQuickViewListsAndSwitchesThePoints() {
		startActivity();
		click(activity.findViewById(TOTAL));
		// Before a service runs, the counters only show this toast.
		assertEquals("Points not ready..!", ShadowToast.getTextOfLatestToast());
		startAtUpStart();
		click(activity.findViewById(DONE));
		Dialog quickView = ShadowDialog.getLatestDialog();
		assertTrue(quickView.isShowing());
		ListView list = (ListView) quickView.findViewById(R.id.routeview_edit_points_listview);
		// Row 0 is executed because the start point played during startAtUpStart.
		assertRow(list, 0, "U start", R.drawable.ic_start_point, R.drawable.ic_executed, "Enabled");
		assertRow(list, 1, "U mid", R.drawable.ic_bus_stop, R.drawable.ic_not_executed, "Enabled");
		assertRow(list, 2, "U end", R.drawable.ic_end_point, R.drawable.ic_not_executed, "Enabled");

		switchPoint(list, 1, R.id.enable_disable_dialog_disabled_textview);
		assertFalse(service.engineCurrentRoute.get(1).enabled);
		assertRow(list, 1, "U mid", R.drawable.ic_bus_stop_disabled, R.drawable.ic_not_executed, "Disabled");
		// 10.005 is the U mid position; while the point is disabled nothing plays there.
		drive(10.005, 10F);
		assertFalse(TestRoutes.played.contains(upMid));

		switchPoint(list, 1, R.id.enable_disable_dialog_enabled_textview);
		assertTrue(service.engineCurrentRoute.get(1).enabled);
		// The same position after the point is enabled again: now it plays, and the row shown in
		// the still-open list flips to executed.
		drive(10.005, 10F);
		assertTrue(TestRoutes.played.contains(upMid));
		assertRow(list, 1, "U mid", R.drawable.ic_bus_stop, R.drawable.ic_executed, "Enabled");
		click(quickView.findViewById(R.id.points_quick_view_ok_textview));
		assertFalse(quickView.isShowing());
	}

	private static void assertRow(ListView list, int position, String name, int icon, int state, String enabled) {
		// Adapter rows are maps; icon and state hold the decimal string of a drawable ID, hence
		// String.valueOf.
		Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(position);
		assertEquals(name, row.get("root_name"));
		assertEquals(String.valueOf(icon), row.get("route_icon"));
		assertEquals(String.valueOf(state), row.get("root_exe_status"));
		assertEquals(enabled, row.get("root_enabled"));
	}

	private static void switchPoint(ListView list, int position, int button) {
		// The row view comes from the adapter, and the position doubles as the item ID; the
		// enable/disable dialog it opens is then the latest dialog.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		TestRoutes.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		click(dialog.findViewById(button));
		assertFalse(dialog.isShowing());
	}

	// The diagnostics buttons show the engine's fields, its methods log, the latest fix's
	// GPS data and all GPS data records; without a service each says to start it first
	@Test
	public void diagnosticsShowTheEngineAndTheGpsData() {
		startActivity();
		clickText("Diagnostics");
		for (String button : new String[] { "Engine Fields", "Engine Methods", "GPS Data", "GPS Data Records" }) {
			// Reset so each button's check sees its own toast and not the previous button's.
			ShadowToast.reset();
			clickText(button);
			assertEquals(button, "Start the Service first..!", ShadowToast.getTextOfLatestToast());
		}
		// Back to Main so the Start GPS button is on screen for startAtUpStart.
		clickText("Main");
		startAtUpStart();
		clickText("Diagnostics");

		clickText("Engine Fields");
		Dialog fields = ShadowDialog.getLatestDialog();
		// The fields dialog fills as the engine runs, so a drive pass follows opening it before
		// its text is read.
		drive(10.000, 0F);
		assertTrue(text(fields, LOGS).contains("mIsEngineStarted = true\n"));
		// Direction 1 is the one the display showed as Up.
		assertTrue(text(fields, LOGS).contains("mEngineCurrentDirection = 1\n"));
		assertTrue(text(fields, LOGS).contains("mEngineCurrentRoute.size() = 3\n"));
		click(fields.findViewById(OK));
		assertFalse(fields.isShowing());

		clickText("Engine Methods");
		Dialog methods = ShadowDialog.getLatestDialog();
		drive(10.000, 0F);
		assertTrue(text(methods, LOGS).contains("executeEngine()\n"));
		click(methods.findViewById(OK));

		clickText("GPS Data");
		Dialog data = ShadowDialog.getLatestDialog();
		assertTrue(text(data, LOGS).contains("Latitude: 10.0\n"));
		drive(10.001, 10F);
		assertTrue(text(data, LOGS).contains("Latitude: 10.001\n"));
		// The trailing newline keeps "Latitude: 10.0\n" from matching inside "Latitude: 10.001\n",
		// so this proves the older reading was replaced.
		assertFalse(text(data, LOGS).contains("Latitude: 10.0\n"));
		click(data.findViewById(OK));
		assertFalse(data.isShowing());

		clickText("GPS Data Records");
		Dialog records = ShadowDialog.getLatestDialog();
		String all = text(records, LOGS);
		assertTrue(all.contains("Latitude: 10.0\n"));
		assertTrue(all.contains("Latitude: 10.001\n"));
		drive(10.002, 10F);
		// The records text is a snapshot: a later drive leaves it unchanged, unlike the live GPS
		// Data dialog.
		assertEquals(all, text(records, LOGS));
		click(records.findViewById(OK));
		assertFalse(records.isShowing());
	}

	// Settings: menu Settings, then "Engine Settings" (0) or "Audio Settings" (1)
	private PreferenceActivity openSettings(int which) {
		assertTrue(shadowOf(activity).clickMenuItem(R.id.main_menu__settings));
		TestRoutes.settle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Any value other than 0 maps to the audio screen.
		Class<? extends PreferenceActivity> screen = which == 0 ? ActivityEngineSettings.class : ActivityAudioSettings.class;
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Built from the recorded intent, so the screen gets the extras the activity sent.
		PreferenceActivity settings = Robolectric.buildActivity(screen, intent).setup().get();
		TestRoutes.settle();
		return settings;
	}

	// A tap on the setting in the screen's list
	private static void tap(PreferenceActivity settings, String key) {
		// Items are matched by identity with findPreference, then clicked by index with a null
		// view; only top-level settings are found, and any other key gives an AssertionError.
		ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == settings.findPreference(key)) {
				settings.getListView().performItemClick(null, i, i);
				TestRoutes.settle();
				return;
			}
		}
		throw new AssertionError("no setting " + key);
	}

	private static void choose(PreferenceActivity settings, String key, int item) {
		tap(settings, key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		TestRoutes.settle();
	}

	private static void type(PreferenceActivity settings, String key, String value) {
		tap(settings, key);
		EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
		// Text is set in the dialog's field and OK pressed, so the preference stores it as a
		// user's entry would.
		preference.getEditText().setText(value);
		ok(preference);
	}

	private static void ok(DialogPreference preference) {
		// getDialog is non-null only while the preference's dialog is open, so ok must follow a
		// tap.
		click(((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
	}

	// Engine settings changed on their screen while the announcer runs apply at once: the
	// direction mode (Down: manual, the down route; the engine distance starts again, the trip's
	// goes on), the distances and the confirm count (blank: 3); they are kept for the next start
	@Test
	public void engineSettingsApplyToTheRunningAnnouncer() {
		startActivity();
		startAtUpStart();
		drive(10.000, 10F);
		drive(10.001, 10F);
		PreferenceActivity settings = openSettings(0);
		// List item 2, Down, is stored as mode 2 and turns automatic selection off.
		choose(settings, ActivityEngineSettings.keyDirectionDetectionMode, 2);
		assertEquals(2, MainService.directionDetectionMode);
		assertFalse(service.engineAutoSelectDirection);
		assertEquals("Manual", text(MODE));
		assertEquals("Down", text(DIRECTION));
		assertEquals("0.00", text(ENGINE));
		assertEquals("0.11", text(TRIP));
		// Two standing passes let the engine announce the new direction and load the down route's
		// two points.
		drive(10.000, 0F);
		drive(10.000, 0F);
		assertTrue(TestRoutes.played.contains("routeDirectionDown"));
		assertEquals(2, service.engineCurrentDirection);
		assertEquals("2", text(TOTAL));

		type(settings, ActivityEngineSettings.keyUpDetectionDistance, "250");
		type(settings, ActivityEngineSettings.keyDownDetectionDistance, "300");
		type(settings, ActivityEngineSettings.keyDirectionConfirmCount, "5");
		assertEquals(250, MainService.upDetectionDistance);
		assertEquals(300, MainService.downDetectionDistance);
		assertEquals(5, MainService.directionConfirmCount);
		// A blank entry falls back to a confirm count of 3.
		type(settings, ActivityEngineSettings.keyDirectionConfirmCount, "");
		assertEquals(3, MainService.directionConfirmCount);

		// Clearing the prefs object and the values makes the next activity start read them again,
		// so 250 and 2 can only come from what the screens saved.
		MainService.engineSettingsPrefs = null;
		MainService.upDetectionDistance = MainService.directionDetectionMode = -1;
		startActivity();
		assertEquals(250, MainService.upDetectionDistance);
		assertEquals(2, MainService.directionDetectionMode);
	}

	// Audio switches and focus modes changed while the announcer runs apply at once; the
	// volume dialog sets the service's volumes (master at most 50, the scale's top) and keeps them
	@Test
	public void audioSettingsAndVolumesApplyToTheRunningAnnouncer() {
		startActivity();
		startAtUpStart();
		PreferenceActivity settings = openSettings(1);
		tap(settings, ActivityAudioSettings.keyMuteAll);
		assertTrue(MainService.muteAll);
		// Mute sets the player's volume to 0; unmuted, it is 1 with every level at 50.
		assertEquals(0F, shadowOf(service.mediaPlayer).getLeftVolume(), 0F);
		tap(settings, ActivityAudioSettings.keyMuteAll);
		assertFalse(MainService.muteAll);
		assertEquals(1F, shadowOf(service.mediaPlayer).getLeftVolume(), 0F);
		// points' focus "Transient, may duck": the next point asks for it
		choose(settings, ActivityAudioSettings.keyPointAudioFocus, 2);
		assertEquals(3, MainService.pointAudioFocusMode);
		drive(10.005, 10F);
		assertTrue(TestRoutes.played.contains(upMid));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audio).getLastAudioFocusRequest().durationHint);
		tap(settings, ActivityAudioSettings.keyDisablePoints);
		assertTrue(MainService.disablePoints);
		// 10.010 is U end; with points disabled its sound does not play.
		drive(10.010, 10F);
		assertFalse(TestRoutes.played.contains(upEnd));

		DialogPreference volumes = (DialogPreference) settings.findPreference("com.gallenex.androidbusaudio_volume_control_pref_key");
		tap(settings, volumes.getKey());
		Dialog dialog = volumes.getDialog();
		SeekBar master = (SeekBar) dialog.findViewById(R.id.volume_dialog_pref_seekbar_master);
		SeekBar points = (SeekBar) dialog.findViewById(R.id.volume_dialog_pref_seekbar_points);
		SeekBar engine = (SeekBar) dialog.findViewById(R.id.volume_dialog_pref_seekbar_engine);
		// setProgress alone changes the statics before OK, so the dialog applies moves live; the
		// player then follows the points level 30 through volumeToGain.
		master.setProgress(master.getMax());
		assertEquals(50, MainService.mainVolume);
		points.setProgress(30);
		engine.setProgress(20);
		assertEquals(30, MainService.pointVolume);
		assertEquals(20, MainService.engineVolume);
		assertEquals(MainService.volumeToGain(30), shadowOf(service.mediaPlayer).getLeftVolume(), 0F);
		ok(volumes);
		// OK saves the levels in the default preferences under keys such as volume_ctrl_engine.
		assertEquals(20, PreferenceManager.getDefaultSharedPreferences(app).getInt("volume_ctrl_engine", -1));

		// The static is changed behind the dialog; reopening shows the stored 20 and writes it
		// back to engineVolume.
		MainService.engineVolume = 50;
		tap(settings, volumes.getKey());
		assertEquals(20, ((SeekBar) volumes.getDialog().findViewById(R.id.volume_dialog_pref_seekbar_engine)).getProgress());
		assertEquals(20, MainService.engineVolume);
	}
}

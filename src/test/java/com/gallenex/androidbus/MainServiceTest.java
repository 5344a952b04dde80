/*
 * Robolectric tests run MainService, the GPS announcer, from MainActivity's Start GPS button:
 * route validation refusing a start, permission and GPS-off recovery, the three ways a direction
 * is found, per-point play conditions, the no-signal backoff, the demo-warning limit and the
 * service stopping when GPS turns off. TestRoutes supplies routes, audio files, fixes and
 * satellite statuses, advances the looper with idle and settle, and records each sound played in
 * TestRoutes.played. setUp resets TestRoutes and grants location. goodRoutes writes and selects a
 * valid up and down route. runStartedService creates the service on the first start request and
 * sends later requests to the same instance, until refusedStart destroys it.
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
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/**
 * The GPS announcer started with Start GPS on the main screen, fed fixes and satellites through LocationManager, playing through MediaPlayer.
 */
// MainService is instrumented so that its System.currentTimeMillis (direction sampling) follows the
// looper's clock; GpsStatusShadow serves the GpsStatus calls (see TestRoutes)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestRoutes.GpsStatusShadow.class, instrumentedPackages = "com.gallenex.androidbus.MainService")
public class MainServiceTest {

	/**
	 * Fine and coarse location together; setUp grants both, and one test denies them to reach the
	 * permission request.
	 */
	private static final String[] LOCATION = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	private Application app;
	private ActivityController<MainActivity> activityController;
	private MainActivity activity;
	private ServiceController<MainService> serviceController;
	private MainService service;

	// Up route runs north from 10.000 to 10.010, the down route from 10.012 south to 9.998
	private String upStart, upMid, upEnd, downStart, downEnd;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Runs before anything else so that each test's routes, audio files and recorded sounds
		// begin afresh.
		TestRoutes.setUp();
		shadowOf(app).grantPermissions(LOCATION);
		upStart = TestRoutes.audioFile("upStart.mp3");
		upMid = TestRoutes.audioFile("upMid.mp3");
		upEnd = TestRoutes.audioFile("upEnd.mp3");
		downStart = TestRoutes.audioFile("downStart.mp3");
		downEnd = TestRoutes.audioFile("downEnd.mp3");
	}

	/**
	 * Every point shares longitude 76.0, so only latitude separates them; 0.001 degree of latitude
	 * is about 111 m, so the up route's mid point at 10.005 lies about 555 m north of its start.
	 */
	private static TestRoutes.Point point(String name, int type, double latitude, String audioFile) {
		return new TestRoutes.Point(name, type, latitude, 76.0, 50, audioFile);
	}

	/**
	 * Extra up points are appended after the end point; calling this again rewrites both routes
	 * and selects them again, which the validation test relies on.
	 */
	private void goodRoutes(TestRoutes.Point... moreUpPoints) {
		List<TestRoutes.Point> up = new ArrayList<TestRoutes.Point>(Arrays.asList(
				point("U start", TestRoutes.TYPE_START, 10.000, upStart), point("U mid", TestRoutes.TYPE_NORMAL, 10.005, upMid),
				point("U end", TestRoutes.TYPE_END, 10.010, upEnd)));
		up.addAll(Arrays.asList(moreUpPoints));
		TestRoutes.writeRoute("up", "Up", up.toArray(new TestRoutes.Point[0]));
		// The down route's start at 10.012 is about 222 m north of the up route's end at 10.010,
		// so the two start points are far apart.
		TestRoutes.writeRoute("down", "Down", point("D start", TestRoutes.TYPE_START, 10.012, downStart),
				point("D end", TestRoutes.TYPE_END, 9.998, downEnd));
		TestRoutes.selectRoutes("up", "down");
	}

	private static void engineSetting(String key, String value) {
		// commit() writes synchronously, so the value is stored before the service is started and
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}

	private void startActivity() {
		activityController = Robolectric.buildActivity(MainActivity.class).setup();
		activity = activityController.get();
		TestRoutes.settle();
	}

	// Start GPS as the user taps it, then the service the activity asked for is run
	private void clickStartGps() {
		assertTrue(activity.findViewById(R.id.start_service_button_textview).performClick());
		runStartedService();
	}

	private void runStartedService() {
		TestRoutes.settle();
		// The intent is removed from the queue; null means the activity never asked for the
		// service to start.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("no service start was asked for", intent);
		assertEquals(MainService.class.getName(), intent.getComponent().getClassName());
		// The service is created only once, and later requests reach the same running instance as
		// new start commands, as a started service would.
		if (serviceController == null) {
			serviceController = Robolectric.buildService(MainService.class, intent).create();
			service = serviceController.get();
		}
		serviceController.withIntent(intent).startCommand(0, 1);
		TestRoutes.settle();
	}

	// A good start, with satellites in use from now on
	private void startGps() {
		startActivity();
		clickStartGps();
		assertTrue(service.announcerRunning);
		// A status with satellites in use, as the real-time dialog needs before it closes (see the
		// first test).
		TestRoutes.satellites(8, 6);
	}

	// One second on the road: a fix (5 m/s unless told) and a satellite status, which runs an engine
	// pass; then 3 s for sounds to play out
	private void drive(double latitude, float speedMps) {
		// Latitude, longitude, speed in m/s and accuracy in m; 5 m/s is 18 km/h.
		TestRoutes.fix(latitude, 76.0, speedMps, 5F);
		TestRoutes.satellites(8, 6);
		TestRoutes.idle(3000);
	}

	private String buttonText() {
		return ((TextView) activity.findViewById(R.id.start_service_button_textview)).getText().toString();
	}

	/**
	 * Searches from the newest shown dialog back and returns null when none holds the view,
	 * because later dialogs may stack above the one wanted.
	 */
	private static Dialog latestDialogWith(int viewId) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).findViewById(viewId) != null)
				return dialogs.get(i);
		}
		return null;
	}

	// Taps Start GPS and returns the route validator's message (closing it); the start must not go on
	private String refusedStart() {
		int shown = ShadowDialog.getShownDialogs().size();
		clickStartGps();
		Dialog dialog = latestDialogWith(R.id.route_validator_dialog_message_textview);
		// The index check makes sure the message comes from this tap and not from an earlier
		// refused start.
		assertTrue("no validator message", dialog != null && ShadowDialog.getShownDialogs().indexOf(dialog) >= shown);
		String message = ((TextView) dialog.findViewById(R.id.route_validator_dialog_message_textview)).getText().toString();
		assertTrue(dialog.findViewById(R.id.route_validator_dialog_ok_button_textview).performClick());
		assertFalse(dialog.isShowing());
		assertFalse(message, service.announcerRunning);
		assertTrue(shadowOf(service).isForegroundStopped());
		// The service stops, which releases its wake lock; the next start is a new service
		assertTrue(message, shadowOf(service).isStoppedBySelf());
		// Destroying and clearing the controller makes the next runStartedService build a fresh
		// service.
		serviceController.destroy();
		serviceController = null;
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("Start GPS", buttonText());
		return message;
	}

	// A good start shows the real-time GPS dialog and the notification and asks the GPS
	// provider for fixes; the dialog closes and "GPS started" plays once a fix comes with satellites
	// used in it
	@Test
	public void startGpsShowsRealTimeDialogUntilAFixWithSatellitesInUse() {
		goodRoutes();
		startActivity();
		clickStartGps();
		assertTrue(service.announcerRunning);
		Dialog dialog = service.realTimeDialog;
		assertNotNull("real-time GPS dialog", dialog);
		assertTrue(dialog.isShowing());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertFalse(shadowOf(service).isForegroundStopped());
		// Exactly one request for GPS fixes is registered while the service runs.
		assertEquals(1, shadowOf(TestRoutes.locationManager()).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());

		// A fix with no satellites in use leaves the dialog open and plays nothing, however long
		// it waits.
		TestRoutes.satellites(6, 0);
		TestRoutes.fix(10.05, 76.0, 0F, 5F);
		TestRoutes.idle(2000);
		assertTrue(dialog.isShowing());
		assertEquals(Arrays.asList(), TestRoutes.played);

		TestRoutes.satellites(6, 5);
		TestRoutes.fix(10.05, 76.0, 0F, 5F);
		TestRoutes.idle(2000);
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("gpsStarted"), TestRoutes.played);
		assertEquals("Stop GPS", buttonText());
	}

	// Each validation rule stops the start with its own message
	@Test
	public void eachValidationRuleStopsTheStartWithItsMessage() {
		startActivity();
		// No route has been written yet at this point.
		assertTrue(refusedStart().startsWith("No routes exist.."));

		goodRoutes();
		// "none" names a route that was never written and null selects nothing, which gives the
		// two separate "not selected" messages.
		TestRoutes.selectRoutes("none", "down");
		assertTrue(refusedStart().startsWith("No Up Route selected"));
		TestRoutes.selectRoutes("up", null);
		assertTrue(refusedStart().startsWith("No Down Route selected"));

		TestRoutes.selectRoutes("up", "down");
		// Only a start point, no end point.
		TestRoutes.writeRoute("up", "Up", point("U start", TestRoutes.TYPE_START, 10.000, upStart));
		assertTrue(refusedStart().startsWith("Main Up Route must contain at least one Start Point and one End Point"));
		// 0.0003 degree of latitude is about 33 m, close enough for start and end to count as one
		// place.
		TestRoutes.writeRoute("up", "Up", point("U start", TestRoutes.TYPE_START, 10.000, upStart),
				point("U end", TestRoutes.TYPE_END, 10.0003, upEnd));
		assertTrue(refusedStart().startsWith("Up Route's Start Point and End Point are at same Geo location"));
		// The route's only start point has EXCLUDE_ADCSE set to "True", so no start point
		// qualifies.
		TestRoutes.writeRoute("up", "Up",
				point("U start", TestRoutes.TYPE_START, 10.000, upStart).set(TestRoutes.EXCLUDE_ADCSE, "True"),
				point("U end", TestRoutes.TYPE_END, 10.010, upEnd));
		assertTrue(refusedStart().startsWith("Up Route must have at least one Start Point with 'ADCSE = False'"));

		goodRoutes(point("No place", TestRoutes.TYPE_NORMAL, 10.005, upMid).set(TestRoutes.LATITUDE, ""));
		assertTrue(refusedStart().startsWith("The point 'No place' does not have a valid Latitude value"));
		goodRoutes(point("No sound", TestRoutes.TYPE_NORMAL, 10.005, ""));
		assertTrue(refusedStart().startsWith("The point 'No sound' does not have a valid audio file"));
		// A path under the files directory to which nothing is ever written.
		String missing = app.getFilesDir() + "/missing.mp3";
		goodRoutes(point("Lost sound", TestRoutes.TYPE_NORMAL, 10.005, missing));
		String message = refusedStart();
		assertTrue(message.startsWith("The point 'Lost sound' DOES HAVE a valid audio file but it does not exist"));
		assertTrue(message.contains(missing));
	}

	// Without the location permission the start asks for it and goes on once it is granted;
	// with GPS off it offers the location settings and goes on on return
	@Test
	public void missingPermissionOrGpsOffIsAskedForAndTheStartTriedAgain() {
		goodRoutes();
		// Denied before the activity starts, so the first tap meets the missing permission.
		shadowOf(app).denyPermissions(LOCATION);
		startActivity();
		clickStartGps();
		assertFalse(service.announcerRunning);
		assertTrue(shadowOf(service).isStoppedBySelf());
		Dialog ask = latestDialogWith(R.id.permission_dialog_tv_grantnow);
		assertNotNull("permission dialog", ask);
		assertTrue(ask.findViewById(R.id.permission_dialog_tv_grantnow).performClick());
		// The grant button leads to the system permission request activity, with both location
		// permissions asked for.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
		assertEquals(Arrays.asList(LOCATION),
				Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		shadowOf(app).grantPermissions(LOCATION);
		// Robolectric gives no answer to the request, so the result is delivered by hand; the
		// activity then asks for the service to start again.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, LOCATION,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		runStartedService();
		assertTrue(service.announcerRunning);
		// While the announcer runs, the same button reads Stop GPS and stops it.
		assertTrue(activity.findViewById(R.id.start_service_button_textview).performClick());// Stop GPS
		TestRoutes.settle();
		assertFalse(service.announcerRunning);

		shadowOf(TestRoutes.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		clickStartGps();
		assertFalse(service.announcerRunning);
		AlertDialog gpsDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS Required!", shadowOf(gpsDialog).getTitle().toString());
		assertTrue(gpsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		TestRoutes.settle();
		// The static flag records that the location settings were opened, so pausing and resuming
		// the activity afterwards asks for another start.
		assertTrue(MainService.gpsSettingsOpened);
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
		shadowOf(TestRoutes.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		activityController.pause().resume();
		runStartedService();
		assertTrue(service.announcerRunning);
	}

	// Inside a start point's radius the direction is taken at once and its message plays
	@Test
	public void directionFromAStartPointRadius() {
		goodRoutes();
		startGps();
		// At speed 0 on the down route's start point, so only the start-point radius can give the
		// direction.
		drive(10.012, 0F);// at the down route's start
		assertTrue(service.isEngineStarted);
		// Direction 2 is Down, 1 is Up and 0 is none, as the other tests show.
		assertEquals(2, service.engineCurrentDirection);
		assertEquals(Arrays.asList("gpsStarted", "routeDirectionDown"), TestRoutes.played.subList(0, 2));
	}

	// Moving away from the nearest start point (the up route's) and towards its end gives
	// that direction once the confirm count (2 here) of rounds agree
	@Test
	public void directionByMovingAwayFromTheNearestStart() {
		goodRoutes();
		engineSetting(ActivityEngineSettings.keyDirectionConfirmCount, "2");
		startGps();
		// Starts 0.002 degree (about 222 m) north of the up start and moves 0.000045 degree a
		// second, about 5 m/s north, matching the reported speed.
		int fixes = movingUntilDirection(10.002, 0.000045);
		assertEquals(1, service.engineCurrentDirection);
		assertEquals(2, service.directionConfirmations);
		// More than 15 fixes at 5 m/s is over 75 m of travel before the direction is settled.
		assertTrue("took " + fixes + " fixes", fixes > 15);
		assertEquals(Arrays.asList("gpsStarted", "routeDirectionUp"), TestRoutes.played);
	}

	// Moving towards the nearest start point (the up route's) gives the other direction
	@Test
	public void directionByMovingTowardsTheNearestStart() {
		goodRoutes();
		startGps();
		// 10.004 is about 444 m from the up start and 888 m from the down start, so the up start
		// is nearest; moving south heads towards it and gives Down after three confirmations.
		movingUntilDirection(10.004, -0.000045);
		assertEquals(2, service.engineCurrentDirection);
		assertEquals(3, service.directionConfirmations);
		assertEquals(Arrays.asList("gpsStarted", "routeDirectionDown"), TestRoutes.played);
	}

	// Fixes at 5 m/s, one a second, until the engine has a direction; returns how many it took
	private int movingUntilDirection(double latitude, double stepPerSecond) {
		int fixes = 0;
		while (!service.isEngineStarted) {
			assertTrue("no direction after 60 fixes", fixes < 60);
			TestRoutes.fix(latitude + fixes * stepPerSecond, 76.0, 5F, 5F);
			fixes++;
		}
		// Six seconds let the direction message finish playing before the test reads the played
		// list.
		TestRoutes.idle(6000);
		return fixes;
	}

	// The engine settings' direction mode (Down) sets the direction without moving
	@Test
	public void manualDirectionFromEngineSettings() {
		goodRoutes();
		// Mode "1" gives Up, as the demo test uses.
		engineSetting(ActivityEngineSettings.keyDirectionDetectionMode, "2");
		startGps();
		// 10.05 is about 4.4 km north of the up route's end, far from every point, so only the
		// setting can give the direction.
		drive(10.05, 0F);
		assertTrue(service.isEngineStarted);
		assertEquals(2, service.engineCurrentDirection);
		assertEquals(Arrays.asList("gpsStarted", "routeDirectionDown"), TestRoutes.played);
	}

	// Each point plays its audio file inside its radius, one that cannot be played is passed
	// over; the end point ends the route
	@Test
	public void pointsPlayAlongTheRouteAndTheEndPointEndsIt() throws Exception {
		String broken = TestRoutes.audioFile("broken.mp3");
		// ShadowMediaPlayer throws this IOException when the broken file is set as a data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreadable"));
		goodRoutes(point("Broken", TestRoutes.TYPE_NORMAL, 10.0025, broken));
		startGps();
		// Each step is 0.0025 degree, about 278 m, and covers every up point in order, including
		// the broken one at 10.0025.
		drive(10.000, 5F);
		drive(10.0025, 5F);
		drive(10.005, 5F);
		drive(10.0075, 5F);
		drive(10.010, 5F);
		// The broken point leaves no entry in the played list, and the points after it still play.
		assertEquals(Arrays.asList("gpsStarted", "routeDirectionUp", upStart, upMid, upEnd), TestRoutes.played);
		assertTrue(service.isEngineStarted);
		// A second pass at the end point ends the route: the engine stops, the current route is
		// emptied and the direction goes back to 0.
		drive(10.010, 5F);
		assertFalse("the route ended", service.isEngineStarted);
		assertEquals(0, service.engineCurrentRoute.size());
		assertEquals(0, service.engineCurrentDirection);
	}

	// One failing condition keeps a point silent (speed bounds, time window, disabled,
	// accuracy, on-course distance, a stop point while moving); priority holds a point for passes;
	// repeat plays a point again
	@Test
	public void failingConditionsKeepPointsSilentAndRepeatReplays() {
		// Two hours ahead, wrapping at midnight, so "Later"'s window never includes the current
		// time; at 23:15, for example, hour is 1 and the window runs from 01:00:00 to 01:59:59.
		int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
		String fast = TestRoutes.audioFile("fast.mp3"), later = TestRoutes.audioFile("later.mp3"),
				off = TestRoutes.audioFile("off.mp3"), vague = TestRoutes.audioFile("vague.mp3"),
				slow = TestRoutes.audioFile("slow.mp3"), near = TestRoutes.audioFile("near.mp3"),
				ok = TestRoutes.audioFile("ok.mp3"), twice = TestRoutes.audioFile("twice.mp3"),
				third = TestRoutes.audioFile("third.mp3"), stop = TestRoutes.audioFile("stop.mp3");
		// All ten points sit at 10.003, so each drive there offers all of them at once and only
		// their conditions decide which play.
		goodRoutes(point("Fast", 1, 10.003, fast).set(TestRoutes.FROM_SPEED, "50"),
				point("Slow", 1, 10.003, slow).set(TestRoutes.TO_SPEED, "10"),
				point("Near", 1, 10.003, near).set(TestRoutes.TO_OCD, "100"),
				point("Later", 1, 10.003, later).set(TestRoutes.FROM_TIME, hour + ":00:00").set(TestRoutes.TO_TIME, hour + ":59:59"),
				point("Off", 1, 10.003, off).set(TestRoutes.STATUS, "Disabled"),
				point("Vague", 1, 10.003, vague).set(TestRoutes.TO_ACCURACY, "3"),
				point("Ok", 1, 10.003, ok).set(TestRoutes.FROM_SPEED, "10").set(TestRoutes.TO_SPEED, "30"),
				point("Twice", 1, 10.003, twice).set(TestRoutes.REPEAT_TIMES, "1"),
				point("Third", 1, 10.003, third).set(TestRoutes.PRIORITY, "2"), point("Stop", TestRoutes.TYPE_STOP, 10.003, stop));
		startGps();
		// These drives start the engine Up; the 8 s idle lets those sounds finish, and clearing
		// the list leaves only what plays at 10.003.
		drive(10.000, 5F);
		drive(10.0015, 5F);
		TestRoutes.idle(8000);
		TestRoutes.played.clear();
		for (int i = 0; i < 5; i++)
			drive(10.003, 5F);// 18 km/h, accuracy 5 m, 167 m on the route
		// At 18 km/h and 5 m accuracy, Fast (from 50), Slow (up to 10), Vague (up to 3 m), Near
		// (up to 100 m off course), Off, Later and Stop stay silent; Ok plays, Twice plays twice
		// with one repeat, and Third comes last.
		assertEquals(Arrays.asList(ok, twice, twice, third), TestRoutes.played);
		// At speed 0, Slow's upper bound of 10 km/h now holds and the stop point plays.
		drive(10.003, 0F);// standing
		TestRoutes.idle(5000);
		assertEquals(Arrays.asList(ok, twice, twice, third, slow, stop), TestRoutes.played);
	}

	// Four satellites are a signal; with fewer the no-signal message comes after 20 status
	// updates, then after 41, then 61
	@Test
	public void noSignalMessageWithGrowingBackoff() {
		goodRoutes();
		startActivity();
		clickStartGps();
		// Twenty-five seconds with four satellites in use stay silent, so four count as a signal.
		for (int i = 0; i < 25; i++) {
			TestRoutes.satellites(4, 4);
			TestRoutes.idle(1000);
		}
		assertEquals(Arrays.asList(), TestRoutes.played);
		List<Integer> gaps = new ArrayList<Integer>();
		int updates = 0;
		// Counts status updates between one no-signal message and the next and stores each count
		// once a new sound is recorded.
		while (gaps.size() < 3) {
			assertTrue(updates < 200);
			TestRoutes.satellites(3, 3);
			TestRoutes.idle(1000);
			updates++;
			if (TestRoutes.played.size() > gaps.size()) {
				gaps.add(updates);
				updates = 0;
			}
		}
		// 20 updates before the first message, 41 more before the second and 61 more before the
		// third: the wait grows each time.
		assertEquals(Arrays.asList(20, 41, 61), gaps);
		assertEquals(Arrays.asList("gpsSignalNotAvailable", "gpsSignalNotAvailable", "gpsSignalNotAvailable"),
				TestRoutes.played);
	}

	// Unlicensed, the demo warning plays on every 301st engine pass; the fourth stops it all
	@Test
	public void demoWarningEvery301PassesAndTheFourthStops() {
		goodRoutes();
		engineSetting(ActivityEngineSettings.keyDirectionDetectionMode, "1");
		startGps();
		drive(10.05, 0F);// engine started (Up), one pass
		TestRoutes.played.clear();
		List<Integer> warnings = new ArrayList<Integer>();
		// pass starts at 2 because the drive above made pass 1; each satellites call is one engine
		// pass, and a pass is recorded when demoWarningCount rises.
		for (int pass = 2; warnings.size() < 4; pass++) {
			assertTrue(pass < 1300);
			TestRoutes.satellites(8, 6);
			if (service.demoWarningCount > warnings.size()) {
				warnings.add(pass);
				// The service is still running when each warning starts, the fourth included; it
				// stops only after the fourth warning.
				assertTrue(service.announcerRunning);
				TestRoutes.idle(3000);
			}
		}
		// Multiples of 301: 301, 602, 903 and 1204.
		assertEquals(Arrays.asList(301, 602, 903, 1204), warnings);
		assertFalse(service.announcerRunning);
		assertTrue(shadowOf(service).isStoppedBySelf());
		TestRoutes.idle(3000);
		assertEquals(Arrays.asList("demoVersionWarning", "demoVersionWarning", "demoVersionWarning", "demoVersionWarning",
				"gpsStopped"), TestRoutes.played);
	}

	// Turning GPS off while running stops the service; the notification opens the app
	@Test
	public void gpsTurnedOffStopsTheServiceAndTheNotificationOpensTheApp() {
		goodRoutes();
		startGps();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The notification's broadcast must open MainActivity in a new task, since it is started
		// from outside an activity.
		app.sendBroadcast(new Intent("com.gallenex.androidbus.mainservice.notification"));
		TestRoutes.settle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		shadowOf(TestRoutes.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Turning the provider off alone is not enough; the service reacts to the
		// providers-changed broadcast.
		app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		TestRoutes.settle();
		assertFalse(service.announcerRunning);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Stopping removes the service's request for GPS fixes.
		assertEquals(0, shadowOf(TestRoutes.locationManager()).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());
		TestRoutes.idle(3000);
		// No fix was ever fed, so "gpsStopped" is the only sound.
		assertEquals(Arrays.asList("gpsStopped"), TestRoutes.played);
	}
}

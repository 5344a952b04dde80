/*
 * Lets the announcer's tests build the app's stored state and drive its inputs without a device.
 * writeRoute and selectRoutes write routes and the selection into shared preferences in the app's
 * "<>" list format. Sounds are registered with the MediaPlayer shadow so each start is recorded in
 * played, with lastStarted shared across all players to drop repeated events. fix and satellites
 * feed the LocationManager, and each ends with settle so background results are posted before the
 * test asserts. setUp must run first in every test: it clears the static state of the app and of
 * this helper, and registers the engine message sounds.
 */
package com.gallenex.androidbus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared test helper for the announcer (MainService): routes in the app's own storage format, the
 * selected routes, audio files the MediaPlayer shadow can play, GPS fixes and satellites through
 * LocationManager, and waiting for the app's background threads.
 *
 * A test class that feeds satellites must run with {@code @Config(shadows = TestRoutes.GpsStatusShadow.class)}
 * and call {@link #setUp()} in its @Before. Direction detection by movement times its samples with
 * System.currentTimeMillis, which follows the looper's clock only in instrumented classes: add
 * {@code instrumentedPackages = "com.gallenex.androidbus.MainService"} to the @Config for it.
 * Asset sounds are opened and closed as AssetFileDescriptors, and Robolectric closes those with
 * reflection into java.io: the test JVM needs --add-opens=java.base/java.io=ALL-UNNAMED.
 */
public final class TestRoutes {

	// Point fields, in the order of MainService's 29 key* keys
	public static final int FILE_NAME = 0, NAME = 1, DETAILS1 = 2, DETAILS2 = 3, TYPE = 4, LATITUDE = 5, LONGITUDE = 6,
			RADIUS = 7, AUDIO_FILE = 8, STATUS = 9, FROM_TIME = 10, TO_TIME = 11, FROM_SPEED = 12, TO_SPEED = 13, DELAY = 14,
			PRIORITY = 15, FROM_ACCURACY = 16, TO_ACCURACY = 17, FROM_DATE = 18, TO_DATE = 19, EVERY_DATES = 20,
			EVERY_MONTHS = 21, EVERY_DAYS = 22, REPEAT_TIMES = 23, REPEAT_FOREVER = 24, FROM_OCD = 25, TO_OCD = 26,
			EVERY_OCD = 27, EXCLUDE_ADCSE = 28;

	// Point types as the route view's type spinner stores them
	public static final int TYPE_NORMAL = 1, TYPE_STOP = 4, TYPE_START = 5, TYPE_END = 6;

	static final String PREFIX = "com.gallenex.androidbusroot_";
	/**
	 * The field index constants address this array, so entry order and the constants must change
	 * together; its length also sizes Point.fields and the loop in writeRoute.
	 */
	public static final String[] POINT_KEYS = { PREFIX + "names_file_names_pref_key", PREFIX + "names_pref_key",
			PREFIX + "details_1_pref_key", PREFIX + "details_2_pref_key", PREFIX + "details_point_type_pref_key",
			PREFIX + "details_point_latitudes_pref_key", PREFIX + "details_point_longitudes_pref_key",
			PREFIX + "details_point_tolerences_pref_key", PREFIX + "details_point_audiofiles_pref_key",
			PREFIX + "details_point_pointstatus_pref_key", PREFIX + "details_point_from_time_pref_key",
			PREFIX + "details_point_to_time_pref_key", PREFIX + "details_point_from_speed_pref_key",
			PREFIX + "details_point_to_speed_pref_key", PREFIX + "details_point_delay_pref_key",
			PREFIX + "details_point_priority_pref_key", PREFIX + "details_point_from_accu_pref_key",
			PREFIX + "details_point_to_accur_pref_key", PREFIX + "details_point_from_date_pref_key",
			PREFIX + "details_point_to_date_pref_key", PREFIX + "details_point_on_every_dates_pref_key",
			PREFIX + "details_point_on_every_months_pref_key", PREFIX + "details_point_on_every_days_pref_key",
			PREFIX + "details_point_repeat_n_times_pref_key", PREFIX + "details_point_repeat_for_ever_pref_key",
			PREFIX + "details_point_from_ocd_pref_key", PREFIX + "details_point_to_ocd_pref_key",
			PREFIX + "details_point_on_every_ocd_pref_key", PREFIX + "details_point_exclude_adcse_pref_key" };

	// The route list (MainActivity.saveRoutes) and the selection (MainActivity.saveSelectedRoutes)
	public static final String ROUTES_PREFS = "com.gallenex.androidbusroot_names_pref_name";
	/**
	 * The selection lives in its own preferences file under this single key, separate from the
	 * route list.
	 */
	public static final String SELECTED_PREFS = "com.gallenex.androidbusselected_routes_sharedpref";
	public static final String SELECTED_KEY = "com.gallenex.androidbusselected_routes_sharedpref_key";

	/**
	 * Each name needs an asset audio/<name>.mp3; setUp fails if one cannot be opened, and the same
	 * names are what played records for these sounds.
	 */
	public static final String[] ENGINE_MESSAGES = { "gpsStarted", "gpsStopped", "engineStarted", "engineStopped",
			"gpsSignalNotAvailable", "routeDirectionUp", "routeDirectionDown", "demoVersionWarning" };

	/** Length of each registered sound, in ms. */
	public static final int AUDIO_MS = 1000;

	/**
	 * What the MediaPlayer started, in order: a point file's absolute path, or an engine message's
	 * name (e.g. "gpsStarted").
	 */
	public static final List<String> played = new CopyOnWriteArrayList<String>();

	/**
	 * The data source whose playback event was last recorded, shared by every player; static, so
	 * setUp must reset it between tests.
	 */
	private static DataSource lastStarted = null;

	private TestRoutes() {
	}

	/** One route point, its 29 fields as stored; unset fields are empty, as a new point of the route view. */
	public static class Point {
		/**
		 * Indexed like POINT_KEYS: fields[j] is what writeRoute stores under POINT_KEYS[j].
		 */
		public final String[] fields = new String[POINT_KEYS.length];

		public Point(String name, int type, double latitude, double longitude, int radius, String audioFile) {
			java.util.Arrays.fill(fields, "");
			// The point's file name comes from its display name. For "A B" the hashCode is 65*961
			// + 32*31 + 66 = 63523, and removing non-word characters leaves "AB", giving
			// "p63523AB"; a negative hashCode keeps its minus sign.
			fields[FILE_NAME] = "p" + name.hashCode() + name.replaceAll("\\W", "");
			fields[NAME] = name;
			fields[TYPE] = String.valueOf(type);
			fields[LATITUDE] = String.valueOf(latitude);
			fields[LONGITUDE] = String.valueOf(longitude);
			fields[RADIUS] = String.valueOf(radius);
			fields[AUDIO_FILE] = audioFile;
		}

		/**
		 * Returns the point so calls can be chained; the index is one of the field constants and
		 * the value is stored unchanged.
		 */
		public Point set(int field, String value) {
			fields[field] = value;
			return this;
		}
	}

	/** Resets the helper's state and registers the engine messages of assets/audio with the MediaPlayer shadow. */
	public static void setUp() {
		// A fresh start of the app: no screen, no service, unlicensed
		MainActivity.instance = null;
		MainService.instance = null;
		ActivityManualLicensing.isLicensed = false;
		MainService.engineSettingsPrefs = null;
		MainService.audioSettingsPrefs = null;
		MainService.gpsSettingsOpened = false;
		MainService.logLines.clear();
		// These two statics are private, so they are cleared by reflection; otherwise a toast or
		// audio manager from an earlier test's application would carry over.
		ReflectionHelpers.setStaticField(MainService.class, "toast", null);
		ReflectionHelpers.setStaticField(MainService.class, "audioManager", null);
		// Cleared here so a test's assertions see only the sounds started during that test.
		played.clear();
		lastStarted = null;
		Context context = RuntimeEnvironment.getApplication();
		// An asset reaches MediaPlayer as a file descriptor and offset: name it by its offset.
		final Map<Long, String> assetsByOffset = new HashMap<Long, String>();
		for (String message : ENGINE_MESSAGES) {
			try (AssetFileDescriptor descriptor = context.getAssets().openFd("audio/" + message + ".mp3")) {
				// The start offset tells the assets apart because the transform below receives
				// only a descriptor and an offset, never the asset name.
				assetsByOffset.put(descriptor.getStartOffset(), message);
			} catch (IOException e) {
				throw new AssertionError(e);
			} catch (RuntimeException e) {
				// An exception thrown while closing the descriptor is turned into a failure that
				// names the JVM option it needs.
				throw new AssertionError("closing an asset needs --add-opens=java.base/java.io=ALL-UNNAMED (surefire argLine)", e);
			}
		}
		// When the app sets an asset as a data source, this turns the descriptor and offset into
		// "asset:<message>", which matches the sources registered below; an unknown offset keeps a
		// "fd:offset" form that no media info is registered under.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(java.io.FileDescriptor fd, long offset) {
				String name = assetsByOffset.get(offset);
				return name != null ? "asset:" + name : fd + ":" + offset;
			}
		});
		// Two assets at the same offset would collapse into one map entry, so a size below the
		// message count means the sounds could not be told apart.
		if (assetsByOffset.size() != ENGINE_MESSAGES.length)
			throw new AssertionError("assets are not told apart by offset: " + assetsByOffset);
		for (String message : ENGINE_MESSAGES) {
			register(DataSource.toDataSource("asset:" + message), message);
		}
	}

	private static void register(DataSource source, final String name) {
		// Every sound lasts AUDIO_MS and is registered with a zero second argument, with one event
		// scheduled at 1 ms into playback.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 0);
		// Playback events fire after the start (1 ms in), maybe more than once: one entry per data source set
		info.scheduleEventAtOffset(1, new ShadowMediaPlayer.MediaEvent() {
			@Override
			public void run(android.media.MediaPlayer mp, ShadowMediaPlayer smp) {
				// The source is compared by reference with the one shared lastStarted. A repeated
				// event for the same source object is dropped, while a source from this or any
				// other player is recorded.
				if (smp.getDataSource() != lastStarted) {
					lastStarted = smp.getDataSource();
					played.add(name);
				}
			}
		});
		ShadowMediaPlayer.addMediaInfo(source, info);
	}

	/** Makes an audio file on disk and registers it with the MediaPlayer shadow; returns its absolute path. */
	public static String audioFile(String name) {
		// The file is written in the app's own files directory, and an existing file of that name
		// is overwritten.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Only the bytes ID3 are written: the shadow never decodes the file and plays it by
			// the MediaInfo registered below.
			out.write(new byte[] { 'I', 'D', '3' });
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		// It is registered under its absolute path, so played records that path, the same string
		// returned to the caller for use as a point's audio file.
		register(DataSource.toDataSource(file.getAbsolutePath()), file.getAbsolutePath());
		return file.getAbsolutePath();
	}

	/**
	 * Adds a route to the route list (or replaces the one with this id) and writes its point file,
	 * as MainActivity.saveRoutes and the route view do: each entry followed by "<>".
	 */
	public static void writeRoute(String id, String name, Point... points) {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences routes = context.getSharedPreferences(ROUTES_PREFS, 0);
		String[] keys = { POINT_KEYS[FILE_NAME], POINT_KEYS[NAME], POINT_KEYS[DETAILS1], POINT_KEYS[DETAILS2] };
		List<List<String>> lists = new ArrayList<List<String>>();
		for (String key : keys) {
			List<String> list = new ArrayList<String>();
			// A limit of -1 keeps trailing empties. Because every entry ends in "<>", the last
			// piece is always empty and is skipped: "a<>b<>" splits to a, b, "" and keeps a and b,
			// while an unset key "" keeps nothing.
			String[] data = routes.getString(key, "").split("<>", -1);
			for (int i = 0; i < data.length - 1; i++)
				list.add(data[i]);
			lists.add(list);
		}
		// The route is looked up by id in the file name list only, and that index is then used in
		// all four lists, which are assumed to be parallel.
		int index = lists.get(0).indexOf(id);
		String[] values = { id, name, "", "" };
		for (int j = 0; j < keys.length; j++) {
			if (index == -1)
				lists.get(j).add(values[j]);
			else
				lists.get(j).set(index, values[j]);
		}
		SharedPreferences.Editor editor = routes.edit();
		for (int j = 0; j < keys.length; j++)
			editor.putString(keys[j], join(lists.get(j)));
		// commit writes synchronously, so the app sees the route as soon as this returns.
		editor.commit();

		// The points go into a preferences file named after the route id. All 29 keys are
		// rewritten, so earlier points of that route are replaced, and a route with no points gets
		// empty strings.
		SharedPreferences.Editor pointEditor = context.getSharedPreferences(id, 0).edit();
		for (int j = 0; j < POINT_KEYS.length; j++) {
			StringBuilder builder = new StringBuilder();
			for (Point point : points)
				builder.append(point.fields[j]).append("<>");
			pointEditor.putString(POINT_KEYS[j], builder.toString());
		}
		pointEditor.commit();
	}

	/**
	 * Every element is followed by "<>", including the last; an empty list gives "".
	 */
	private static String join(List<String> list) {
		StringBuilder builder = new StringBuilder();
		for (String value : list)
			builder.append(value).append("<>");
		return builder.toString();
	}

	/**
	 * Saves the selection as MainActivity.saveSelectedRoutes: main up, main down, then up to four
	 * extra up and four extra down route ids; null or missing slots are "No Route Selected".
	 */
	public static void selectRoutes(String mainUp, String mainDown, String... extras) {
		// There are 10 slots: main up, main down, four extra up and four extra down. More than 8
		// extras throws, and an extra down slot is reached only by passing four extras for the up
		// slots first, null where none is wanted.
		String[] slots = new String[10];
		slots[0] = mainUp;
		slots[1] = mainDown;
		for (int i = 0; i < extras.length; i++)
			slots[2 + i] = extras[i];
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < slots.length; i++)
			builder.append(i == 0 ? "" : "<>").append(slots[i] == null ? "No Route Selected" : slots[i]);
		RuntimeEnvironment.getApplication().getSharedPreferences(SELECTED_PREFS, 0).edit()
				.putString(SELECTED_KEY, builder.toString()).commit();
	}

	public static LocationManager locationManager() {
		// This is the instance whose shadow the fix and satellites methods drive.
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * One GPS fix from the GPS provider, one second after the last (the announcer asks for 1 s
	 * updates): the main looper is advanced 1 s, the fix delivered, the app's threads waited for.
	 */
	public static void fix(double latitude, double longitude, float speedMps, float accuracy) {
		// The clock moves before the fix, so consecutive fixes are 1 s apart on the looper's
		// clock.
		idle(1000);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setSpeed(speedMps);
		location.setAccuracy(accuracy);
		// Wall time and elapsed realtime are both read after the advance, so they follow the
		// looper clock that Robolectric drives.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The fix goes to listeners registered for the GPS provider; settle then waits for
		// whatever work they start.
		shadowOf(locationManager()).simulateLocation(location);
		settle();
	}

	/**
	 * A satellite status event: count GPS satellites seen, the first usedInFix of them used in the
	 * fix. GpsStatus listeners get GPS_EVENT_SATELLITE_STATUS; then the app's threads are waited for.
	 */
	public static void satellites(int count, int usedInFix) {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int i = 0; i < count; i++)
			builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30F, 45F, 90F, true, true, i < usedInFix, false, 0F,
					false, 0F);
		GnssStatus status = builder.build();
		// This cast throws ClassCastException unless the test class's @Config installs
		// GpsStatusShadow.
		GpsStatusShadow shadow = (GpsStatusShadow) org.robolectric.shadow.api.Shadow.extract(locationManager());
		// The status is kept so a listener that calls getGpsStatus during the event below reads
		// these satellites.
		shadow.gnssStatus = status;
		shadow.simulateGnssStatus(status);
		// After the GNSS callbacks, the older GpsStatus listeners are told of a satellite status
		// change; the iteration runs over a copy, so a listener may remove itself.
		for (GpsStatus.Listener listener : shadow.gpsListeners)
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		settle();
	}

	/** Advances the main looper's clock by ms, running what falls due. */
	public static void idle(long ms) {
		// Tasks whose time falls within the advance run during this call, in time order.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * Waits (at most 5 s) until no other thread runs the app's code, running the main looper's due
	 * tasks meanwhile, so that results the background threads post are shown.
	 */
	public static void settle() {
		// The loop allows 1000 rounds of 5 ms, about 5 s. The looper is run a second time and
		// checked again after a quiet check, because the tasks it runs can start new threads.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!appThreadRunning()) {
				shadowOf(Looper.getMainLooper()).idle();
				if (!appThreadRunning())
					return;
			}
			sleep(5);
		}
		throw new AssertionError("the app's background threads did not finish in 5 s");
	}

	// A thread runs the app's code when one of its frames is the app's, or, just started by the
	// app (new Thread(...) names it Thread-N), when it has no frame outside java.lang.Thread yet.
	private static boolean appThreadRunning() {
		// This is a snapshot of the threads at this moment; a thread started just afterwards is
		// caught on the next round.
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			Thread thread = entry.getKey();
			// The caller is skipped because it runs this helper, which sits in the app's package
			// and would otherwise always count.
			if (thread == Thread.currentThread() || !thread.isAlive())
				continue;
			boolean starting = thread.getName().matches("Thread-\\d+");
			for (StackTraceElement element : entry.getValue()) {
				String name = element.getClassName();
				// Any frame in the package counts, including this helper's own classes on another
				// thread.
				if (name.startsWith("com.gallenex.androidbus."))
					return true;
				// starting stays true only if every frame is java.lang.Thread, or if the thread
				// reports no frames at all.
				if (!name.equals("java.lang.Thread"))
					starting = false;
			}
			if (starting)
				return true;
		}
		return false;
	}

	/** Waits (at most 5 s) for a condition, running the main looper meanwhile. */
	public static void waitFor(Callable<Boolean> condition) {
		try {
			// The condition is checked before each sleep, so a condition already true returns at
			// once; otherwise there are up to 250 rounds of 20 ms.
			for (int i = 0; i < 250 && !condition.call(); i++) {
				sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// This final check gives the failure message. An AssertionError is an Error, not an
			// Exception, so it passes the catch below unwrapped, while an exception thrown by the
			// condition is wrapped.
			assertTrue("condition not met in 5 s", condition.call());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * LocationManager as the framework serves an app that targets API 30 (this app does): GpsStatus
	 * listeners are accepted and getGpsStatus reports the last GNSS status. Robolectric refuses the
	 * GpsStatus calls from API 31 on whatever the target, and has no getGpsStatus.
	 */
	@Implements(LocationManager.class)
	public static class GpsStatusShadow extends ShadowLocationManager {
		/**
		 * Ordered in registration order for satellites to call back; the copy-on-write list lets a
		 * listener remove itself during that iteration.
		 */
		final List<GpsStatus.Listener> gpsListeners = new CopyOnWriteArrayList<GpsStatus.Listener>();
		/**
		 * This stays null until the first satellites call, and getGpsStatus then reports an empty
		 * status.
		 */
		GnssStatus gnssStatus = null;

		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			// A listener added twice is kept once, and the call always reports success.
			if (!gpsListeners.contains(listener))
				gpsListeners.add(listener);
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			gpsListeners.remove(listener);
		}

		@Implementation
		protected GpsStatus getGpsStatus(GpsStatus status) {
			GnssStatus current = gnssStatus != null ? gnssStatus : new GnssStatus.Builder().build();
			// Without a status to reuse a new one is created; otherwise the caller's object is
			// refilled through its setStatus method with the same arguments and returned.
			if (status == null)
				return GpsStatus.create(current, 0);
			ReflectionHelpers.callInstanceMethod(status, "setStatus", ReflectionHelpers.ClassParameter.from(GnssStatus.class, current),
					ReflectionHelpers.ClassParameter.from(int.class, 0));
			return status;
		}
	}
}

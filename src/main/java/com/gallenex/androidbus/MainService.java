/*
 * Runs a GPS bus stop announcer as an Android foreground service: route points are loaded from
 * per-route SharedPreferences, checked, then matched against live fused-location updates. Each GPS
 * status event posts an engine pass that first settles the travel direction, then tests every
 * point of the active route against radius, accuracy, time, speed, date and distance rules, and
 * queues the audio of each point that passes. One MediaPlayer plays point clips and asset engine
 * messages in turn, locked by flags that only its delayed completion callback releases. Static
 * fields share settings, volumes and display text with MainActivity; instance is valid from
 * onCreate to onDestroy.
 */
package com.gallenex.androidbus;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, GpsStatus.Listener {
    /**
     * Main-looper handler created in onCreate and set to null in onDestroy. Worker-thread and
     * timer code posts UI and listener work through it, and saveOdometer drops its periodic write
     * when it is null.
     */
    public static Handler mainHandler;
    /**
     * The running service, set in onCreate and cleared in onDestroy. Static helpers, the settings
     * listeners and MainActivity reach service state only through it and treat null as not
     * running.
     */
    public static MainService instance;
    /**
     * Lifetime odometer in meters, kept across runs. restoreSavedState seeds it from the saved
     * kilometer string (for example "12.34" becomes 12340) and addSegmentDistance adds every
     * accepted segment to it.
     */
    static float totalDistanceMeters;
    /**
     * Texts for the direction labels, set by refreshActivityDisplay from the detection mode and
     * the engine direction.
     */
    public static String directionModeText;
    public static String directionText;
    /**
     * Per-location log entries built by addLogEntry. When the list reaches 60 entries it is
     * emptied rather than trimmed, so after each update it holds between 1 and 60 entries.
     */
    public static List<String> logLines = new ArrayList<>();
    /**
     * Set to true once the user opens the location settings page from openLocationDialog.
     */
    public static boolean gpsSettingsOpened = false;
    /**
     * Status text shown in the real-time GPS dialog. Connection callbacks, updateGpsStatusMessage
     * and the stop path overwrite it, and the dialog re-reads it once a second.
     */
    private static String gpsStatusMessage = "???";
    /**
     * Number of consecutive agreeing direction samples that isDirectionConfirmed needs before the
     * engine starts in automatic mode; read from the engine settings, with 3 as the fallback for
     * empty or non-numeric text.
     */
    public static int directionConfirmCount = 3;
    /**
     * Minimum distance in meters that the second sample must keep from the nearest start point
     * before a direction is accepted. The up value is used when the nearest start belongs to the
     * up route, and the down value otherwise.
     */
    public static int upDetectionDistance = 100;
    public static int downDetectionDistance = 100;
    /**
     * Counts unforced saveOdometer calls; every 20th one writes the odometer and resets the count
     * to 0.
     */
    static int odometerSaveCounter = 0;
    /**
     * Display strings in kilometers (speed in km/h) shared with MainActivity;
     * refreshActivityDisplay copies them into the views.
     */
    public static String speedText = "0.00";
    public static String engineDistanceText = "0.00";
    public static String tripDistanceText = "0.00";
    public static String odometerText = "0.00";
    /**
     * -1 selects automatic direction detection, 1 forces the up route and 2 the down route.
     * decideCurrentEngineDirectionMode turns it into engineAutoSelectDirection and
     * engineCurrentDirection.
     */
    public static int directionDetectionMode = -1;
    /**
     * Default preferences and their change listener for the engine settings. Both are set once by
     * initAndReadSettingsActivityData, whose null check makes later calls do nothing.
     */
    public static SharedPreferences engineSettingsPrefs = null;
    public static SharedPreferences.OnSharedPreferenceChangeListener engineSettingsListener = null;
    /**
     * Audio switches. A mute flag only sets the player volume to 0, so the clip still plays and
     * the queue advances; a disable flag keeps the clip from being queued at all. muteAll and
     * disableAll cover both points and engine messages.
     */
    static boolean muteAll = false;
    static boolean disableAll = false;
    static boolean mutePoints = false;
    static boolean disablePoints = false;
    static boolean muteEngine = false;
    static boolean disableEngine = false;
    static boolean muteGpsSignalMessage = false;
    static boolean disableGpsSignalMessage = false;
    static SharedPreferences audioSettingsPrefs = null;
    static SharedPreferences.OnSharedPreferenceChangeListener audioSettingsListener = null;
    /**
     * Volume settings on the 0..50 scale that volumeToGain expects, where 50 gives full gain.
     * mainVolume is also used for the demo warning clip and whenever mute-all is switched off.
     */
    public static int mainVolume = 50;
    public static int pointVolume = 50;
    public static int engineVolume = 50;
    /**
     * Created together with audioFocusListener by initAudioManager on first use; every focus
     * request and abandon calls that method first.
     */
    private static AudioManager audioManager = null;
    private static AudioFocusListener audioFocusListener = null;
    /**
     * Audio focus settings for point clips and engine messages, mapped by toAudioFocusGain; empty
     * or non-numeric settings fall back to 2.
     */
    public static int pointAudioFocusMode = 2;
    public static int engineAudioFocusMode = 2;
    /**
     * Notification channel used by the foreground notification on Android O and later.
     */
    static String notificationChannelId = "bus_a_gps_msgs";
    /**
     * One Toast reused by showToast, so a new message replaces the text of a toast still on screen
     * instead of queueing another.
     */
    private static Toast toast = null;
    /**
     * Copied from currentLocation by updateCurrentValues. Radius checks and direction detection
     * measure from these values, not from the Location object.
     */
    double currentLatitude;
    double currentLongitude;
    LocationManager locationManager;
    String latitudeText;
    String latitudeDms;
    String longitudeText;
    String longitudeDms;
    String accuracyText;
    String altitudeText;
    String bearingText;
    String speedMpsText;
    String speedKmhText;
    String timeText;
    /**
     * Start (type 5) and end (type 6) points of the validated routes, sorted by splitUpRoutePoints
     * and splitDownRoutePoints. The Adcse lists keep only points whose excludeAdcse flag is false
     * and feed automatic direction detection; the plain lists keep all of them and feed the
     * overlap checks and the start-radius test.
     */
    List<RoutePoint> upAdcseStartPoints;
    /**
     * Set to a blank GPS location in onConnected and replaced by a copy of the first real-time
     * location in processRealtimeLocation; distanceText is measured from it.
     */
    Location startLocation;
    List<RoutePoint> upStartPoints;
    List<RoutePoint> upAdcseEndPoints;
    Location currentLocation;
    List<RoutePoint> upEndPoints;
    /**
     * Built lazily by buildGoogleApiClient; disconnectGoogleApiClient clears it only when it was
     * connected.
     */
    GoogleApiClient googleApiClient;
    List<RoutePoint> downAdcseStartPoints;
    LocationRequest locationRequest;
    List<RoutePoint> downStartPoints;
    List<RoutePoint> downAdcseEndPoints;
    List<RoutePoint> downEndPoints;
    /**
     * Chosen by findNearestRouteDirection: the nearest ADCSE start point and, from the same route,
     * the ADCSE end point farthest from the device.
     */
    RoutePoint nearestStartPoint;
    RoutePoint farthestEndPoint;
    /**
     * True from startAnnouncer until removeLocationUpdatesAndDisconnectIfRequired. Posted engine
     * passes, watchdog ticks and progress updates check it, so callbacks still queued after a stop
     * do nothing.
     */
    public boolean announcerRunning = false;
    /**
     * True while a watchdog tick is scheduled, so repeated startWatchDog calls keep a single
     * one-second chain.
     */
    boolean watchDogRunning = false;
    /**
     * Lets the stop path announce "GPS stopped" once per run; startAnnouncer sets it again when
     * GPS is enabled.
     */
    boolean gpsStopMessagePending = true;
    String gpsDataMode = "Cached";
    String satelliteCountText = "??";
    String distanceText = "0 Meters";
    String gpsProviderStatus = "Disconnected";
    /**
     * Reused output array for Location.distanceBetween; index 0 receives the distance in meters
     * from startLocation.
     */
    float[] distanceResults = new float[5];
    /**
     * Drift filter state for updateDistance. 0 means no threshold yet; any other value is the
     * distance in meters the device must move away from stationaryReference before movement counts
     * again.
     */
    float driftThreshold = 0.0F;
    float[] driftResults = null;
    /**
     * The most accurate location seen while stationary, and the latest moving location compared
     * against it. Both are cleared once the device has clearly left that spot.
     */
    Location stationaryReference = null;
    Location stationaryCurrent = null;
    /**
     * The baseline of the last accepted segment and the candidate end of the next one; the
     * baseline only moves when a segment is accepted.
     */
    Location lastDistanceLocation = null;
    Location newDistanceLocation = null;
    /**
     * True after a reset: the next location becomes the baseline and adds no distance.
     */
    boolean firstDistanceFix = true;
    /**
     * When false, updateDistance ignores every location; the reset methods set it back to true.
     */
    boolean distanceTrackingEnabled = true;
    float lastSegmentDistance = 0.0F;
    float[] segmentResults = new float[5];
    /**
     * Meters counted since the current route was started or changed; point OCD rules compare
     * against it.
     */
    float engineDistance = 0.0F;
    /**
     * Meters counted since the last full reset. Unlike engineDistance, it is kept by
     * resetAllEngineExecutionFlagsForRouteChange.
     */
    float tripDistance = 0.0F;
    float currentAccuracy = 0.0F;
    float currentSpeedKmh = 0.0F;
    /**
     * Speed in km/h truncated to a whole number. A value of 0 (below 1 km/h) counts as standing
     * still, both for distance tracking and for stop points.
     */
    float roundedSpeed = 0.0F;
    /**
     * Number of satellites listed in the last GpsStatus, whether or not they were used for the
     * position.
     */
    int satelliteCount = 0;
    boolean gpsEnabled = false;
    /**
     * Countdown and growth factor for the no-signal message. checkGpsSignal decrements the
     * countdown on each call that sees fewer than 4 satellites; when it runs out, the message
     * plays and the next wait becomes 20 times the incremented factor.
     */
    int gpsSignalCountdown = 20;
    int gpsSignalBackoff = 1;
    /**
     * True when the last GpsStatus had a satellite used for the position and listed at least 4
     * satellites; processRealtimeLocation does nothing while it is false.
     */
    boolean hasGpsFix = false;
    boolean startLocationSet = false;
    GpsStatus gpsStatus = null;
    /**
     * Unlicensed mode: the number of demo warnings requested and the engine-pass countdown to the
     * next one. Once four have been requested, the next clip completion stops the run.
     */
    int demoWarningCount = 0;
    int demoWarningCountdown = 300;
    /**
     * Lets the first real-time location of a run announce "GPS started"; the stop path sets it
     * back to true.
     */
    boolean gpsStartMessagePending = true;
    /**
     * The last six raw speeds in meters per second, oldest first.
     */
    List<Float> recentSpeeds = new ArrayList<>();
    /**
     * The real-time GPS dialog, the activity instance that showed it, and a flag that keeps
     * scheduleRealTimeDialogDismiss from stacking timers.
     */
    TextView realTimeDialogOkButton = null;
    Dialog realTimeDialog = null;
    MainActivity realTimeDialogActivity = null;
    boolean realTimeDialogClosing = false;
    /**
     * Validated route points: the main route followed by any selected extra routes, rebuilt by
     * validateUpRoute and validateDownRoute.
     */
    List<RoutePoint> upRoutePoints = null;
    List<RoutePoint> downRoutePoints = null;
    /**
     * isEngineStarted is set once a direction is known; engineIsBeingStarted guards startEngine
     * against reentry.
     */
    boolean isEngineStarted = false;
    boolean engineIsBeingStarted = false;
    /**
     * 0 means unknown, 1 up and 2 down.
     */
    int engineCurrentDirection = 0;
    boolean engineAutoSelectDirection = true;
    /**
     * Consecutive direction samples that agreed; a rejected sample resets it to 0.
     */
    int directionConfirmations = 0;
    /**
     * Two distance samples from nearestStartPoint and farthestEndPoint, taken about 5 seconds
     * apart; -1 means not yet taken.
     */
    float firstStartDistance = -1.0F;
    float secondStartDistance = -1.0F;
    float firstEndDistance = -1.0F;
    float secondEndDistance = -1.0F;
    /**
     * Start of the current detection window in milliseconds since the epoch, with 0 meaning no
     * window; postponeDetection pushes it forward to delay the next sample.
     */
    long detectionStartTime = 0L;
    long detectionCurrentTime = 0L;
    /**
     * Points of the current trip whose isCompleted reported true after playing; its size drives
     * the route progress bar.
     */
    List<RoutePoint> engineCurrentRouteExecutedPoints = null;
    /**
     * Per-trip copies of the validated up or down route; the engine and the player callback mark
     * these objects.
     */
    List<RoutePoint> engineCurrentRoute = null;
    /**
     * Set during an executeEngine loop, so a pass that arrives while one is running returns at
     * once.
     */
    boolean engineBusy = false;
    float[] pointDistanceResults = new float[5];
    /**
     * Player lock shared by point clips and engine messages. It is set when a clip starts and
     * cleared only by the completion callback, so at most one clip plays at a time.
     */
    boolean engineAPointIsBeingExecuted = false;
    /**
     * Points that passed all checks and wait for the player, in the order they passed.
     */
    List<RoutePoint> enginePointExecutionQueue = null;
    RoutePoint currentExecutingPoint = null;
    /**
     * 1 when the player holds a point clip and 2 for an engine message; it chooses which volume
     * and mute settings onPrepared applies.
     */
    int currentAudioType = 1;
    /**
     * Makes the completion callback hand over to the message queue instead of marking the current
     * point as played.
     */
    boolean skipOnCompletionForEngineMessage = false;
    /**
     * Pause in milliseconds after a clip ends before the next step runs.
     */
    int completionDelayMs = 1500;
    /**
     * Single player for every clip, created on first use. completionListener is kept so the error
     * path can run the same completion logic.
     */
    MediaPlayer mediaPlayer = null;
    MediaPlayer.OnCompletionListener completionListener = null;
    /**
     * Last engine message requested, recorded even when playback is disabled; isDemoVersion
     * compares it with the demo warning.
     */
    EngineMessage lastEngineMessage = EngineMessage.engineStarted;
    boolean engineMessageIsBeingExecuted = false;
    List<EngineMessage> engineMessageQueue = null;
    /**
     * True while the no-signal message is the clip being played, so muteGpsSignalMessage can
     * silence just that clip.
     */
    boolean gpsSignalMessagePlaying = false;
    /**
     * Set by startEngine while the engine is not started; resetStartDisplay zeroes the start
     * counters once and clears it.
     */
    boolean startDisplayPending = false;
    /**
     * Value of the engine progress bar, from 0 to 100 in steps of 10.
     */
    int engineProgress = 0;
    /**
     * Points parsed from the selected main routes and from the extra routes; each extra list
     * collects points from several route files.
     */
    List<RoutePoint> mainUpRoutePoints = null;
    List<RoutePoint> mainDownRoutePoints = null;
    List<RoutePoint> extraUpRoutePoints = null;
    List<RoutePoint> extraDownRoutePoints = null;
    /**
     * Keys under which each route's own SharedPreferences file stores one field for all its
     * points, as a single string joined with "<>", with one entry per point in the same order.
     */
    String keyFileNames = "com.gallenex.androidbusroot_names_file_names_pref_key";
    String keyNames = "com.gallenex.androidbusroot_names_pref_key";
    String keyDetails1 = "com.gallenex.androidbusroot_details_1_pref_key";
    String keyDetails2 = "com.gallenex.androidbusroot_details_2_pref_key";
    String keyPointType = "com.gallenex.androidbusroot_details_point_type_pref_key";
    String keyLatitudes = "com.gallenex.androidbusroot_details_point_latitudes_pref_key";
    String keyLongitudes = "com.gallenex.androidbusroot_details_point_longitudes_pref_key";
    String keyTolerances = "com.gallenex.androidbusroot_details_point_tolerences_pref_key";
    String keyAudioFiles = "com.gallenex.androidbusroot_details_point_audiofiles_pref_key";
    String keyPointStatus = "com.gallenex.androidbusroot_details_point_pointstatus_pref_key";
    String keyFromTime = "com.gallenex.androidbusroot_details_point_from_time_pref_key";
    String keyToTime = "com.gallenex.androidbusroot_details_point_to_time_pref_key";
    String keyFromSpeed = "com.gallenex.androidbusroot_details_point_from_speed_pref_key";
    String keyToSpeed = "com.gallenex.androidbusroot_details_point_to_speed_pref_key";
    String keyDelay = "com.gallenex.androidbusroot_details_point_delay_pref_key";
    String keyPriority = "com.gallenex.androidbusroot_details_point_priority_pref_key";
    String keyFromAccuracy = "com.gallenex.androidbusroot_details_point_from_accu_pref_key";
    String keyToAccuracy = "com.gallenex.androidbusroot_details_point_to_accur_pref_key";
    String keyFromDate = "com.gallenex.androidbusroot_details_point_from_date_pref_key";
    String keyToDate = "com.gallenex.androidbusroot_details_point_to_date_pref_key";
    String keyOnEveryDates = "com.gallenex.androidbusroot_details_point_on_every_dates_pref_key";
    String keyOnEveryMonths = "com.gallenex.androidbusroot_details_point_on_every_months_pref_key";
    String keyOnEveryDays = "com.gallenex.androidbusroot_details_point_on_every_days_pref_key";
    String keyRepeatTimes = "com.gallenex.androidbusroot_details_point_repeat_n_times_pref_key";
    String keyRepeatForever = "com.gallenex.androidbusroot_details_point_repeat_for_ever_pref_key";
    String keyFromOcd = "com.gallenex.androidbusroot_details_point_from_ocd_pref_key";
    String keyToOcd = "com.gallenex.androidbusroot_details_point_to_ocd_pref_key";
    String keyOnEveryOcd = "com.gallenex.androidbusroot_details_point_on_every_ocd_pref_key";
    String keyExcludeAdcse = "com.gallenex.androidbusroot_details_point_exclude_adcse_pref_key";
    /**
     * Parallel lists holding the raw field strings of the route file read last; index i of every
     * list belongs to the same point.
     */
    List<String> pointFileNames = null;
    List<String> pointNames = null;
    List<String> pointDetails1 = null;
    List<String> pointDetails2 = null;
    List<String> pointTypes = null;
    List<String> pointLatitudes = null;
    List<String> pointLongitudes = null;
    List<String> pointTolerances = null;
    List<String> pointAudioFiles = null;
    List<String> pointStatuses = null;
    List<String> pointFromTimes = null;
    List<String> pointToTimes = null;
    List<String> pointFromSpeeds = null;
    List<String> pointToSpeeds = null;
    List<String> pointDelays = null;
    List<String> pointPriorities = null;
    List<String> pointFromAccuracies = null;
    List<String> pointToAccuracies = null;
    List<String> pointFromDates = null;
    List<String> pointToDates = null;
    List<String> pointOnEveryDates = null;
    List<String> pointOnEveryMonths = null;
    List<String> pointOnEveryDays = null;
    List<String> pointRepeatTimes = null;
    List<String> pointRepeatForever = null;
    List<String> pointFromOcds = null;
    List<String> pointToOcds = null;
    List<String> pointOnEveryOcds = null;
    List<String> pointExcludeAdcse = null;
    /**
     * Which slots of the saved route selection named an existing route; set by
     * retrievePointsFromDiskFilesToRouteLists.
     */
    boolean isUpRouteSelected = false;
    boolean isDownRouteSelected = false;
    boolean isExtraUpRouteSelected = false;
    boolean isExtraDownRouteSelected = false;
    /**
     * SharedPreferences file and keys of the route list; each value is a "<>"-joined list with one
     * entry per route.
     */
    String routeNamesPrefName = "com.gallenex.androidbusroot_names_pref_name";
    String routeKeyFileNames = "com.gallenex.androidbusroot_names_file_names_pref_key";
    String routeKeyNames = "com.gallenex.androidbusroot_names_pref_key";
    String routeKeyDetails1 = "com.gallenex.androidbusroot_details_1_pref_key";
    String routeKeyDetails2 = "com.gallenex.androidbusroot_details_2_pref_key";
    List<String> routeFileNames = null;
    List<String> routeNames = null;
    List<String> routeDetails1 = null;
    List<String> routeDetails2 = null;
    /**
     * Debug dialog state. The Editable fields are the live text of each dialog's EditText, and the
     * showing flags tell the updaters whether to write into them.
     */
    boolean allLogsDialogShowing;
    Editable logsText;
    TextView logsOkButton;
    EditText logsEditText;
    Dialog logsDialog;
    boolean engineFieldsDialogShowing;
    TextView engineFieldsOkButton;
    EditText engineFieldsEditText;
    Dialog engineFieldsDialog;
    String engineFieldsText;
    boolean engineMethodsDialogShowing;
    Editable engineMethodsText;
    TextView engineMethodsOkButton;
    EditText engineMethodsEditText;
    Dialog engineMethodsDialog;
    private PowerManager powerManager;
    /**
     * Partial wake lock, held from onStartCommand until the stop path releases it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * True once processRealtimeLocation has started the foreground notification;
     * stopForegroundNotification clears it.
     */
    boolean isForeground;

    /**
     * Sets the dialog, wake lock and foreground fields to their idle values. The service cannot be
     * used until onCreate publishes it.
     */
    public MainService() {
        allLogsDialogShowing = false;
        logsText = null;
        logsOkButton = null;
        logsEditText = null;
        logsDialog = null;
        engineFieldsDialogShowing = false;
        engineFieldsOkButton = null;
        engineFieldsEditText = null;
        engineFieldsDialog = null;
        engineFieldsText = "";
        engineMethodsDialogShowing = false;
        engineMethodsText = null;
        engineMethodsOkButton = null;
        engineMethodsEditText = null;
        engineMethodsDialog = null;
        powerManager = null;
        wakeLock = null;
        isForeground = false;
    }

    /**
     * Restores saved state when no service is running. Then, if MainActivity shows the main
     * display, it posts to the UI thread a copy of the speed, direction, distance and odometer
     * text into the views. In automatic mode the direction text appears only once the engine has
     * chosen direction 1 or 2.
     */
    public static void refreshActivityDisplay(Context context) {
        // Acts only while instance is null, so a stopped service still shows the saved odometer
        // and mode.
        restoreSavedState(context);
        MainActivity activity = MainActivity.instance;
        if (activity != null) {
            activity.findDisplayViews();
            if (activity.subLayout1Shown) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.instance.speedTextView.setText(MainService.speedText);
                        // -1 means automatic: the spinner shows until a direction is chosen. In
                        // manual mode every value other than 1 is shown as Down.
                        if (MainService.directionDetectionMode == -1) {
                            MainService.directionModeText = "Automatic";
                            MainService service = MainService.instance;
                            if (service != null) {
                                int direction = service.engineCurrentDirection;
                                if (direction == 1) {
                                    MainActivity.instance.directionProgressBar.setVisibility(View.GONE);
                                    MainActivity.instance.directionTextView.setVisibility(View.VISIBLE);
                                    MainService.directionText = "Up";
                                } else if (direction == 2) {
                                    MainActivity.instance.directionProgressBar.setVisibility(View.GONE);
                                    MainActivity.instance.directionTextView.setVisibility(View.VISIBLE);
                                    MainService.directionText = "Down";
                                } else {
                                    MainActivity.instance.directionProgressBar.setVisibility(View.VISIBLE);
                                    MainActivity.instance.directionTextView.setVisibility(View.GONE);
                                }
                            } else {
                                MainActivity.instance.directionProgressBar.setVisibility(View.VISIBLE);
                                MainActivity.instance.directionTextView.setVisibility(View.GONE);
                            }
                        } else {
                            MainService.directionModeText = "Manual";
                            MainActivity.instance.directionProgressBar.setVisibility(View.GONE);
                            MainActivity.instance.directionTextView.setVisibility(View.VISIBLE);
                            if (MainService.directionDetectionMode != 1) {
                                MainService.directionText = "Down";
                            } else {
                                MainService.directionText = "Up";
                            }
                        }
                        MainActivity.instance.directionModeLabel.setText(MainService.directionModeText);
                        MainActivity.instance.directionTextView.setText(MainService.directionText);
                        // Without a running service, the distance fields fall back to "0.00"
                        // instead of stale text.
                        MainService service = MainService.instance;
                        String text = "0.00";
                        if (service != null) {
                            MainActivity.instance.engineDistanceTextView.setText(MainService.engineDistanceText);
                        } else {
                            MainActivity.instance.engineDistanceTextView.setText("0.00");
                        }
                        TextView view;
                        if (MainService.instance != null) {
                            view = MainActivity.instance.tripDistanceTextView;
                            text = MainService.tripDistanceText;
                        } else {
                            view = MainActivity.instance.tripDistanceTextView;
                        }
                        view.setText(text);
                        MainActivity.instance.beginningOdometerView.setText(MainService.odometerText);
                    }
                });
            }
        }
    }

    /**
     * Applies the engine volume only while the player holds an engine message. While the demo
     * warning is the last requested message, the main volume is used instead, so the warning plays
     * at that level.
     */
    public static void applyEngineVolume() {
        if (muteAll) {
            return;
        }
        MainService service = instance;
        if (service != null && service.currentAudioType == 2 && service.mediaPlayer != null) {
            float level = volumeToGain(service.isDemoVersion() ? mainVolume : engineVolume);
            instance.mediaPlayer.setVolume(level, level);
        }
    }

    // Maps a 0..50 volume setting to a logarithmic player gain.
    static float volumeToGain(int volume) {
        // Example: 50 is read as 49, giving 1 - ln(1)/ln(50) = 1.0; 25 gives 1 - ln(25)/ln(50) ≈
        // 0.18; 0 gives 0. Reading 50 as 49 keeps ln(0) out of the formula.
        return 1.0F - (float) (Math.log(50 - (volume == 50 ? 49 : volume)) / Math.log(50.0));
    }

    /**
     * Advances the progress bar by 10 per call while the announcer runs: 10, 20 ... 100, then the
     * call that finds 100 returns 0 and the cycle restarts. While the announcer is stopped it
     * returns 0.
     */
    private int nextEngineProgress() {
        int progress;
        if (announcerRunning && (progress = engineProgress) != 100) {
            progress += 10;
            engineProgress = progress;
        } else {
            engineProgress = 0;
        }
        return engineProgress;
    }

    /**
     * Sets the main volume on the player whatever clip is loaded; applyMuteAllSetting uses it when
     * mute-all is turned off.
     */
    public static void applyMainVolume() {
        MainService service = instance;
        if (service != null && service.mediaPlayer != null) {
            float level = volumeToGain(mainVolume);
            instance.mediaPlayer.setVolume(level, level);
        }
    }

    /**
     * Applies the point volume only while the player holds a point clip and mute-all is off.
     */
    public static void applyPointVolume() {
        if (muteAll) {
            return;
        }
        MainService service = instance;
        if (service != null && service.currentAudioType == 1 && service.mediaPlayer != null) {
            float level = volumeToGain(pointVolume);
            instance.mediaPlayer.setVolume(level, level);
        }
    }

    /**
     * Loads the audio settings once per process, since the null check on audioSettingsPrefs makes
     * later calls do nothing. It also builds the listener that keeps the static flags in step with
     * later preference changes.
     */
    public static void initAndReadAudioSettingsActivityData(Context context) {
        Log.e("MainService: ", "initAndReadAudioSettingsActivityData()");
        if (audioSettingsPrefs == null) {
            // The preferences are stored in the field during the first read; the listener reads
            // every later change through that field.
            muteAll = (audioSettingsPrefs = PreferenceManager.getDefaultSharedPreferences(context))
                    .getBoolean(ActivityAudioSettings.keyMuteAll, false);
            disableAll = audioSettingsPrefs.getBoolean(ActivityAudioSettings.keyDisableAll, false);
            mutePoints = audioSettingsPrefs.getBoolean(ActivityAudioSettings.keyMutePoints, false);
            disablePoints = audioSettingsPrefs.getBoolean(ActivityAudioSettings.keyDisablePoints, false);
            muteEngine = audioSettingsPrefs.getBoolean(ActivityAudioSettings.keyMuteEngine, false);
            disableEngine = audioSettingsPrefs.getBoolean(ActivityAudioSettings.keyDisableEngine, false);
            muteGpsSignalMessage = audioSettingsPrefs.getBoolean(ActivityAudioSettings.keyMuteGpsSignalMessage, false);
            disableGpsSignalMessage = audioSettingsPrefs.getBoolean(ActivityAudioSettings.keyDisableGpsSignalMessage,
                    false);
            // Volumes are loaded by VolumeControlPreference, not here.
            VolumeControlPreference.loadVolumeSettings(context);
            String pointFocus = audioSettingsPrefs.getString(ActivityAudioSettings.keyPointAudioFocus, "2");
            // An empty or non-numeric setting falls back to focus mode 2, as does an absent key
            // through the default.
            try {
                if (pointFocus.equals("")) {
                    pointAudioFocusMode = 2;
                } else {
                    pointAudioFocusMode = Integer.valueOf(pointFocus);
                }
            } catch (NumberFormatException e) {
                pointAudioFocusMode = 2;
            }
            String engineFocus = audioSettingsPrefs.getString(ActivityAudioSettings.keyEngineAudioFocus, "2");
            try {
                if (engineFocus.equals("")) {
                    engineAudioFocusMode = 2;
                } else {
                    engineAudioFocusMode = Integer.valueOf(engineFocus);
                }
            } catch (NumberFormatException e) {
                engineAudioFocusMode = 2;
            }
            // Each key updates only its own field. Mute changes also re-apply the volume of the
            // clip that is playing, so a mute takes effect mid-clip. Disable changes only affect
            // clips that are not yet queued.
            audioSettingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                    Log.e("MainService: ", "mSharedPrefListenerAudioChanged()");
                    if (key.equals(ActivityAudioSettings.keyMuteAll)) {
                        MainService.muteAll = MainService.audioSettingsPrefs.getBoolean(ActivityAudioSettings.keyMuteAll,
                                false);
                        MainService service = MainService.instance;
                        if (service != null) {
                            service.applyMuteAllSetting();
                        }
                    }
                    // This chain is separate from the mute-all test above. A mute-all key matches
                    // none of its branches and ends at the final return.
                    if (key.equals(ActivityAudioSettings.keyDisableAll)) {
                        MainService.disableAll = MainService.audioSettingsPrefs
                                .getBoolean(ActivityAudioSettings.keyDisableAll, false);
                    } else if (key.equals(ActivityAudioSettings.keyMutePoints)) {
                        MainService.mutePoints = MainService.audioSettingsPrefs
                                .getBoolean(ActivityAudioSettings.keyMutePoints, false);
                        MainService service = MainService.instance;
                        if (service != null) {
                            service.applyPointAudioSettings();
                        }
                    } else if (key.equals(ActivityAudioSettings.keyDisablePoints)) {
                        MainService.disablePoints = MainService.audioSettingsPrefs
                                .getBoolean(ActivityAudioSettings.keyDisablePoints, false);
                    } else {
                        // Engine mute and no-signal mute share the closing
                        // applyEngineAudioSettings call; every other key returns before it.
                        MainService service;
                        if (key.equals(ActivityAudioSettings.keyMuteEngine)) {
                            MainService.muteEngine = MainService.audioSettingsPrefs
                                    .getBoolean(ActivityAudioSettings.keyMuteEngine, false);
                            service = MainService.instance;
                            if (service == null) {
                                return;
                            }
                        } else {
                            if (key.equals(ActivityAudioSettings.keyDisableEngine)) {
                                MainService.disableEngine = MainService.audioSettingsPrefs
                                        .getBoolean(ActivityAudioSettings.keyDisableEngine, false);
                                return;
                            }
                            if (!key.equals(ActivityAudioSettings.keyMuteGpsSignalMessage)) {
                                if (key.equals(ActivityAudioSettings.keyDisableGpsSignalMessage)) {
                                    MainService.disableGpsSignalMessage = MainService.audioSettingsPrefs
                                            .getBoolean(ActivityAudioSettings.keyDisableGpsSignalMessage, false);
                                    return;
                                }
                                if (key.equals(ActivityAudioSettings.keyPointAudioFocus)) {
                                    String value = MainService.audioSettingsPrefs
                                            .getString(ActivityAudioSettings.keyPointAudioFocus, "2");
                                    try {
                                        if (value.equals("")) {
                                            MainService.pointAudioFocusMode = 2;
                                            return;
                                        }
                                        MainService.pointAudioFocusMode = Integer.valueOf(value);
                                        return;
                                    } catch (NumberFormatException e) {
                                        MainService.pointAudioFocusMode = 2;
                                        return;
                                    }
                                }
                                if (key.equals(ActivityAudioSettings.keyEngineAudioFocus)) {
                                    String value = MainService.audioSettingsPrefs
                                            .getString(ActivityAudioSettings.keyEngineAudioFocus, "2");
                                    try {
                                        if (value.equals("")) {
                                            MainService.engineAudioFocusMode = 2;
                                            return;
                                        }
                                        MainService.engineAudioFocusMode = Integer.valueOf(value);
                                        return;
                                    } catch (NumberFormatException e) {
                                        MainService.engineAudioFocusMode = 2;
                                        return;
                                    }
                                }
                                return;
                            }
                            MainService.muteGpsSignalMessage = MainService.audioSettingsPrefs
                                    .getBoolean(ActivityAudioSettings.keyMuteGpsSignalMessage, false);
                            service = MainService.instance;
                            if (service == null) {
                                return;
                            }
                        }
                        service.applyEngineAudioSettings();
                    }
                }
            };
        }
    }

    /**
     * Loads the engine settings once per process and builds their change listener. Each numeric
     * setting falls back to its default (100 m, 100 m, 3 confirmations, automatic mode) when empty
     * or not a number.
     */
    public static void initAndReadSettingsActivityData(Context context) {
        debugLog("MainService: ", "initAndReadSettingsActivityData()");
        if (engineSettingsPrefs == null) {
            String upDistance = (engineSettingsPrefs = PreferenceManager.getDefaultSharedPreferences(context))
                    .getString(ActivityEngineSettings.keyUpDetectionDistance, "100");
            try {
                if (upDistance.equals("")) {
                    upDetectionDistance = 100;
                } else {
                    upDetectionDistance = Integer.valueOf(upDistance);
                }
            } catch (NumberFormatException e) {
                upDetectionDistance = 100;
            }
            String downDistance = engineSettingsPrefs.getString(ActivityEngineSettings.keyDownDetectionDistance, "100");
            try {
                if (downDistance.equals("")) {
                    downDetectionDistance = 100;
                } else {
                    downDetectionDistance = Integer.valueOf(downDistance);
                }
            } catch (NumberFormatException e) {
                downDetectionDistance = 100;
            }
            String confirmCount = engineSettingsPrefs.getString(ActivityEngineSettings.keyDirectionConfirmCount, "3");
            try {
                if (confirmCount.equals("")) {
                    directionConfirmCount = 3;
                } else {
                    directionConfirmCount = Integer.valueOf(confirmCount);
                }
            } catch (NumberFormatException e) {
                directionConfirmCount = 3;
            }
            String detectionMode = engineSettingsPrefs.getString(ActivityEngineSettings.keyDirectionDetectionMode, "-1");
            try {
                if (detectionMode.equals("")) {
                    directionDetectionMode = -1;
                } else {
                    directionDetectionMode = Integer.valueOf(detectionMode);
                }
            } catch (NumberFormatException e) {
                directionDetectionMode = -1;
            }
            // A change of detection mode restarts direction detection. Engine flags are reset and
            // the mode is decided again, then the display is refreshed with the service as
            // context, or with the activity when no service is running.
            engineSettingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                    MainService.debugLog("MainService: ", "onSharedPreferenceChanged()");
                    if (key.equals(ActivityEngineSettings.keyUpDetectionDistance)) {
                        String value = MainService.engineSettingsPrefs
                                .getString(ActivityEngineSettings.keyUpDetectionDistance, "100");
                        try {
                            if (value.equals("")) {
                                MainService.upDetectionDistance = 100;
                            } else {
                                MainService.upDetectionDistance = Integer.valueOf(value);
                            }
                        } catch (NumberFormatException e) {
                            MainService.upDetectionDistance = 100;
                        }
                    } else if (key.equals(ActivityEngineSettings.keyDownDetectionDistance)) {
                        String value = MainService.engineSettingsPrefs
                                .getString(ActivityEngineSettings.keyDownDetectionDistance, "100");
                        try {
                            if (value.equals("")) {
                                MainService.downDetectionDistance = 100;
                            } else {
                                MainService.downDetectionDistance = Integer.valueOf(value);
                            }
                        } catch (NumberFormatException e) {
                            MainService.downDetectionDistance = 100;
                        }
                    } else if (key.equals(ActivityEngineSettings.keyDirectionConfirmCount)) {
                        String value = MainService.engineSettingsPrefs
                                .getString(ActivityEngineSettings.keyDirectionConfirmCount, "3");
                        try {
                            if (value.equals("")) {
                                MainService.directionConfirmCount = 3;
                            } else {
                                MainService.directionConfirmCount = Integer.valueOf(value);
                            }
                        } catch (NumberFormatException e) {
                            MainService.directionConfirmCount = 3;
                        }
                    } else if (key.equals(ActivityEngineSettings.keyDirectionDetectionMode)) {
                        String value = MainService.engineSettingsPrefs
                                .getString(ActivityEngineSettings.keyDirectionDetectionMode, "-1");
                        try {
                            if (value.equals("")) {
                                MainService.directionDetectionMode = -1;
                            } else {
                                MainService.directionDetectionMode = Integer.valueOf(value);
                            }
                        } catch (NumberFormatException e) {
                            MainService.directionDetectionMode = -1;
                        }
                        MainService service = MainService.instance;
                        ContextWrapper wrapper;
                        if (service != null) {
                            service.resetAllEngineExecutionFlagsForRouteChange();
                            MainService.instance.decideCurrentEngineDirectionMode();
                            wrapper = MainService.instance;
                        } else {
                            wrapper = MainActivity.instance;
                            if (wrapper == null) {
                                return;
                            }
                        }
                        MainService.refreshActivityDisplay(wrapper);
                    }
                }
            };
        }
    }

    /**
     * Three seconds after a stop, resets engine state and clears the display, unless the announcer
     * has been started again by then.
     */
    private static void scheduleResetAfterStop() {
        TimeUtils.scheduleCallback(3000, new TimeUtils.Callback() {
            @Override
            public void onFinished() {
                MainService service = MainService.instance;
                if (service != null) {
                    if (service.announcerRunning) {
                        return;
                    }
                    service.resetAllEngineExecutionFlagsForRouteChange();
                    MainService.instance.resetAllEngineExecutionFlagsForServiceRestart();
                }
                MainService.resetActivityDisplay();
            }
        });
    }

    private void initWakeLock() {
        if (powerManager == null) {
            // A partial wake lock keeps the CPU running with the screen off. The lock is created once, and acquire and release both call this, so wakeLock is never
            // null there.
            wakeLock = (powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "BusAnnGps:engineWakeLock");
        }
    }

    /**
     * Zeroes the counters and progress bars on the UI thread. The static text fields are left as
     * they are, so a later refreshActivityDisplay can show their text again.
     */
    public static void resetActivityDisplay() {
        Activity activity = MainActivity.instance;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.instance.findDisplayViews();
                    MainActivity.instance.speedTextView.setText("0.00");
                    MainActivity.instance.routePointsTextView.setText("0");
                    MainActivity.instance.executedPointsTextView.setText("0");
                    MainActivity.instance.engineDistanceTextView.setText("0.00");
                    MainActivity.instance.tripDistanceTextView.setText("0.00");
                    MainActivity.instance.routeProgressBar.setProgress(0);
                    MainActivity.instance.engineProgressBar.setProgress(0);
                    MainActivity.instance.satellitesProgressBar.setProgress(0);
                }
            });
        }
    }

    /**
     * Shows the route size and the executed count. It needs a running service with both route
     * lists created; executeEngine only calls it after the engine has started.
     */
    static void updateRoutePointCounts() {
        MainActivity activity = MainActivity.instance;
        if (activity != null && activity.subLayout1Shown) {
            activity.findDisplayViews();
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.instance.routePointsTextView
                            .setText(String.valueOf(MainService.instance.engineCurrentRoute.size()));
                    MainActivity.instance.routeProgressBar.setMax(MainService.instance.engineCurrentRoute.size());
                    MainActivity.instance.executedPointsTextView
                            .setText(String.valueOf(MainService.instance.engineCurrentRouteExecutedPoints.size()));
                    MainActivity.instance.routeProgressBar
                            .setProgress(MainService.instance.engineCurrentRouteExecutedPoints.size());
                }
            });
        }
    }

    /**
     * Loads the saved odometer and detection mode into the statics when no service is running. The
     * odometer is loaded only while both the text and the meter count are still at zero, so a
     * running total is never overwritten.
     */
    public static void restoreSavedState(Context context) {
        if (instance == null) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (odometerText.equals("0.00") && totalDistanceMeters == 0.0F) {
                String savedOdometer = odometerText = defaultSharedPreferences
                        .getString("com.gallenex.androidbusodometer_beginning", "0.00");
                try {
                    // "0.00" counts as nothing saved; a saved "12.34" gives 12340 meters. A string
                    // that fails to parse leaves the meter count at 0.
                    if (!savedOdometer.equals("0.00")) {
                        totalDistanceMeters = Float.valueOf(odometerText) * 1000.0F;
                    }
                } catch (NumberFormatException e) {}
            }
            String detectionMode = defaultSharedPreferences.getString(ActivityEngineSettings.keyDirectionDetectionMode,
                    "-1");
            try {
                if (detectionMode.equals("")) {
                    directionDetectionMode = -1;
                } else {
                    directionDetectionMode = Integer.valueOf(detectionMode);
                }
            } catch (NumberFormatException e) {
                directionDetectionMode = -1;
            }
        }
    }

    // Saves the odometer now, or only on every 20th call when not forced.
    public static void saveOdometer(Context context, boolean immediately) {
        // Nothing is written until some distance exists. A forced save writes at once; other calls
        // only count, and every 20th one writes and restarts the count. commit blocks, so writes
        // run on a new thread. executeEngine saves unforced once per pass, so every 20 passes
        // reach storage.
        if (odometerText.equals("0.00")) {
            return;
        }
        if (totalDistanceMeters == 0.0F) {
            return;
        }
        if (immediately) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putString("com.gallenex.androidbusodometer_beginning", MainService.odometerText);
                    editor.commit();
                }
            }).start();
            odometerSaveCounter = 0;
            return;
        }
        // If the service has gone and mainHandler is null, this write is dropped, but the counter
        // still restarts.
        if (++odometerSaveCounter >= 20) {
            Handler handler = mainHandler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                                        .edit();
                                editor.putString("com.gallenex.androidbusodometer_beginning", MainService.odometerText);
                                editor.commit();
                            }
                        }).start();
                    }
                });
            }
            odometerSaveCounter = 0;
        }
    }

    /**
     * Writes a message into the engine methods dialog only while that dialog is open; the tag is
     * not used. The append is posted to the UI thread because some callers run on the
     * route-loading worker thread.
     */
    static void debugLog(String tag, String message) {
        MainService service = instance;
        if (service != null && service.engineMethodsDialogShowing) {
            String line = message + "\n";
            Activity activity = MainActivity.instance;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainService.instance.engineMethodsText.append(line);
                    }
                });
            }
        }
    }

    /**
     * Asks the user to turn GPS on and, on confirmation, opens the location source settings with
     * the given context.
     */
    public static void openLocationDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("GPS Required!");
        builder.setMessage("Please turn on the GPS from the Settings page.\n\nDo you want to open the Settings page?");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
                MainService.gpsSettingsOpened = true;
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Shows a short toast from any thread by posting to the main handler. It does nothing when no
     * service is running and relies on mainHandler being set whenever instance is.
     */
    public static void showToast(String text) {
        if (instance != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MainService.toast != null) {
                        MainService.toast.setText(text);
                    } else {
                        MainService.toast = Toast.makeText(MainService.instance, text, Toast.LENGTH_SHORT);
                    }
                    MainService.toast.show();
                }
            });
        }
    }

    /**
     * Puts the service in the foreground with a custom-layout notification. On Android O and later
     * the channel is created first, and a tap opens MainActivity. On older releases a tap sends a
     * broadcast with this package's notification action instead. Calling it again with the same id
     * replaces the notification shown.
     */
    private static void startForegroundNotification() {
        if (instance == null) {
            return;
        }
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            instance.createNotificationChannel();
            RemoteViews views = new RemoteViews(instance.getPackageName(),
                    R.layout.save_logs_notification);
            Intent intent = new Intent(instance, MainActivity.class);
            // Needed to start an activity from outside an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent activity = PendingIntent.getActivity(instance, 0, intent, 0);
            Notification.Builder builder = new Notification.Builder(instance.getApplicationContext(),
                    notificationChannelId).setContentIntent(activity)
                    .setSmallIcon(R.drawable.ic_notification);
            builder.setCustomContentView(views);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setAutoCancel(true);
            builder.setOngoing(false);
            notification = builder.build();
        } else {
            RemoteViews views = new RemoteViews(instance.getPackageName(),
                    R.layout.save_logs_notification);
            notification = new Notification();
            notification.icon = R.drawable.ic_notification;
            notification.tickerText = instance.getString(R.string.app_name);
            notification.contentView = views;
            // On older releases the notification cannot be swiped away and is marked as ongoing.
            notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            notification.defaults |= 0x40;
            Intent intent = new Intent("com.gallenex.androidbus.mainservice.notification");
            notification.contentIntent = PendingIntent.getBroadcast(instance.getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        instance.startForeground(327101, notification);
    }

    /**
     * Creates the silent channel. Creating a channel whose id already exists does not add a second
     * one, so this can run on every start.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // The sound is removed so the permanent notification stays silent.
        NotificationChannel channel = new NotificationChannel(notificationChannelId, "Messages",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("This notification is a mandatory notification imposed by the new android power management rules. (You can disable this by yourself from this page, but it will also affect other notifications from this app. (Bus Announcer GPS app cannot disable this automatically))");
        channel.setSound(null, null);
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Leaves the foreground and removes the notification.
     */
    private void stopForegroundNotification() {
        stopForeground(true);
        isForeground = false;
    }

    // Accumulates travelled distance, ignoring GPS drift while standing still.
    void updateDistance() {
        // The first location after a reset only sets the baseline.
        if (firstDistanceFix) {
            firstDistanceFix = false;
            lastDistanceLocation = this.currentLocation;
        } else if (distanceTrackingEnabled) {
            Location location = this.currentLocation;
            newDistanceLocation = location;
            // Below 1 km/h the code keeps the most accurate location seen while stopped as the
            // reference and adds no distance, so GPS wander at a stop is not counted.
            if (roundedSpeed == 0.0F) {
                if (stationaryReference != null) {
                    if (location.getAccuracy() < stationaryReference.getAccuracy()) {
                        location = newDistanceLocation;
                        stationaryReference = location;
                    }
                } else {
                    stationaryReference = location;
                }
                // Allocated here so the drift comparison has an output array once the device moves
                // off.
                if (driftResults == null) {
                    driftResults = new float[5];
                }
                stationaryCurrent = null;
                return;
            }
            // First moving locations after a stop: movement counts only once the device is farther
            // from the stopped reference than the drift threshold. Example: accuracies of 5 and 5
            // give a threshold of 20 m. Later locations within 20 m of the reference are dropped,
            // and the first one beyond it clears the reference and falls through.
            Location reference = stationaryReference;
            if (reference != null) {
                stationaryCurrent = location;
                float accuracySum = reference.getAccuracy() + stationaryCurrent.getAccuracy();
                float threshold = driftThreshold;
                if (threshold == 0.0F) {
                    driftThreshold = accuracySum * 2.0F;
                    return;
                }
                // A combined accuracy worse than the current threshold widens the threshold to
                // four times that sum.
                if (accuracySum > threshold) {
                    driftThreshold = accuracySum * 4.0F;
                }
                driftResults[0] = 0.0F;
                Location.distanceBetween(stationaryReference.getLatitude(), stationaryReference.getLongitude(),
                        stationaryCurrent.getLatitude(), stationaryCurrent.getLongitude(), driftResults);
                if (!(driftResults[0] > driftThreshold)) {
                    return;
                }
                // Clear of the drift zone: the threshold and reference are reset so the next stop
                // starts fresh.
                driftThreshold = 0.0F;
                stationaryReference = null;
                stationaryCurrent = null;
            }
            // The segment is measured from the last accepted baseline, which did not move during
            // the stop, so once accepted the movement out of the stop is counted in full.
            segmentResults[0] = 0.0F;
            Location.distanceBetween(lastDistanceLocation.getLatitude(), lastDistanceLocation.getLongitude(),
                    newDistanceLocation.getLatitude(), newDistanceLocation.getLongitude(), segmentResults);
            // Segments shorter than the two accuracies added together are not counted and the
            // baseline stays put, so small steps add up until one exceeds that sum.
            if (isMovedBeyondAccuracy(lastDistanceLocation.getAccuracy(), newDistanceLocation.getAccuracy())) {
                lastSegmentDistance = segmentResults[0];
                lastDistanceLocation = newDistanceLocation;
                addSegmentDistance();
            }
        }
    }

    /**
     * Reads the segment that updateDistance has just written into segmentResults, so it must be
     * called right after that measurement. Example: accuracies of 6 and 4 need at least 10 m, so
     * 9.5 m is rejected.
     */
    boolean isMovedBeyondAccuracy(float firstAccuracy, float secondAccuracy) {
        return segmentResults[0] >= firstAccuracy + secondAccuracy;
    }

    /**
     * Rebuilds the engine state snapshot text and posts it to the engine fields dialog. It does
     * nothing unless that dialog is open, and it expects MainActivity.instance to be set.
     */
    void updateEngineFieldsDialog() {
        if (engineFieldsDialogShowing) {
            String routeSize = engineCurrentRoute != null ? "" + engineCurrentRoute.size() : "null";
            String pointQueueSize = enginePointExecutionQueue != null ? "" + enginePointExecutionQueue.size() : "null";
            String messageQueueSize = engineMessageQueue != null ? "" + engineMessageQueue.size() : "null";
            String executedSize = engineCurrentRouteExecutedPoints != null
                    ? "" + engineCurrentRouteExecutedPoints.size()
                    : "null";
            engineFieldsText = "mIsEngineStarted = " + isEngineStarted + "\nmEngineIsBeingStarted = "
                    + engineIsBeingStarted + "\nmEngineAutoSelectDirection = " + engineAutoSelectDirection
                    + "\nmEngineCurrentDirection = " + engineCurrentDirection + "\nmEngineCurrentRoute.size() = "
                    + routeSize + "\nmEnginePointExecutionQue.size() = " + pointQueueSize
                    + "\nmEngineAPointIsBeingExecuted = " + engineAPointIsBeingExecuted
                    + "\nmSkipOnCompletionForEngineMessage = " + skipOnCompletionForEngineMessage
                    + "\nmEngineMessageIsBeingExecuted = " + engineMessageIsBeingExecuted
                    + "\nmEngineMessageQue.size() = " + messageQueueSize
                    + "\nmEngineCurrentRouteExecutedPoints.size() = " + executedSize
                    + "\nmSkipOnCompletionForEngineMessage = " + skipOnCompletionForEngineMessage
                    + "\nmDirectionDetectionMode = " + directionDetectionMode;
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainService service = MainService.this;
                    service.engineFieldsEditText.setText(service.engineFieldsText);
                }
            });
        }
    }

    /**
     * One engine pass, posted for every GPS status event. It refreshes progress first, even when
     * stopped, and then runs only with the announcer on, the engine started and no other pass in
     * progress. Executed points are scanned for the end of the route; every other point is tested
     * and queued for the player when all tests pass. Afterwards it refreshes the display, counts
     * an odometer save and counts down to the demo warning.
     */
    void executeEngine() {
        debugLog("MainService: ", "executeEngine()");
        Log.e("MainService: ", "executeEngine()");
        updateEngineProgress();
        updateEngineFieldsDialog();
        if (!announcerRunning) {
            debugLog("MainService: ", "executeEngine()...[Announcer was stopped]");
            return;
        }
        if (!isEngineStarted) {
            debugLog("MainService: ", "executeEngine()...[Engine not started]");
            return;
        }
        if (engineBusy) {
            debugLog("MainService: ", "executeEngine()...[Busy]");
            return;
        }
        debugLog("MainService: ", "executeEngine().Start..");
        Log.e("MainService: ", "executeEngine()");
        // engineBusy drops overlapping runs; onGpsStatusChanged posts a pass to the main thread for
        // every status event, where fixes and playback callbacks run too.
        engineBusy = true;
        // The tests short-circuit in the order written, and some change state. isPriorityReached
        // and isDelayOver call their countdown while the value is non-zero, and isEveryOcdReached
        // moves its threshold, so these counters only advance while the earlier tests pass.
        for (int i = 0; i < engineCurrentRoute.size(); i++) {
            RoutePoint point = engineCurrentRoute.get(i);
            // An executed end point (type 6) with nothing queued or playing ends the trip: the
            // route copy is cleared and engine flags are reset. In automatic mode the loop stops
            // and the next location restarts direction detection; in a manual mode the whole run
            // is stopped. The reset also clears engineBusy, so the early return leaves no lock
            // behind.
            if (point.executed) {
                if (point.type == 6 && enginePointExecutionQueue.size() == 0 && !engineAPointIsBeingExecuted) {
                    debugLog("MainService: ", "executeEngine()..[End of route detected]");
                    clearCurrentRoute();
                    resetAllEngineExecutionFlagsForRouteChange();
                    MainActivity.resetPointsQuickView();
                    if (directionDetectionMode != -1) {
                        resetAllEngineExecutionFlagsForServiceRestart();
                        removeLocationUpdatesAndDisconnectIfRequired();
                        resetActivityDisplay();
                        MainActivity.pointsRefreshNeeded = true;
                        MainActivity.refreshPointsQuickView();
                        return;
                    }
                    break;
                }
            } else if (isNotQueued(point) && isWithinRadius(point) && isAccuracyWithinLimit(point)
                    && isWithinTimeRange(point) && isWithinSpeedRange(point) && isPriorityReached(point)
                    && isDelayOver(point) && isStopConditionMet(point) && isPointEnabled(point)
                    && isWithinAccuracyRange(point) && isWithinDateRange(point) && isOnEveryDate(point)
                    && isOnEveryMonth(point) && isOnEveryDay(point) && isWithinOcdRange(point)
                    && isEveryOcdReached(point)) {
                // Marks the point queued, so later passes skip it through isNotQueued.
                executeThePoint(point);
            }
        }
        engineBusy = false;
        refreshActivityDisplay(this);
        updateRoutePointCounts();
        MainActivity.refreshPointsQuickView();
        // Unforced, so this writes to storage only on every 20th pass.
        saveOdometer(this, false);
        checkDemoVersion();
    }

    /**
     * Runs only when unlicensed. It counts engine passes down from 300 and plays the demo warning
     * on the pass after the count reaches 0, then restarts the count. Example: starting from 300,
     * passes 1 to 300 count down and pass 301 plays the first warning.
     */
    void checkDemoVersion() {
        if (!ActivityManualLicensing.isLicensed) {
            int countdown = demoWarningCountdown;
            if (countdown <= 0) {
                demoWarningCountdown = 300;
                playEngineMessage(EngineMessage.demoVersionWarning);
                demoWarningCount++;
            } else {
                countdown--;
                demoWarningCountdown = countdown;
            }
        }
    }

    /**
     * Posts the next engine progress step and the satellite count to the progress bars, but only
     * while the main display is shown.
     */
    void updateEngineProgress() {
        debugLog("MainService: ", "updateEngineProgress()");
        MainActivity activity = MainActivity.instance;
        if (activity != null && activity.subLayout1Shown) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.instance.engineProgressBar.setProgress(MainService.this.nextEngineProgress());
                    MainActivity.instance.satellitesProgressBar.setProgress(MainService.this.satelliteCount);
                }
            });
        }
    }

    /**
     * Adds a point to the play queue and starts the head of the queue if the player is free. A
     * null point only resumes the queue, which is how the completion callback continues. With the
     * queue empty, audio focus is given up. Disabled playback returns before queuing, so such a
     * point is not marked queued and is tested again on later passes.
     */
    void executeThePoint(RoutePoint point) {
        debugLog("MainService: ", "executeThePoint()");
        if (disableAll) {
            debugLog("MainService: ", "mDisableAll = True");
            return;
        }
        if (disablePoints) {
            debugLog("MainService: ", "mDisablePoints = True");
            return;
        }
        if (enginePointExecutionQueue == null) {
            enginePointExecutionQueue = new ArrayList<>();
        }
        if (point != null) {
            // Nothing in this class clears queued, so the point is not tested again on this route
            // copy.
            point.queued = true;
            enginePointExecutionQueue.add(point);
        }
        if (enginePointExecutionQueue.size() == 0) {
            debugLog("MainService: ", "executeThePoint()...[Size 0]");
            abandonAudioFocus();
            return;
        }
        // Another clip is playing; the point waits in the queue until the completion callback
        // calls back with null.
        if (engineAPointIsBeingExecuted) {
            debugLog("MainService: ", "executeThePoint()...[Skipped]..Busy");
            return;
        }
        // The lock is taken before playback is requested, so a point or message that arrives
        // during preparation cannot start a second clip.
        engineAPointIsBeingExecuted = true;
        playThePointAudioAsExecution((currentExecutingPoint = enginePointExecutionQueue.get(0)).audioFile, "");
        // The head is removed only after playback has been requested; currentExecutingPoint keeps
        // it for the completion callback.
        enginePointExecutionQueue.remove(0);
        RoutePoint executing = currentExecutingPoint;
        MainActivity.updateDisplay(executing.name, executing.details1, executing.details2);
    }

    /**
     * Queues an engine message and starts it if the player is free. Setting the skip flag and the
     * player lock together makes the message's own completion return to the message queue or, once
     * that is empty, to the point queue. The demo warning passes disableEngine because
     * lastEngineMessage is set before that check.
     */
    void playEngineMessage(EngineMessage message) {
        debugLog("MainService: ", "playEngineMessage()");
        lastEngineMessage = message;
        if (disableAll) {
            debugLog("MainService: ", "mDisableAll = True");
            return;
        }
        if (disableEngine) {
            debugLog("MainService: ", "mDisableEngine = True");
            if (!isDemoVersion()) {
                return;
            }
        }
        if (engineMessageQueue == null) {
            engineMessageQueue = new ArrayList<>();
        }
        if (message != null) {
            engineMessageQueue.add(message);
        }
        // A point clip owns the player. The message waits in its queue, and the skip flag hands
        // the player over to it when the point ends.
        if (engineAPointIsBeingExecuted) {
            skipOnCompletionForEngineMessage = true;
            return;
        }
        // A message is already playing, and its completion picks up the queue.
        if (engineMessageIsBeingExecuted) {
            return;
        }
        engineMessageIsBeingExecuted = true;
        skipOnCompletionForEngineMessage = true;
        engineAPointIsBeingExecuted = true;
        if (engineMessageQueue.size() != 0) {
            playEngineMessageFromQueue(engineMessageQueue.get(0));
            engineMessageQueue.remove(0);
        } else if (enginePointExecutionQueue.size() == 0) {
            abandonAudioFocus();
        }
    }

    /**
     * Writes the current status message into the real-time dialog and starts the once-a-second
     * refresh chain. Errors from a dialog whose window is gone are swallowed.
     */
    void updateGpsRealTimeStatusDialog() {
        try {
            if (realTimeDialog != null && realTimeDialog.isShowing()) {
                ((TextView) realTimeDialog.getWindow()
                        .findViewById(R.id.gps_real_time_status_dialog_message_textview))
                        .setText(gpsStatusMessage);
                scheduleGpsRealTimeStatusDialogUpdate();
            }
        } catch (Exception e) {
            debugLog("MainService: ", "Exception..!! in updateGpsRealTimeStatusDialog()");
        }
    }

    /**
     * One watchdog tick: advances the progress bars and checks the satellite count.
     */
    void executeWatchDog() {
        debugLog("MainService: ", "executeWatchDog()()");
        Log.e("MainService: ", "executeWatchDog()()");
        updateInstruClusterFromWatchDog();
        checkGpsSignal();
    }

    /**
     * Maps an engine message to its clip under the assets audio folder and plays it through the
     * asset branch of the player, which takes an empty point path. gpsSignalMessagePlaying is
     * cleared first and set only for the no-signal clip.
     */
    void playEngineMessageFromQueue(EngineMessage message) {
        debugLog("MainService: ", "playEngineMessageFromQuie()");
        gpsSignalMessagePlaying = false;
        String path = "audio/";
        StringBuilder builder;
        String fileName;
        if (message == EngineMessage.gpsStarted) {
            builder = new StringBuilder();
            builder.append("audio/");
            fileName = "gpsStarted.mp3";
            path = builder.append(fileName).toString();
        } else if (message == EngineMessage.gpsStopped) {
            builder = new StringBuilder();
            builder.append("audio/");
            fileName = "gpsStopped.mp3";
            path = builder.append(fileName).toString();
        } else if (message == EngineMessage.engineStarted) {
            builder = new StringBuilder();
            builder.append("audio/");
            fileName = "engineStarted.mp3";
            path = builder.append(fileName).toString();
        } else if (message == EngineMessage.engineStopped) {
            builder = new StringBuilder();
            builder.append("audio/");
            fileName = "engineStopped.mp3";
            path = builder.append(fileName).toString();
        } else if (message == EngineMessage.gpsSignalNotAvailable) {
            path = new StringBuilder().append("audio/").append("gpsSignalNotAvailable.mp3").toString();
            gpsSignalMessagePlaying = true;
        } else if (message == EngineMessage.routeDirectionUp) {
            builder = new StringBuilder();
            builder.append("audio/");
            fileName = "routeDirectionUp.mp3";
            path = builder.append(fileName).toString();
        } else if (message == EngineMessage.routeDirectionDown) {
            builder = new StringBuilder();
            builder.append("audio/");
            fileName = "routeDirectionDown.mp3";
            path = builder.append(fileName).toString();
        } else if (message == EngineMessage.demoVersionWarning) {
            builder = new StringBuilder();
            builder.append("audio/");
            fileName = "demoVersionWarning.mp3";
            path = builder.append(fileName).toString();
        }
        playThePointAudioAsExecution("", path);
    }

    /**
     * Refreshes the real-time dialog text every second. Each run schedules the next only while the
     * dialog is still showing, so the chain ends when the dialog closes.
     */
    void scheduleGpsRealTimeStatusDialogUpdate() {
        TimeUtils.scheduleCallback(1000, new TimeUtils.Callback() {
            @Override
            public void onFinished() {
                try {
                    if (MainService.this.realTimeDialog != null && MainService.this.realTimeDialog.isShowing()) {
                        ((TextView) MainService.this.realTimeDialog.getWindow()
                                .findViewById(R.id.gps_real_time_status_dialog_message_textview))
                                .setText(MainService.gpsStatusMessage);
                        MainService.this.scheduleGpsRealTimeStatusDialogUpdate();
                    }
                } catch (Exception e) {
                    MainService.debugLog("MainService: ", "Exception..!! in updateGpsRealTimeStatusDialog()");
                }
            }
        });
    }

    /**
     * Copies the route that matches engineCurrentDirection; with direction 0 the current route is
     * left as it is.
     */
    void fillCurrentRouteForEngineExecution() {
        debugLog("MainService: ", "fillCurrentRouteForEngineExecution()");
        int direction = engineCurrentDirection;
        if (direction == 1) {
            fillUpRouteAsCurrentRoute();
        } else if (direction == 2) {
            fillDownRouteAsCurrentRoute();
        }
    }

    /**
     * Called on each watchdog tick and on each satellite update. With fewer than 4 satellites the
     * position is not trusted and the countdown runs; when it is used up, the no-signal message
     * plays and the next wait grows. Example: the first message comes on the 21st call, the next
     * 41 calls later, and the one after that 61 calls later.
     */
    void checkGpsSignal() {
        if (satelliteCount < 4) {
            hasGpsFix = false;
            int countdown = gpsSignalCountdown;
            if (countdown <= 0) {
                // The factor is incremented before it scales the next wait, so after the first 20
                // calls the waits are 40, 60, 80 calls and so on.
                gpsSignalCountdown = ++gpsSignalBackoff * 20;
                if (!disableGpsSignalMessage) {
                    playEngineMessage(EngineMessage.gpsSignalNotAvailable);
                }
            } else {
                gpsSignalCountdown = countdown - 1;
            }
        } else {
            // Only the factor is restored. A countdown that was already lowered keeps its value
            // for the next loss of signal.
            gpsSignalBackoff = 1;
        }
    }

    void updateInstruClusterFromWatchDog() {
        debugLog("MainService: ", "updateInstruClusterFromWatchDog()");
        updateEngineProgress();
    }

    /**
     * Records the suspension for the status dialog only; location updates are not restarted here.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        debugLog("MainActivity: ", "onConnectionSuspended()");
        gpsStatusMessage = "Suspended";
    }

    /**
     * Plays one clip: a point's audio file path or, when that path is empty, an asset path for an
     * engine message. The player is created once with its listeners and reset on later calls.
     * Audio focus for the clip type is requested before asynchronous preparation, and onPrepared
     * starts playback and applies mute and volume for that type.
     */
    void playThePointAudioAsExecution(String pointAudioPath, String assetPath) {
        debugLog("MainService: ", "playThePointAudioAsExecution()");
        MediaPlayer player = mediaPlayer;
        if (player == null) {
            (mediaPlayer = new MediaPlayer()).setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer preparedPlayer) {
                    MainService.this.mediaPlayer.start();
                    // Mute-all is applied first. The type-specific volume and mute helpers that
                    // follow return early while mute-all is on, so they cannot undo it.
                    MainService.this.applyMuteAllSetting();
                    int audioType = MainService.this.currentAudioType;
                    if (audioType == 1) {
                        MainService.applyPointVolume();
                        MainService.this.applyPointAudioSettings();
                    } else if (audioType == 2) {
                        MainService.applyEngineVolume();
                        MainService.this.applyEngineAudioSettings();
                    }
                }
            });
            // On completion, the next step waits completionDelayMs. If the skip flag is set, the
            // lock is released and the message queue (or, if empty, the point queue) continues.
            // Otherwise the finished point is marked played and executed, recorded when its
            // isCompleted reports true, selected in the activity, and the point queue continues.
            mediaPlayer.setOnCompletionListener(completionListener = new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer completedPlayer) {
                    TimeUtils.scheduleCallback(MainService.this.completionDelayMs, new TimeUtils.Callback() {
                        @Override
                        public void onFinished() {
                            MainService service = MainService.this;
                            // Once four demo warnings have been requested, any clip completion
                            // ends the run.
                            if (service.demoWarningCount >= 4) {
                                service.resetAllEngineExecutionFlagsForRouteChange();
                                MainService.this.resetAllEngineExecutionFlagsForServiceRestart();
                                MainService.this.removeLocationUpdatesAndDisconnectIfRequired();
                                MainService.resetActivityDisplay();
                                MainActivity.pointsRefreshNeeded = true;
                                MainActivity.refreshPointsQuickView();
                                MainActivity activity = MainActivity.instance;
                                if (activity != null) {
                                    MainService.refreshActivityDisplay(activity);
                                }
                                MainService.this.playEngineMessage(null);
                            }
                            MainService current = MainService.this;
                            // The clip that ended played with the skip flag set, so it is not
                            // marked as a finished point here.
                            if (current.skipOnCompletionForEngineMessage) {
                                current.skipOnCompletionForEngineMessage = false;
                                current.engineAPointIsBeingExecuted = false;
                                current.engineMessageIsBeingExecuted = false;
                                if (current.engineMessageQueue.size() == 0) {
                                    MainService.this.executeThePoint(null);
                                } else {
                                    MainService.this.playEngineMessage(null);
                                }
                                return;
                            }
                            current.engineAPointIsBeingExecuted = false;
                            RoutePoint point = current.currentExecutingPoint;
                            // These flags are set on the trip copy, and executeEngine treats the
                            // point as executed from then on, which also drives the end-of-route
                            // check.
                            point.played = true;
                            point.executed = true;
                            if (point.isCompleted()) {
                                MainService owner = MainService.this;
                                owner.engineCurrentRouteExecutedPoints.add(owner.currentExecutingPoint);
                            }
                            MainActivity.setSelectedPoint(MainService.this.currentExecutingPoint);
                            MainService.this.executeThePoint(null);
                        }
                    });
                }
            });
        } else {
            player.reset();
        }
        String errorMessage;
        try {
            // An empty point path selects the asset branch and type 2; otherwise the file path is
            // played as a point clip, type 1.
            if (pointAudioPath.equals("")) {
                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // Closing the descriptor right after setDataSource is allowed, because the player
                // keeps its own reference.
                descriptor.close();
                currentAudioType = 2;
                requestEngineAudioFocus();
            } else {
                mediaPlayer.setDataSource(pointAudioPath);
                currentAudioType = 1;
                requestPointAudioFocus();
            }
            mediaPlayer.prepareAsync();
            return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            errorMessage = "playThePointAudio() IllegalStateException! at #1400";
        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = "playThePointAudio() IOException! at #1403";
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            errorMessage = "playThePointAudio() IllegalArgumentException! at #1406";
        } catch (SecurityException e) {
            e.printStackTrace();
            errorMessage = "playThePointAudio() SecurityException! at #1409";
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = "playThePointAudio() Exception! at #1412";
        }
        // A sound that cannot be played counts as finished, so the player lock is released and the
        // queues go on.
        debugLog("MainService: ", errorMessage);
        completionListener.onCompletion(mediaPlayer);
    }

    /**
     * Builds the trip route from new RoutePoint objects made from each validated down point, so
     * flags set during a trip land on these objects and not on downRoutePoints. The executed list
     * is created together with the route, and both are emptied first.
     */
    void fillDownRouteAsCurrentRoute() {
        debugLog("MainService: ", "fillDownRouteAsCurrentRoute()");
        if (engineCurrentRoute == null) {
            engineCurrentRoute = new ArrayList<>();
            engineCurrentRouteExecutedPoints = new ArrayList<>();
        }
        engineCurrentRoute.clear();
        engineCurrentRouteExecutedPoints.clear();
        for (int i = 0; i < downRoutePoints.size(); i++) {
            engineCurrentRoute.add(new RoutePoint(downRoutePoints.get(i)));
        }
    }

    /**
     * Registers this service for GPS status events from the main thread, since
     * validateRoutesAndStart reaches here on the worker thread that loaded the routes. Without
     * fine location permission it shows a toast and the GPS settings dialog instead.
     */
    void registerGpsStatusListener() {
        Log.e("registerGpsListener", "registerGpsStatusListener()");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MainService service = MainService.this;
                if (service.locationManager == null) {
                    service.locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
                }
                if (ContextCompat.checkSelfPermission(MainService.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    MainService.showToast("No Permission! Terminated..!\n\nIn order to proceed, You must grant full Location permissions");
                    MainService.openLocationDialog(MainService.this);
                    return;
                }
                MainService current = MainService.this;
                Log.e("registerGpsListener", "" + current.locationManager.addGpsStatusListener(current));
            }
        });
    }

    /**
     * Builds the status dialog text from hasGpsFix and the satellite count.
     */
    void updateGpsStatusMessage() {
        StringBuilder builder;
        String prefix;
        if (hasGpsFix) {
            gpsDataMode = "Realtime";
            builder = new StringBuilder();
            prefix = "Receiving real-time GPS Data.\nSatellites: ";
        } else {
            gpsDataMode = "Cached";
            builder = new StringBuilder();
            prefix = "Waiting for real-time GPS Data.\nSatellites : ";
        }
        gpsStatusMessage = builder.append(prefix).append(satelliteCountText).toString();
    }

    /**
     * Same as fillDownRouteAsCurrentRoute, but for the up route.
     */
    void fillUpRouteAsCurrentRoute() {
        debugLog("MainService: ", "fillUpRouteAsCurrentRoute()");
        if (engineCurrentRoute == null) {
            engineCurrentRoute = new ArrayList<>();
            engineCurrentRouteExecutedPoints = new ArrayList<>();
        }
        engineCurrentRoute.clear();
        engineCurrentRouteExecutedPoints.clear();
        for (int i = 0; i < upRoutePoints.size(); i++) {
            engineCurrentRoute.add(new RoutePoint(upRoutePoints.get(i)));
        }
    }

    /**
     * Gives up the focus taken for the last clip; it is called when the point queue is found
     * empty.
     */
    void abandonAudioFocus() {
        initAudioManager();
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Applies the engine mute settings to the player. With engine mute on, a point clip that is
     * playing is left alone, the demo warning keeps the main volume, and any other engine message
     * is silenced. With it off, only the no-signal clip can be silenced, by its own mute flag;
     * otherwise the engine volume is set.
     */
    void applyEngineAudioSettings() {
        if (muteAll) {
            return;
        }
        MainService service = instance;
        if (service != null) {
            MediaPlayer player = service.mediaPlayer;
            if (player != null) {
                if (muteEngine) {
                    if (currentAudioType == 1 && player.isPlaying()) {
                        return;
                    }
                    if (isDemoVersion()) {
                        float level = volumeToGain(mainVolume);
                        instance.mediaPlayer.setVolume(level, level);
                    } else {
                        instance.mediaPlayer.setVolume(0.0F, 0.0F);
                    }
                } else {
                    if (gpsSignalMessagePlaying && muteGpsSignalMessage) {
                        player.setVolume(0.0F, 0.0F);
                        return;
                    }
                    applyEngineVolume();
                }
            }
        }
    }

    // Maps the audio focus setting to an AudioManager focus gain type; 0 means no focus request.
    int toAudioFocusGain(int mode) {
        // Setting 1 maps to AUDIOFOCUS_GAIN, 3 to AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, 4 to none,
        // and anything else, including 2, to AUDIOFOCUS_GAIN_TRANSIENT.
        int gain = AudioManager.AUDIOFOCUS_GAIN;
        if (mode != 1) {
            gain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
            if (mode != 3) {
                if (mode != 4) {
                    return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                }
                return AudioManager.AUDIOFOCUS_NONE;
            }
        }
        return gain;
    }

    /**
     * Stops GPS status events and drops the manager. onGpsStatusChanged ignores events while
     * locationManager is null, so no engine pass is posted even if one more event arrives.
     */
    void unregisterGpsStatusListener() {
        LocationManager manager = locationManager;
        if (manager != null) {
            manager.removeGpsStatusListener(this);
            locationManager = null;
        }
    }

    /**
     * The single stop path, also run from onDestroy, so every step must tolerate running twice:
     * the "GPS stopped" message is guarded by its flag, the client and listener by null checks,
     * and the wake lock by isHeld. Updates are removed before the client disconnects, because
     * removal needs a connected client.
     */
    void removeLocationUpdatesAndDisconnectIfRequired() {
        debugLog("MainService: ", "removeLocationUpdatesAndDisconnectIfRequired");
        // The message is queued first, before the announcer flag goes off.
        if (gpsStopMessagePending) {
            gpsStopMessagePending = false;
            playEngineMessage(EngineMessage.gpsStopped);
        }
        dismissRealTimeDialog();
        // A forced save, so the odometer is written even between the every-20th saves.
        saveOdometer(this, true);
        // Cleared early so posted engine passes and watchdog ticks find it off.
        announcerRunning = false;
        stopLocationUpdates();
        disconnectGoogleApiClient();
        unregisterGpsStatusListener();
        if (isForeground) {
            stopForegroundNotification();
        }
        releaseWakeLock();
        // The next run announces "GPS started" again.
        gpsStartMessagePending = true;
        watchDogRunning = false;
        gpsStatusMessage = "Waiting for real-time GPS data.. ";
        // stopSelf leads to onDestroy, which runs this method again.
        stopSelf();
        // The delayed reset acts only if the announcer has not been started again in the meantime.
        scheduleResetAfterStop();
    }

    /**
     * Silences the player when mute-all is on, and otherwise restores the main volume.
     */
    void applyMuteAllSetting() {
        MainService service = instance;
        if (service != null) {
            MediaPlayer player = service.mediaPlayer;
            if (player != null) {
                if (muteAll) {
                    player.setVolume(0.0F, 0.0F);
                } else {
                    applyMainVolume();
                }
            }
        }
    }

    /**
     * Requests focus for an engine message according to engineAudioFocusMode; mode 4 maps to no
     * request.
     */
    void requestEngineAudioFocus() {
        initAudioManager();
        int gain = toAudioFocusGain(engineAudioFocusMode);
        if (gain == AudioManager.AUDIOFOCUS_NONE) {
            return;
        }
        // The listener is called by hand only so that the grant shows in the debug log.
        if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, gain)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            debugLog("MainService: ", "Engine AUDIOFOCUS_REQUEST_GRANTED!");
            audioFocusListener.onAudioFocusChange(gain);
        } else {
            debugLog("MainService: ", "Engine AUDIOFOCUS_REQUEST_FAILED!");
        }
    }

    // Returns 1 when the up route start is nearest, 2 for the down route, 3 when equal.
    int findNearestRouteDirection() {
        // Needs at least one ADCSE start and one ADCSE end point per route, which
        // validateRoutesAndStart checks before starting. It finds the nearest start and the
        // farthest end of each route from the current position, then picks the route whose nearest
        // start is closer. Example: an up start at 300 m and a down start at 800 m return 1, with
        // the up start and the farthest up end.
        float[] results = new float[5];
        int upStartCount = upAdcseStartPoints.size();
        float[] upStartDistances = new float[upStartCount];
        int downStartCount = downAdcseStartPoints.size();
        float[] downStartDistances = new float[downStartCount];
        int upEndCount = upAdcseEndPoints.size();
        float[] upEndDistances = new float[upEndCount];
        int downEndCount = downAdcseEndPoints.size();
        float[] downEndDistances = new float[downEndCount];
        for (int i = 0; i < upAdcseStartPoints.size(); i++) {
            // Preset so that a distance distanceBetween does not write leaves the entry at its
            // initial 0.
            results[0] = -1.0F;
            Location.distanceBetween(upAdcseStartPoints.get(i).latitude, upAdcseStartPoints.get(i).longitude,
                    currentLatitude, currentLongitude, results);
            if (results[0] != -1.0F) {
                upStartDistances[i] = results[0];
            }
        }
        for (int i = 0; i < downAdcseStartPoints.size(); i++) {
            results[0] = -1.0F;
            Location.distanceBetween(downAdcseStartPoints.get(i).latitude, downAdcseStartPoints.get(i).longitude,
                    currentLatitude, currentLongitude, results);
            if (results[0] != -1.0F) {
                downStartDistances[i] = results[0];
            }
        }
        float nearestUpStart = upStartDistances[0];
        float nearestDownStart = downStartDistances[0];
        RoutePoint upStart = upAdcseStartPoints.get(0);
        RoutePoint downStart = downAdcseStartPoints.get(0);
        for (int i = 0; i < upStartCount; i++) {
            if (upStartDistances[i] < nearestUpStart) {
                nearestUpStart = upStartDistances[i];
                upStart = upAdcseStartPoints.get(i);
            }
        }
        for (int i = 0; i < downStartCount; i++) {
            if (downStartDistances[i] < nearestDownStart) {
                nearestDownStart = downStartDistances[i];
                downStart = downAdcseStartPoints.get(i);
            }
        }
        for (int i = 0; i < upAdcseEndPoints.size(); i++) {
            results[0] = -1.0F;
            Location.distanceBetween(upAdcseEndPoints.get(i).latitude, upAdcseEndPoints.get(i).longitude,
                    currentLatitude, currentLongitude, results);
            if (results[0] != -1.0F) {
                upEndDistances[i] = results[0];
            }
        }
        for (int i = 0; i < downAdcseEndPoints.size(); i++) {
            results[0] = -1.0F;
            Location.distanceBetween(downAdcseEndPoints.get(i).latitude, downAdcseEndPoints.get(i).longitude,
                    currentLatitude, currentLongitude, results);
            if (results[0] != -1.0F) {
                downEndDistances[i] = results[0];
            }
        }
        float farthestUpEnd = upEndDistances[0];
        float farthestDownEnd = downEndDistances[0];
        RoutePoint upEnd = upAdcseEndPoints.get(0);
        RoutePoint downEnd = downAdcseEndPoints.get(0);
        for (int i = 0; i < upEndCount; i++) {
            if (upEndDistances[i] > farthestUpEnd) {
                farthestUpEnd = upEndDistances[i];
                upEnd = upAdcseEndPoints.get(i);
            }
        }
        for (int i = 0; i < downEndCount; i++) {
            if (downEndDistances[i] > farthestDownEnd) {
                farthestDownEnd = downEndDistances[i];
                downEnd = downAdcseEndPoints.get(i);
            }
        }
        // A strictly nearer up start returns 1 and a strictly nearer down start returns 2; an
        // exact tie keeps the up points and returns 3.
        if (nearestUpStart < nearestDownStart) {
            nearestStartPoint = upStart;
            farthestEndPoint = upEnd;
            return 1;
        }
        if (nearestDownStart < nearestUpStart) {
            nearestStartPoint = downStart;
            farthestEndPoint = downEnd;
            return 2;
        }
        nearestStartPoint = upStart;
        farthestEndPoint = upEnd;
        return 3;
    }

    /**
     * Reports the failed connection and offers the store update page for Google Play services; the
     * service keeps running.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        debugLog("MainService: ", "onConnectionFailed()");
        gpsStatusMessage = "Failed..!";
        showToast("GPS connection attempt was failed!\n\nDid you update the Google Play Services?\n\nDoes the Play Store works properly?");
        showPlayServicesUpdateDialog();
    }

    /**
     * Applies point mute. An engine message that is playing is left alone; otherwise point clips
     * are silenced or set to the point volume.
     */
    void applyPointAudioSettings() {
        if (muteAll) {
            return;
        }
        MainService service = instance;
        if (service != null) {
            MediaPlayer player = service.mediaPlayer;
            if (player != null) {
                if (mutePoints) {
                    if (currentAudioType == 2 && player.isPlaying()) {
                        return;
                    }
                    instance.mediaPlayer.setVolume(0.0F, 0.0F);
                } else {
                    applyPointVolume();
                }
            }
        }
    }

    /**
     * Formats a location time with DateFormat as 12-hour time with no AM/PM marker, so 13:05:09
     * shows as 01:05:09.
     */
    String formatTime(long time) {
        return formatTimestamp(time, "hh:mm:ss");
    }

    /**
     * Requests focus for a point clip according to pointAudioFocusMode; mode 4 maps to no request.
     */
    void requestPointAudioFocus() {
        initAudioManager();
        int gain = toAudioFocusGain(pointAudioFocusMode);
        if (gain == AudioManager.AUDIOFOCUS_NONE) {
            return;
        }
        if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, gain)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            debugLog("MainService: ", "Point AUDIOFOCUS_REQUEST_GRANTED!");
            audioFocusListener.onAudioFocusChange(gain);
        } else {
            debugLog("MainService: ", "Point AUDIOFOCUS_REQUEST_FAILED!");
        }
    }

    /**
     * Closes the real-time dialog 1.5 s after real-time data arrives. It is called for every
     * real-time location, so the closing flag keeps a single timer pending.
     */
    void scheduleRealTimeDialogDismiss() {
        if (realTimeDialogClosing) {
            return;
        }
        if (realTimeDialog != null) {
            realTimeDialogClosing = true;
            TimeUtils.scheduleCallback(1500, new TimeUtils.Callback() {
                @Override
                public void onFinished() {
                    MainService.this.dismissRealTimeDialog();
                    MainService.this.realTimeDialogClosing = false;
                }
            });
        }
    }

    /**
     * Resets direction detection and the engine distance for a new trip while the service keeps
     * running; trip distance and speed are kept. It also asks MainActivity to refresh its point
     * list.
     */
    void resetAllEngineExecutionFlagsForRouteChange() {
        debugLog("MainService: ", "resetAllEngineExecutionFlagsForRouteChange()");
        firstStartDistance = -1.0F;
        secondStartDistance = -1.0F;
        firstEndDistance = -1.0F;
        secondEndDistance = -1.0F;
        detectionStartTime = 0L;
        detectionCurrentTime = 0L;
        isEngineStarted = false;
        engineIsBeingStarted = false;
        engineBusy = false;
        engineCurrentDirection = 0;
        List<RoutePoint> list = enginePointExecutionQueue;
        if (list != null) {
            list.clear();
        }
        engineDistance = 0.0F;
        engineDistanceText = "0.00";
        firstDistanceFix = true;
        distanceTrackingEnabled = true;
        MainActivity.pointsRefreshNeeded = true;
    }

    /**
     * Runs only once the satellite status reports a usable position. Each call schedules the
     * dialog to close, sets the activity button to stop GPS, enters the foreground if needed,
     * updates distance and tries to start the engine. The first call of a run also announces GPS
     * start.
     */
    void processRealtimeLocation() {
        if (hasGpsFix) {
            // Announced once per run, and only while the announcer is on.
            if (gpsStartMessagePending) {
                gpsStartMessagePending = false;
                if (announcerRunning) {
                    playEngineMessage(EngineMessage.gpsStarted);
                }
            }
            scheduleRealTimeDialogDismiss();
            MainActivity activity = MainActivity.instance;
            if (activity != null) {
                TextView gpsButton = activity.startServiceButton;
                if (gpsButton != null) {
                    gpsButton.setText("Stop GPS");
                    MainActivity.instance.startServiceButton.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.selector_rounded_red_button));
                    MainActivity.instance.serviceStatusLabel.setText("GPS Started");
                    MainActivity.instance.serviceStatusLabel.setBackgroundColor(Color.GREEN);
                }
            }
            // isForeground limits this to one call per run, even though onCreate and
            // onStartCommand also start the foreground.
            if (!isForeground) {
                startForegroundNotification();
                isForeground = true;
            }
            // Taken once per service instance from the first real-time location;
            // updateLocationDetails measures distanceText from it.
            if (!startLocationSet) {
                startLocation = new Location(currentLocation);
                startLocationSet = true;
            }
            updateDistance();
            startEngine();
        }
    }

    /**
     * Creates or empties both extra lists before a new route selection is read, because the extra
     * lists are only ever appended to.
     */
    void clearExtraRoutes() {
        if (extraUpRoutePoints == null) {
            extraUpRoutePoints = new ArrayList<>();
        }
        if (extraDownRoutePoints == null) {
            extraDownRoutePoints = new ArrayList<>();
        }
        extraUpRoutePoints.clear();
        extraDownRoutePoints.clear();
    }

    /**
     * Full reset for a new run: everything the route-change reset clears, plus trip distance and
     * speed, without touching MainActivity.
     */
    void resetAllEngineExecutionFlagsForServiceRestart() {
        debugLog("MainService: ", "resetAllEngineExecutionFlagsForServiceRestart()");
        isEngineStarted = false;
        engineIsBeingStarted = false;
        engineBusy = false;
        firstStartDistance = -1.0F;
        secondStartDistance = -1.0F;
        firstEndDistance = -1.0F;
        secondEndDistance = -1.0F;
        detectionStartTime = 0L;
        detectionCurrentTime = 0L;
        currentSpeedKmh = 0.0F;
        engineCurrentDirection = 0;
        List<RoutePoint> list = enginePointExecutionQueue;
        if (list != null) {
            list.clear();
        }
        engineDistance = 0.0F;
        tripDistance = 0.0F;
        engineDistanceText = "0.00";
        tripDistanceText = "0.00";
        firstDistanceFix = true;
        distanceTrackingEnabled = true;
    }

    /**
     * Posts the speed text to the activity view.
     */
    void updateSpeedDisplay() {
        Activity activity = MainActivity.instance;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.instance.findDisplayViews();
                    MainActivity.instance.speedTextView.setText(MainService.speedText);
                }
            });
        }
    }

    void resetDirectionDistances() {
        firstStartDistance = -1.0F;
        secondStartDistance = -1.0F;
        firstEndDistance = -1.0F;
        secondEndDistance = -1.0F;
    }

    /**
     * Appends the current speed and drops the oldest beyond six, so a seventh value pushes the
     * first out.
     */
    void addRecentSpeed() {
        // Raw meters per second from the location, not km/h.
        recentSpeeds.add(Float.valueOf(currentLocation.getSpeed()));
        if (recentSpeeds.size() > 6) {
            recentSpeeds.remove(0);
        }
    }

    /**
     * Rebuilds downRoutePoints from the main down route and then, when selected, the extra down
     * routes. Points are checked in order. The first point with a latitude or longitude of exactly
     * 0.0 (what the parser stores for empty text), an empty audio path, or an audio file absent
     * from storage shows one dialog and ends the check with false. Points accepted before it stay
     * in the list.
     */
    boolean validateDownRoute() {
        if (downRoutePoints == null) {
            downRoutePoints = new ArrayList<>();
        }
        downRoutePoints.clear();
        int i = 0;
        int failed;
        while (true) {
            if (i >= mainDownRoutePoints.size()) {
                failed = 0;
                break;
            }
            StringBuilder builder;
            if (mainDownRoutePoints.get(i).latitude == 0.0) {
                builder = new StringBuilder();
                builder.append("The point '");
                builder.append(mainDownRoutePoints.get(i).name);
                builder.append("' does not have a valid Latitude value\nLatitude: ");
                builder.append(mainDownRoutePoints.get(i).latitude);
                builder.append("\n\nCannot continue with startup..!\n\nPlease correct it and try again....");
            } else if (mainDownRoutePoints.get(i).longitude == 0.0) {
                builder = new StringBuilder();
                builder.append("The point '");
                builder.append(mainDownRoutePoints.get(i).name);
                builder.append("' does not have a valid Longitude value\nLongitude: ");
                builder.append(mainDownRoutePoints.get(i).longitude);
                builder.append("\n\nCannot continue with startup..!\n\nPlease correct it and try again...");
            } else if (mainDownRoutePoints.get(i).audioFile.equals("")) {
                builder = new StringBuilder();
                builder.append("The point '");
                builder.append(mainDownRoutePoints.get(i).name);
                builder.append("' does not have a valid audio file..!\n\nCannot continue with startup..!\n\nPlease correct it and try again...");
            } else {
                if (audioFileExists(mainDownRoutePoints.get(i).audioFile)) {
                    downRoutePoints.add(mainDownRoutePoints.get(i));
                    i++;
                    continue;
                }
                builder = new StringBuilder();
                builder.append("The point '");
                builder.append(mainDownRoutePoints.get(i).name);
                builder.append("' DOES HAVE a valid audio file but it does not exist in File System\nFile: ");
                builder.append(mainDownRoutePoints.get(i).audioFile);
                builder.append("\n\nCannot continue with startup..!\n\nPlease correct it and try again...");
            }
            displayRouteValidatorDialog(builder.toString());
            failed = 1;
            break;
        }
        if (failed != 0) {
            return false;
        }
        if (isExtraDownRouteSelected) {
            int j = 0;
            while (j < extraDownRoutePoints.size()) {
                StringBuilder builder;
                if (extraDownRoutePoints.get(j).latitude == 0.0) {
                    builder = new StringBuilder();
                    builder.append("The point '");
                    builder.append(extraDownRoutePoints.get(j).name);
                    builder.append("' does not have a valid Latitude value\nLatitude: ");
                    builder.append(extraDownRoutePoints.get(j).latitude);
                    builder.append("\n\nCannot continue with startup..!\n\nPlease correct it and try again...");
                } else if (extraDownRoutePoints.get(j).longitude != 0.0) {
                    if (extraDownRoutePoints.get(j).audioFile.equals("")) {
                        builder = new StringBuilder();
                        builder.append("The point '");
                        builder.append(extraDownRoutePoints.get(j).name);
                        builder.append("' does not have a valid audio file..!\n\nCannot continue with startup..!\n\nPlease correct it and try again....");
                    } else {
                        if (audioFileExists(extraDownRoutePoints.get(j).audioFile)) {
                            downRoutePoints.add(extraDownRoutePoints.get(j));
                            j++;
                            continue;
                        }
                        builder = new StringBuilder();
                        builder.append("The point '");
                        builder.append(extraDownRoutePoints.get(j).name);
                        builder.append("' DOES HAVE a valid audio file but it does not exist in File System\nFile: ");
                        builder.append(extraDownRoutePoints.get(j).audioFile);
                        builder.append("\n\nCannot continue with startup..!\n\nPlease correct it and try again....");
                    }
                } else {
                    builder = new StringBuilder();
                    builder.append("The point '");
                    builder.append(extraDownRoutePoints.get(j).name);
                    builder.append("' does not have a valid Longitude value\nLongitude: ");
                    builder.append(extraDownRoutePoints.get(j).longitude);
                    builder.append("\n\nCannot continue with startup..!\n\nPlease correct it and try again...");
                }
                displayRouteValidatorDialog(builder.toString());
                failed = 1;
                break;
            }
        }
        return failed == 0;
    }

    /**
     * Creates the audio manager and the focus listener together on first use.
     */
    void initAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioFocusListener = new AudioFocusListener();
        }
    }

    /**
     * The steps run in a set order. The new location is stored first because every later step
     * reads it, and the text fields are built before the log entry that copies them. The engine
     * runs last.
     */
    @Override
    public void onLocationChanged(Location location) {
        debugLog("MainService: ", "onLocationChanged()");
        this.currentLocation = location;
        addRecentSpeed();
        updateLocationDetails();
        updateCurrentValues();
        addLogEntry();
        Editable text = this.logsText;
        if (text != null && !allLogsDialogShowing) {
            // The single-entry logs dialog gets only the newest entry, and only while the all-logs
            // dialog is closed; addLogEntry has just added that entry, so the list is not empty
            // here.
            text.clear();
            text.append(logLines.get(logLines.size() - 1));
        }
        processRealtimeLocation();
    }

    /**
     * The down route is validated only when the up route passes, so at most one validator dialog
     * appears.
     */
    boolean validateAndMergePointObjectsIntwoLists() {
        return validateUpRoute() && validateDownRoute();
    }

    /**
     * Runs once per pending start: it zeroes the counts, the engine distance and its view, and
     * restarts distance tracking from the next location.
     */
    void resetStartDisplay() {
        MainActivity activity = MainActivity.instance;
        if (activity != null && startDisplayPending) {
            activity.findDisplayViews();
            MainActivity.instance.routePointsTextView.setText("0");
            MainActivity.instance.executedPointsTextView.setText("0");
            MainActivity.instance.routeProgressBar.setProgress(0);
            engineDistance = 0.0F;
            engineDistanceText = "0.00";
            firstDistanceFix = true;
            distanceTrackingEnabled = true;
            MainActivity.instance.engineDistanceTextView.setText("0.00");
            startDisplayPending = false;
        }
    }

    /**
     * Same as validateDownRoute, but for the up route and its extra routes.
     */
    boolean validateUpRoute() {
        if (upRoutePoints == null) {
            upRoutePoints = new ArrayList<>();
        }
        upRoutePoints.clear();
        int i = 0;
        int failed;
        while (true) {
            if (i >= mainUpRoutePoints.size()) {
                failed = 0;
                break;
            }
            StringBuilder builder;
            if (mainUpRoutePoints.get(i).latitude == 0.0) {
                builder = new StringBuilder();
                builder.append("The point '");
                builder.append(mainUpRoutePoints.get(i).name);
                builder.append("' does not have a valid Latitude value..!\nLatitude: ");
                builder.append(mainUpRoutePoints.get(i).latitude);
                builder.append("\n\nCannot continue with startup..!\n\nPlease correct it and try again...");
            } else if (mainUpRoutePoints.get(i).longitude != 0.0) {
                if (mainUpRoutePoints.get(i).audioFile.equals("")) {
                    builder = new StringBuilder();
                    builder.append("The point '");
                    builder.append(mainUpRoutePoints.get(i).name);
                    builder.append("' does not have a valid audio file\n\nCannot continue with startup..!\n\nPlease correct it and try again...");
                } else {
                    if (audioFileExists(mainUpRoutePoints.get(i).audioFile)) {
                        upRoutePoints.add(mainUpRoutePoints.get(i));
                        i++;
                        continue;
                    }
                    builder = new StringBuilder();
                    builder.append("The point '");
                    builder.append(mainUpRoutePoints.get(i).name);
                    builder.append("' DOES HAVE a valid audio file but it does not exist in the File System\nFile: ");
                    builder.append(mainUpRoutePoints.get(i).audioFile);
                    builder.append("\n\nCannot continue with startup..!\n\nPlease correct it and try again...");
                }
            } else {
                builder = new StringBuilder();
                builder.append("The point '");
                builder.append(mainUpRoutePoints.get(i).name);
                builder.append("' does not have a valid Longitude value\nLongitude: ");
                builder.append(mainUpRoutePoints.get(i).longitude);
                builder.append("\n\nCannot continue with startup..!\n\nPlease correct it and try again...");
            }
            displayRouteValidatorDialog(builder.toString());
            failed = 1;
            break;
        }
        if (failed != 0) {
            return false;
        }
        if (isExtraUpRouteSelected) {
            debugLog("MainService: ", "isExtraUpRouteSelected == " + isExtraUpRouteSelected);
            debugLog("MainService: ", "mPointsExtraUpRouteList.size() == " + extraUpRoutePoints.size());
            int j = 0;
            while (j < extraUpRoutePoints.size()) {
                StringBuilder builder;
                if (extraUpRoutePoints.get(j).latitude == 0.0) {
                    debugLog("MainService: ", "mPointsExtraUpRouteList.get(i).mLatitude == 0.0");
                    builder = new StringBuilder();
                    builder.append("The point '");
                    builder.append(extraUpRoutePoints.get(j).name);
                    builder.append("' does not have a valid Latitude value\nLatitude: ");
                    builder.append(extraUpRoutePoints.get(j).latitude);
                    builder.append("\n\nCannot continue with startup..!\n\nPlease correct it and try again...");
                } else if (extraUpRoutePoints.get(j).longitude != 0.0) {
                    if (extraUpRoutePoints.get(j).audioFile.equals("")) {
                        builder = new StringBuilder();
                        builder.append("The point '");
                        builder.append(extraUpRoutePoints.get(j).name);
                        builder.append("' does not have a valid audio file\n\nCannot continue with startup..!\n\nPlease correct it and try again...");
                    } else {
                        if (audioFileExists(extraUpRoutePoints.get(j).audioFile)) {
                            upRoutePoints.add(extraUpRoutePoints.get(j));
                            j++;
                            continue;
                        }
                        builder = new StringBuilder();
                        builder.append("The point '");
                        builder.append(extraUpRoutePoints.get(j).name);
                        builder.append("' DOES HAVE a valid audio file but it does not exist in File System\nFile: ");
                        builder.append(extraUpRoutePoints.get(j).audioFile);
                        builder.append("\n\nCannot continue with startup..!\n\nPlease correct it and try again...");
                    }
                } else {
                    builder = new StringBuilder();
                    builder.append("The point '");
                    builder.append(extraUpRoutePoints.get(j).name);
                    builder.append("' does not have a valid Longitude value\nLongitude: ");
                    builder.append(extraUpRoutePoints.get(j).longitude);
                    builder.append("\n\nCannot continue with startup..!\n\nPlease correct it and try again...");
                }
                displayRouteValidatorDialog(builder.toString());
                failed = 1;
                break;
            }
        }
        return failed == 0;
    }

    /**
     * True when the main down route has at least one start (type 5) and one end (type 6) point;
     * extra routes are not examined.
     */
    boolean mainDownRouteHasStartAndEnd() {
        int hasStart = 0;
        int hasEnd = 0;
        for (RoutePoint point : mainDownRoutePoints) {
            int type = point.type;
            if (type == 5) {
                hasStart = 1;
                continue;
            }
            if (type == 6) {
                hasEnd = 1;
            }
        }
        return hasStart != 0 && hasEnd != 0;
    }

    /**
     * Decides the direction mode again and zeroes every counter, distance and bar, trip distance
     * included; it does nothing without MainActivity.
     */
    void resetDisplay() {
        if (MainActivity.instance != null) {
            decideCurrentEngineDirectionMode();
            MainActivity.instance.findDisplayViews();
            MainActivity.instance.speedTextView.setText("0.00");
            MainActivity.instance.routePointsTextView.setText("0");
            MainActivity.instance.executedPointsTextView.setText("0");
            engineDistance = 0.0F;
            engineDistanceText = "0.00";
            MainActivity.instance.engineDistanceTextView.setText("0.00");
            tripDistance = 0.0F;
            tripDistanceText = "0.00";
            MainActivity.instance.tripDistanceTextView.setText("0.00");
            MainActivity.instance.routeProgressBar.setProgress(0);
            MainActivity.instance.engineProgressBar.setProgress(0);
            MainActivity.instance.satellitesProgressBar.setProgress(0);
            firstDistanceFix = true;
            distanceTrackingEnabled = true;
        }
    }

    /**
     * splitDownRoutePoints adds only end points with excludeAdcse false to this list, so this
     * returns true exactly when the list is not empty.
     */
    boolean hasDownAdcseEndPoint() {
        for (int i = 0; i < downAdcseEndPoints.size(); i++) {
            if (!downAdcseEndPoints.get(i).excludeAdcse && downAdcseEndPoints.get(i).type == 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * splitDownRoutePoints adds only start points with excludeAdcse false to this list, so this
     * returns true exactly when the list is not empty.
     */
    boolean hasDownAdcseStartPoint() {
        for (int i = 0; i < downAdcseStartPoints.size(); i++) {
            if (!downAdcseStartPoints.get(i).excludeAdcse && downAdcseStartPoints.get(i).type == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * False when any down start and end pair lies within either point's radius. Example: points 80
     * m apart with radii of 50 and 100 fail, because 80 is within 100.
     */
    boolean downStartAndEndPointsApart() {
        float[] results = new float[5];
        for (int i = 0; i < downStartPoints.size(); i++) {
            for (int j = 0; j < downEndPoints.size(); j++) {
                results[0] = 0.0F;
                Location.distanceBetween(downStartPoints.get(i).latitude, downStartPoints.get(i).longitude,
                        downEndPoints.get(j).latitude, downEndPoints.get(j).longitude, results);
                if (results[0] <= downStartPoints.get(i).tolerance) {
                    return false;
                }
                if (results[0] <= downEndPoints.get(j).tolerance) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads the satellites of the latest GpsStatus, reusing one object by letting getGpsStatus
     * fill it. Every listed satellite is counted, and hasGpsFix is set when any one is used for
     * the position; checkGpsSignal, which runs afterwards, may clear it again if fewer than 4 are
     * listed. It returns early without fine location permission.
     */
    public void updateGpsSatellites() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        GpsStatus status = gpsStatus;
        if (status == null) {
            gpsStatus = locationManager.getGpsStatus(null);
        } else {
            locationManager.getGpsStatus(status);
        }
        Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
        int count = 0;
        hasGpsFix = false;
        for (GpsSatellite satellite : satellites) {
            count++;
            if (satellite.usedInFix()) {
                hasGpsFix = true;
            }
        }
        satelliteCount = count;
        checkGpsSignal();
        satelliteCountText = String.valueOf(count);
    }

    /**
     * Checks and stores whether the GPS provider is on, creating the location manager if needed.
     */
    public boolean isGpsProviderEnabled() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        gpsEnabled = false;
        LocationManager manager = locationManager;
        if (manager != null) {
            gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return gpsEnabled;
    }

    /**
     * Builds the text fields for the log. Speed is converted from m/s to km/h by dividing by 1000
     * and multiplying by 3600, so 10 m/s gives 36 km/h. Exceptions are only reported to the debug
     * dialog.
     */
    void updateLocationDetails() {
        try {
            if (currentLocation != null) {
                latitudeText = String.valueOf(currentLocation.getLatitude());
                // Degrees, minutes and seconds.
                latitudeDms = Location.convert(currentLocation.getLatitude(), Location.FORMAT_SECONDS);
                longitudeText = String.valueOf(currentLocation.getLongitude());
                longitudeDms = Location.convert(currentLocation.getLongitude(), Location.FORMAT_SECONDS);
                accuracyText = String.valueOf(currentLocation.getAccuracy()) + " Meters";
                altitudeText = String.valueOf(currentLocation.getAltitude()) + " Meters";
                bearingText = String.valueOf(currentLocation.getBearing()) + " Degrees";
                speedMpsText = String.valueOf(currentLocation.getSpeed()) + " Meters/Sec";
                speedKmhText = String.valueOf(currentLocation.getSpeed() / 1000.0F * 3600.0F) + " Km/Hour";
                timeText = formatTime(currentLocation.getTime());
                // Needs startLocation, which onConnected sets before the first call.
                Location.distanceBetween(startLocation.getLatitude(), startLocation.getLongitude(),
                        currentLocation.getLatitude(), currentLocation.getLongitude(), distanceResults);
                distanceText = String.valueOf(distanceResults[0]) + " Meters";
                // Also refreshes gpsEnabled for the provider status text.
                isGpsProviderEnabled();
                gpsProviderStatus = gpsEnabled ? "Enabled" : "Disabled";
                speedText = TimeUtils.formatDecimal(currentLocation.getSpeed() / 1000.0F * 3600.0F);
            }
        } catch (Exception e) {
            e.printStackTrace();
            debugLog("MainService: ", "Exception while retrieving Location details..!");
            debugLog("MainService: ", "" + e.getLocalizedMessage());
            debugLog("MainService: ", "" + e.getMessage());
        }
    }

    /**
     * True only while the last requested engine message is the demo warning; any later message, or
     * a null resume call, makes it false.
     */
    boolean isDemoVersion() {
        return lastEngineMessage == EngineMessage.demoVersionWarning;
    }

    /**
     * GPS accuracy must be no worse than the point's radius; for example, a radius of 30 m with an
     * accuracy of 45 m fails.
     */
    boolean isAccuracyWithinLimit(RoutePoint point) {
        return currentAccuracy <= point.tolerance;
    }

    /**
     * True when the path exists in the file system; otherwise it shows a toast naming the path.
     */
    boolean audioFileExists(String path) {
        if (new File(path).exists()) {
            return true;
        }
        showToast("The file '" + path + "' does not exist...!");
        return false;
    }

    /**
     * Reads the saved route selection, a "<>" list in which slot 0 is the up route, slot 1 the
     * down route, slots 2 to 5 extra up routes and slot 6 onward extra down routes. Slots that
     * name no known route, empty ones included, are skipped. Each route file is parsed into the
     * shared lists and turned into points before the next file overwrites them; validation then
     * starts.
     */
    void retrievePointsFromDiskFilesToRouteLists() {
        debugLog("MainService: ", "retrievePointsFromDiskFilesToRouteLists()");
        int i = 0;
        isUpRouteSelected = false;
        isDownRouteSelected = false;
        isExtraUpRouteSelected = false;
        isExtraDownRouteSelected = false;
        // Splitting with limit -1 keeps empty slots, so each route keeps its slot index.
        String[] selectedRoutes = getSharedPreferences("com.gallenex.androidbusselected_routes_sharedpref", Context.MODE_PRIVATE)
                .getString("com.gallenex.androidbusselected_routes_sharedpref_key", "").split("<>", -1);
        clearExtraRoutes();
        for (; i < selectedRoutes.length; i++) {
            // contains needs an exact file name match, so a slot whose route is no longer in the
            // route list is skipped.
            if (routeFileNames.contains(selectedRoutes[i])) {
                if (i == 0) {
                    isUpRouteSelected = true;
                    retrievePointsFromDiskToList(selectedRoutes[i]);
                    createMainUpRouteObjectsList();
                } else if (i == 1) {
                    isDownRouteSelected = true;
                    retrievePointsFromDiskToList(selectedRoutes[i]);
                    createMainDownRouteObjectsList();
                } else if (i >= 2 && i <= 5) {
                    isExtraUpRouteSelected = true;
                    retrievePointsFromDiskToList(selectedRoutes[i]);
                    createOrAppendExtraUpRouteObjectsList();
                } else {
                    isExtraDownRouteSelected = true;
                    retrievePointsFromDiskToList(selectedRoutes[i]);
                    createOrAppendExtraDownRouteObjectsList();
                }
            }
        }
        validateRoutesAndStart();
    }

    boolean isPointEnabled(RoutePoint point) {
        return point.enabled;
    }

    /**
     * Fills the shared parallel lists from one route file; a route with no names leaves them
     * empty. Names and file names are split without a limit, which drops trailing empty entries,
     * while every other field keeps them with -1, so an empty last value still has an index.
     * Example: "a<><>" split with -1 gives three entries, the last two empty.
     */
    void retrievePointsFromDiskToList(String routeFileName) {
        debugLog("MainService: ", "retrievePointsFromDiskToList() " + routeFileName);
        if (pointNames == null) {
            pointFileNames = new ArrayList<>();
            pointNames = new ArrayList<>();
            pointDetails1 = new ArrayList<>();
            pointDetails2 = new ArrayList<>();
            pointTypes = new ArrayList<>();
            pointLatitudes = new ArrayList<>();
            pointLongitudes = new ArrayList<>();
            pointTolerances = new ArrayList<>();
            pointAudioFiles = new ArrayList<>();
            pointStatuses = new ArrayList<>();
            pointFromTimes = new ArrayList<>();
            pointToTimes = new ArrayList<>();
            pointFromSpeeds = new ArrayList<>();
            pointToSpeeds = new ArrayList<>();
            pointDelays = new ArrayList<>();
            pointPriorities = new ArrayList<>();
            pointFromAccuracies = new ArrayList<>();
            pointToAccuracies = new ArrayList<>();
            pointFromDates = new ArrayList<>();
            pointToDates = new ArrayList<>();
            pointOnEveryDates = new ArrayList<>();
            pointOnEveryMonths = new ArrayList<>();
            pointOnEveryDays = new ArrayList<>();
            pointRepeatTimes = new ArrayList<>();
            pointRepeatForever = new ArrayList<>();
            pointFromOcds = new ArrayList<>();
            pointToOcds = new ArrayList<>();
            pointOnEveryOcds = new ArrayList<>();
            pointExcludeAdcse = new ArrayList<>();
        }
        pointFileNames.clear();
        pointNames.clear();
        pointDetails1.clear();
        pointDetails2.clear();
        pointTypes.clear();
        pointLatitudes.clear();
        pointLongitudes.clear();
        pointTolerances.clear();
        pointAudioFiles.clear();
        pointStatuses.clear();
        pointFromTimes.clear();
        pointToTimes.clear();
        pointFromSpeeds.clear();
        pointToSpeeds.clear();
        pointDelays.clear();
        pointPriorities.clear();
        pointFromAccuracies.clear();
        pointToAccuracies.clear();
        pointFromDates.clear();
        pointToDates.clear();
        pointOnEveryDates.clear();
        pointOnEveryMonths.clear();
        pointOnEveryDays.clear();
        pointRepeatTimes.clear();
        pointRepeatForever.clear();
        pointFromOcds.clear();
        pointToOcds.clear();
        pointOnEveryOcds.clear();
        pointExcludeAdcse.clear();
        SharedPreferences sharedPreferences = getSharedPreferences(routeFileName, Context.MODE_PRIVATE);
        String fileNamesData = sharedPreferences.getString(keyFileNames, "");
        String namesData = sharedPreferences.getString(keyNames, "");
        String details1Data = sharedPreferences.getString(keyDetails1, "");
        String details2Data = sharedPreferences.getString(keyDetails2, "");
        String typesData = sharedPreferences.getString(keyPointType, "");
        String latitudesData = sharedPreferences.getString(keyLatitudes, "");
        String longitudesData = sharedPreferences.getString(keyLongitudes, "");
        String tolerancesData = sharedPreferences.getString(keyTolerances, "");
        String audioFilesData = sharedPreferences.getString(keyAudioFiles, "");
        String statusesData = sharedPreferences.getString(keyPointStatus, "");
        String fromTimesData = sharedPreferences.getString(keyFromTime, "");
        String toTimesData = sharedPreferences.getString(keyToTime, "");
        String fromSpeedsData = sharedPreferences.getString(keyFromSpeed, "");
        String toSpeedsData = sharedPreferences.getString(keyToSpeed, "");
        String delaysData = sharedPreferences.getString(keyDelay, "");
        String prioritiesData = sharedPreferences.getString(keyPriority, "");
        String fromAccuraciesData = sharedPreferences.getString(keyFromAccuracy, "");
        String toAccuraciesData = sharedPreferences.getString(keyToAccuracy, "");
        String fromDatesData = sharedPreferences.getString(keyFromDate, "");
        String toDatesData = sharedPreferences.getString(keyToDate, "");
        String onEveryDatesData = sharedPreferences.getString(keyOnEveryDates, "");
        String onEveryMonthsData = sharedPreferences.getString(keyOnEveryMonths, "");
        String onEveryDaysData = sharedPreferences.getString(keyOnEveryDays, "");
        String repeatTimesData = sharedPreferences.getString(keyRepeatTimes, "");
        String repeatForeverData = sharedPreferences.getString(keyRepeatForever, "");
        String fromOcdsData = sharedPreferences.getString(keyFromOcd, "");
        String toOcdsData = sharedPreferences.getString(keyToOcd, "");
        String onEveryOcdsData = sharedPreferences.getString(keyOnEveryOcd, "");
        String excludeAdcseData = sharedPreferences.getString(keyExcludeAdcse, "");
        // The lists stay empty for a route with no points, and the create methods then add
        // nothing.
        if (namesData.length() == 0) {
            return;
        }
        String[] fileNamesValues = fileNamesData.split("<>");
        String[] namesValues = namesData.split("<>");
        String[] details1Values = details1Data.split("<>", -1);
        String[] details2Values = details2Data.split("<>", -1);
        String[] typesValues = typesData.split("<>", -1);
        String[] latitudesValues = latitudesData.split("<>", -1);
        String[] longitudesValues = longitudesData.split("<>", -1);
        String[] tolerancesValues = tolerancesData.split("<>", -1);
        String[] audioFilesValues = audioFilesData.split("<>", -1);
        String[] statusesValues = statusesData.split("<>", -1);
        String[] fromTimesValues = fromTimesData.split("<>", -1);
        String[] toTimesValues = toTimesData.split("<>", -1);
        String[] fromSpeedsValues = fromSpeedsData.split("<>", -1);
        String[] toSpeedsValues = toSpeedsData.split("<>", -1);
        String[] delaysValues = delaysData.split("<>", -1);
        String[] prioritiesValues = prioritiesData.split("<>", -1);
        String[] fromAccuraciesValues = fromAccuraciesData.split("<>", -1);
        String[] toAccuraciesValues = toAccuraciesData.split("<>", -1);
        String[] fromDatesValues = fromDatesData.split("<>", -1);
        String[] toDatesValues = toDatesData.split("<>", -1);
        String[] onEveryDatesValues = onEveryDatesData.split("<>", -1);
        String[] onEveryMonthsValues = onEveryMonthsData.split("<>", -1);
        String[] onEveryDaysValues = onEveryDaysData.split("<>", -1);
        String[] repeatTimesValues = repeatTimesData.split("<>", -1);
        String[] repeatForeverValues = repeatForeverData.split("<>", -1);
        String[] fromOcdsValues = fromOcdsData.split("<>", -1);
        String[] toOcdsValues = toOcdsData.split("<>", -1);
        String[] onEveryOcdsValues = onEveryOcdsData.split("<>", -1);
        String[] excludeAdcseValues = excludeAdcseData.split("<>", -1);
        // The name count sets the point count, so every field string must have at least that many
        // entries.
        for (int i = 0; i < namesValues.length; i++) {
            pointFileNames.add(fileNamesValues[i]);
            pointNames.add(namesValues[i]);
            pointDetails1.add(details1Values[i]);
            pointDetails2.add(details2Values[i]);
            pointTypes.add(typesValues[i]);
            pointLatitudes.add(latitudesValues[i]);
            pointLongitudes.add(longitudesValues[i]);
            pointTolerances.add(tolerancesValues[i]);
            pointAudioFiles.add(audioFilesValues[i]);
            pointStatuses.add(statusesValues[i]);
            pointFromTimes.add(fromTimesValues[i]);
            pointToTimes.add(toTimesValues[i]);
            pointFromSpeeds.add(fromSpeedsValues[i]);
            pointToSpeeds.add(toSpeedsValues[i]);
            pointDelays.add(delaysValues[i]);
            pointPriorities.add(prioritiesValues[i]);
            pointFromAccuracies.add(fromAccuraciesValues[i]);
            pointToAccuracies.add(toAccuraciesValues[i]);
            pointFromDates.add(fromDatesValues[i]);
            pointToDates.add(toDatesValues[i]);
            pointOnEveryDates.add(onEveryDatesValues[i]);
            pointOnEveryMonths.add(onEveryMonthsValues[i]);
            pointOnEveryDays.add(onEveryDaysValues[i]);
            pointRepeatTimes.add(repeatTimesValues[i]);
            pointRepeatForever.add(repeatForeverValues[i]);
            pointFromOcds.add(fromOcdsValues[i]);
            pointToOcds.add(toOcdsValues[i]);
            pointOnEveryOcds.add(onEveryOcdsValues[i]);
            pointExcludeAdcse.add(excludeAdcseValues[i]);
        }
    }

    /**
     * Once connected, it creates blank locations so the text builders have objects before the
     * first update, then shows the real-time dialog and requests location updates.
     */
    @Override
    public void onConnected(Bundle bundle) {
        debugLog("MainService: ", "onConnected()");
        currentLocation = new Location(LocationManager.GPS_PROVIDER);
        startLocation = new Location(LocationManager.GPS_PROVIDER);
        gpsStatusMessage = "Connected. Waiting for satellites updates..";
        updateLocationDetails();
        updateCurrentValues();
        addLogEntry();
        showGpsRealTimeDialog();
        startLocationUpdates();
    }

    /**
     * Reads the route list on a new thread, then loads the points and validates them on that same
     * thread. With no routes it shows a dialog, disconnects, leaves the foreground and stops. The
     * lists are created on the calling thread before the thread starts.
     */
    void retrieveRouteNamesAndThenPointsFromDiskToLists() {
        debugLog("MainService: ", "retrieveRouteNamesAndThenPointsFromDiskToLists()");
        if (routeNames == null) {
            routeFileNames = new ArrayList<>();
            routeNames = new ArrayList<>();
            routeDetails1 = new ArrayList<>();
            routeDetails2 = new ArrayList<>();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                SharedPreferences sharedPreferences = getSharedPreferences(routeNamesPrefName, Context.MODE_PRIVATE);
                String fileNamesData = sharedPreferences.getString(MainService.this.routeKeyFileNames, "");
                String namesData = sharedPreferences.getString(MainService.this.routeKeyNames, "");
                String details1Data = sharedPreferences.getString(MainService.this.routeKeyDetails1, "");
                String details2Data = sharedPreferences.getString(MainService.this.routeKeyDetails2, "");
                // With no route list saved, startup ends here and the service stops itself.
                if (namesData.length() == 0) {
                    MainService.this.displayRouteValidatorDialog("No routes exist..\n\nYou must create and set two or more routes to proceed with startup...!\n\n\nWatch video:\nPlease tap the following link:\nhttps://www.youtube.com/watch?v=d-kn2bpanqU\n\n\nThe same video can be reached from the app menu too.");
                    MainService.this.disconnectGoogleApiClient();
                    MainService.this.stopForegroundNotification();
                    MainService.this.stopSelf();
                    return;
                }
                String[] fileNamesValues = fileNamesData.split("<>");
                String[] namesValues = namesData.split("<>");
                String[] details1Values = details1Data.split("<>", -1);
                String[] details2Values = details2Data.split("<>", -1);
                MainService.this.routeFileNames.clear();
                MainService.this.routeNames.clear();
                MainService.this.routeDetails1.clear();
                MainService.this.routeDetails2.clear();
                for (; i < namesValues.length; i++) {
                    MainService.this.routeFileNames.add(fileNamesValues[i]);
                    MainService.this.routeNames.add(namesValues[i]);
                    MainService.this.routeDetails1.add(details1Values[i]);
                    MainService.this.routeDetails2.add(details2Values[i]);
                }
                // Still on the worker thread: point loading and validation run here too.
                MainService.this.retrievePointsFromDiskFilesToRouteLists();
            }
        }).start();
    }

    /**
     * With a delay set, each check calls countDownDelay and holds the point back; the point passes
     * only once delay reads 0.
     */
    boolean isDelayOver(RoutePoint point) {
        if (point.delay == 0) {
            return true;
        }
        point.countDownDelay();
        return false;
    }

    /**
     * With a priority set, each check calls countDownPriority and holds the point back; the point
     * passes only once priority reads 0.
     */
    boolean isPriorityReached(RoutePoint point) {
        if (point.priority == 0) {
            return true;
        }
        point.countDownPriority();
        return false;
    }

    /**
     * Opens the engine fields debug dialog over MainActivity. Its show and dismiss listeners keep
     * engineFieldsDialogShowing in step, so updateEngineFieldsDialog writes only while the dialog
     * is open.
     */
    public void showEngineFieldsDialog() {
        (engineFieldsDialog = new Dialog(MainActivity.instance, R.style.Custom_Dialog))
                .setContentView(R.layout.engine_fields_dialog);
        engineFieldsDialog.setCancelable(false);
        engineFieldsOkButton = (TextView) engineFieldsDialog.getWindow()
                .findViewById(R.id.gps_real_time_status_dialog_ok_textview);
        engineFieldsEditText = (EditText) engineFieldsDialog.getWindow()
                .findViewById(R.id.gps_diagnos_dialog_logs_edittext);
        engineFieldsOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainService.this.engineFieldsDialog.dismiss();
            }
        });
        engineFieldsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                MainService.this.engineFieldsDialogShowing = true;
            }
        });
        engineFieldsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MainService.this.engineFieldsDialogShowing = false;
            }
        });
        engineFieldsDialog.show();
    }

    /**
     * Appends one multi-line snapshot of the current text fields, emptying the list first once it
     * holds 60 entries.
     */
    void addLogEntry() {
        if (logLines.size() >= 60) {
            logLines.clear();
        }
        String entry = timeText + "\n";
        entry = entry + "GPS:" + gpsProviderStatus + "\n";
        entry = entry + "Data: " + gpsDataMode + "\n";
        entry = entry + "Satellites: " + satelliteCountText + "\n";
        entry = entry + "Latitude: " + latitudeText + "\n";
        entry = entry + "Longitude: " + longitudeText + "\n";
        entry = entry + "Latitude: " + latitudeDms + "\n";
        entry = entry + "Longitude: " + longitudeDms + "\n";
        entry = entry + "Accuracy: " + accuracyText + "\n";
        entry = entry + "Altitude: " + altitudeText + "\n";
        entry = entry + "Bearing: " + bearingText + "\n";
        entry = entry + "Speed: " + speedMpsText + "\n";
        entry = entry + "Speed: " + speedKmhText + "\n";
        entry = entry + "Distance: " + distanceText + "\n";
        logLines.add(entry);
    }

    /**
     * An everyOcd of -1 turns the rule off. Otherwise the point passes once engineDistance reaches
     * everyOcd, and everyOcd is then set to that distance. Example: with everyOcd 500 and
     * engineDistance 620, the point passes and 620 is stored.
     */
    boolean isEveryOcdReached(RoutePoint point) {
        float everyOcd = point.everyOcd;
        if (everyOcd == -1.0F) {
            return true;
        }
        float distance = engineDistance;
        if (distance >= everyOcd) {
            point.everyOcd = distance;
            return true;
        }
        return false;
    }

    /**
     * Opens the engine methods debug dialog with empty text; debugLog appends to engineMethodsText
     * only while the dialog is open.
     */
    public void showEngineMethodsDialog() {
        (engineMethodsDialog = new Dialog(MainActivity.instance, R.style.Custom_Dialog))
                .setContentView(R.layout.engine_methods_dialog);
        engineMethodsDialog.setCancelable(false);
        engineMethodsOkButton = (TextView) engineMethodsDialog.getWindow()
                .findViewById(R.id.gps_real_time_status_dialog_ok_textview);
        engineMethodsText = (engineMethodsEditText = (EditText) engineMethodsDialog.getWindow()
                .findViewById(R.id.gps_diagnos_dialog_logs_edittext)).getText();
        engineMethodsOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainService.this.engineMethodsDialog.dismiss();
            }
        });
        engineMethodsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                MainService.this.engineMethodsDialogShowing = true;
            }
        });
        engineMethodsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MainService.this.engineMethodsDialogShowing = false;
            }
        });
        engineMethodsText.clear();
        engineMethodsDialog.show();
    }

    boolean isOnEveryDate(RoutePoint point) {
        return point.matchesEveryDates();
    }

    /**
     * Opens a dialog showing the newest log entry, which onLocationChanged keeps replacing while
     * logsText is set. The OK button clears and drops logsText so the updates stop.
     */
    public void showGpsDataDialog() {
        (logsDialog = new Dialog(MainActivity.instance, R.style.Custom_Dialog))
                .setContentView(R.layout.gps_data_dialog);
        logsDialog.setCancelable(false);
        (logsOkButton = (TextView) logsDialog.getWindow()
                .findViewById(R.id.gps_real_time_status_dialog_ok_textview))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainService.this.logsText.clear();
                MainService service = MainService.this;
                service.logsText = null;
                service.logsDialog.dismiss();
            }
        });
        (this.logsText = (logsEditText = (EditText) logsDialog.getWindow()
                .findViewById(R.id.gps_diagnos_dialog_logs_edittext)).getText()).clear();
        if (logLines.size() != 0) {
            logsText.append(logLines.get(logLines.size() - 1));
        }
        logsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MainService.this.logsDialog = null;
            }
        });
        logsDialog.show();
    }

    /**
     * Finds the direction from two distance samples taken about 5 s apart. A window starts on the
     * first call and sampling waits until 10 s have passed; a window older than 40 s is cleared,
     * and so is one where the speed is below 10 km/h. Moving toward the nearest start while the
     * far end recedes selects the opposite route; the reverse selects the nearest start's route.
     * Each accepted comparison counts toward directionConfirmCount.
     */
    void automaticDirectionByCurPosAndStartPoint() {
        debugLog("MainService: ", "automaticDirectionByCurPosAndStartPoint()");
        long startTime = this.detectionStartTime;
        if (startTime == 0L) {
            this.detectionStartTime = System.currentTimeMillis();
            resetDirectionDistances();
        } else if (startTime != 0L
                && (detectionCurrentTime = System.currentTimeMillis()) - this.detectionStartTime >= 40000L) {
            this.detectionStartTime = 0L;
        }
        // Example with an up detection distance of 100: the nearest start is an up start, the
        // samples are 400 m and then 350 m from it, and the farthest up end goes from 5000 m to
        // 5050 m. The device is nearing the up start, 350 is above 100, so the direction becomes 2
        // (down) and one confirmation is counted.
        if ((detectionCurrentTime = System.currentTimeMillis()) - this.detectionStartTime >= 10000L) {
            if (currentSpeedKmh >= 10.0F) {
                int nearest = findNearestRouteDirection();
                int minDistance;
                if (nearest == 1) {
                    minDistance = upDetectionDistance;
                } else {
                    minDistance = downDetectionDistance;
                }
                // Equally near starts give no answer, and the next sample waits 20 s longer.
                if (nearest == 3) {
                    this.detectionStartTime += 20000L;
                } else {
                    float firstStart = firstStartDistance;
                    if (firstStart == -1.0F) {
                        float[] results = new float[5];
                        results[0] = -1.0F;
                        RoutePoint startPoint = this.nearestStartPoint;
                        Location.distanceBetween(startPoint.latitude, startPoint.longitude, currentLatitude,
                                currentLongitude, results);
                        if (results[0] != -1.0F) {
                            firstStartDistance = results[0];
                        }
                        results[0] = -1.0F;
                        RoutePoint endPoint = this.farthestEndPoint;
                        Location.distanceBetween(endPoint.latitude, endPoint.longitude, currentLatitude,
                                currentLongitude, results);
                        if (results[0] != -1.0F) {
                            firstEndDistance = results[0];
                        }
                        // First sample taken. Pushing the window 5 s forward makes the second
                        // sample come about 5 s later.
                        postponeDetection(5);
                        return;
                    }
                    float secondStart = secondStartDistance;
                    if (secondStart == -1.0F) {
                        float[] results = new float[5];
                        results[0] = -1.0F;
                        RoutePoint startPoint = this.nearestStartPoint;
                        Location.distanceBetween(startPoint.latitude, startPoint.longitude, currentLatitude,
                                currentLongitude, results);
                        if (results[0] != -1.0F) {
                            secondStartDistance = results[0];
                        }
                        results[0] = -1.0F;
                        RoutePoint endPoint = this.farthestEndPoint;
                        Location.distanceBetween(endPoint.latitude, endPoint.longitude, currentLatitude,
                                currentLongitude, results);
                        if (results[0] == -1.0F) {
                            return;
                        }
                        secondEndDistance = results[0];
                        // Second sample taken; the comparison happens on the next call.
                        return;
                    }
                    // A rejected comparison waits 10 s more and restarts the confirmation count.
                    if (secondStart < firstStart) {
                        if (!(secondEndDistance > firstEndDistance) || !(secondStart > minDistance)) {
                            postponeDetection(10);
                            directionConfirmations = 0;
                        } else {
                            if (nearest == 1) {
                                engineCurrentDirection = 2;
                            } else {
                                engineCurrentDirection = 1;
                            }
                            if (isDirectionConfirmed()) {
                                isEngineStarted = true;
                            }
                        }
                    } else if (!(secondStart > firstStart)) {
                        if (secondStart == firstStart) {
                            postponeDetection(10);
                            directionConfirmations = 0;
                        }
                    } else if (!(secondEndDistance < firstEndDistance) || !(secondStart > minDistance)) {
                        postponeDetection(10);
                        directionConfirmations = 0;
                    } else {
                        engineCurrentDirection = nearest;
                        if (isDirectionConfirmed()) {
                            isEngineStarted = true;
                        }
                    }
                }
                // Both samples are discarded after each comparison or tie, so every confirmation
                // needs a fresh pair.
                resetDirectionDistances();
            } else {
                this.detectionStartTime = 0L;
            }
        }
    }

    boolean isOnEveryDay(RoutePoint point) {
        return point.matchesEveryDays();
    }

    /**
     * Opens a dialog listing every stored log entry. While allLogsDialogShowing is true,
     * onLocationChanged leaves the dialog text alone.
     */
    public void showGpsLogsDialog() {
        (this.logsDialog = new Dialog(MainActivity.instance, R.style.Custom_Dialog))
                .setContentView(R.layout.gps_diagnos_dialog);
        this.logsDialog.setCancelable(false);
        (logsOkButton = (TextView) this.logsDialog.getWindow()
                .findViewById(R.id.gps_real_time_status_dialog_ok_textview))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainService.this.logsText.clear();
                MainService service = MainService.this;
                service.logsText = null;
                service.allLogsDialogShowing = false;
                service.logsDialog.dismiss();
            }
        });
        logsText = (logsEditText = (EditText) this.logsDialog.getWindow()
                .findViewById(R.id.gps_diagnos_dialog_logs_edittext)).getText();
        for (int i = 0; i < logLines.size(); i++) {
            logsText.append(logLines.get(i) + "\n\n\n");
        }
        this.logsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                MainService.this.logsDialog = null;
            }
        });
        allLogsDialogShowing = true;
        this.logsDialog.show();
    }

    /**
     * Builds the client for the fused location API, with this service handling connection results;
     * startAnnouncer calls connect.
     */
    protected synchronized void buildGoogleApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        googleApiClient = builder.build();
    }

    boolean isOnEveryMonth(RoutePoint point) {
        return point.matchesEveryMonths();
    }

    /**
     * Shows the non-cancelable real-time GPS dialog over the current MainActivity and remembers
     * that activity, so dismissRealTimeDialog skips a dialog belonging to an older activity. Its
     * OK button stops the whole run.
     */
    public void showGpsRealTimeDialog() {
        realTimeDialogActivity = MainActivity.instance;
        (realTimeDialog = new Dialog(MainActivity.instance, R.style.Custom_Dialog))
                .setContentView(R.layout.gps_real_time_dialog);
        realTimeDialog.setCancelable(false);
        (realTimeDialogOkButton = (TextView) realTimeDialog.getWindow()
                .findViewById(R.id.gps_real_time_status_dialog_ok_textview))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainService.this.removeLocationUpdatesAndDisconnectIfRequired();
                MainService.this.dismissRealTimeDialog();
            }
        });
        realTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MainService.this.realTimeDialog = null;
            }
        });
        realTimeDialog.show();
        updateGpsRealTimeStatusDialog();
    }

    void clearCurrentRoute() {
        engineCurrentRoute.clear();
        engineCurrentRouteExecutedPoints.clear();
    }

    boolean isNotQueued(RoutePoint point) {
        return !point.queued;
    }

    /**
     * Sorts the validated down points into start (type 5) and end (type 6) lists, and into the
     * ADCSE lists when excludeAdcse is false. Points of other types go into none of them.
     */
    void splitDownRoutePoints() {
        if (this.downAdcseStartPoints == null) {
            this.downAdcseStartPoints = new ArrayList<>();
            this.downStartPoints = new ArrayList<>();
            downAdcseEndPoints = new ArrayList<>();
            downEndPoints = new ArrayList<>();
        }
        this.downAdcseStartPoints.clear();
        this.downStartPoints.clear();
        downAdcseEndPoints.clear();
        downEndPoints.clear();
        for (int i = 0; i < downRoutePoints.size(); i++) {
            if (downRoutePoints.get(i).type == 5) {
                this.downStartPoints.add(downRoutePoints.get(i));
            } else if (downRoutePoints.get(i).type == 6) {
                downEndPoints.add(downRoutePoints.get(i));
            }
            if (!downRoutePoints.get(i).excludeAdcse) {
                List<RoutePoint> adcseTarget;
                if (downRoutePoints.get(i).type == 5) {
                    adcseTarget = this.downAdcseStartPoints;
                } else {
                    if (downRoutePoints.get(i).type != 6) {
                        continue;
                    }
                    adcseTarget = downAdcseEndPoints;
                }
                adcseTarget.add(downRoutePoints.get(i));
            }
        }
    }

    /**
     * Stop points (type 4) pass only while the rounded speed is 0, which means below 1 km/h.
     */
    boolean isStopConditionMet(RoutePoint point) {
        if (point.type == 4) {
            return roundedSpeed == 0.0F;
        }
        return true;
    }

    /**
     * Same as splitDownRoutePoints, but for the up route.
     */
    void splitUpRoutePoints() {
        if (this.upAdcseStartPoints == null) {
            this.upAdcseStartPoints = new ArrayList<>();
            this.upStartPoints = new ArrayList<>();
            upAdcseEndPoints = new ArrayList<>();
            upEndPoints = new ArrayList<>();
        }
        this.upAdcseStartPoints.clear();
        this.upStartPoints.clear();
        upAdcseEndPoints.clear();
        upEndPoints.clear();
        for (int i = 0; i < upRoutePoints.size(); i++) {
            if (upRoutePoints.get(i).type == 5) {
                this.upStartPoints.add(upRoutePoints.get(i));
            } else if (upRoutePoints.get(i).type == 6) {
                upEndPoints.add(upRoutePoints.get(i));
            }
            if (!upRoutePoints.get(i).excludeAdcse) {
                List<RoutePoint> adcseTarget;
                if (upRoutePoints.get(i).type == 5) {
                    adcseTarget = this.upAdcseStartPoints;
                } else {
                    if (upRoutePoints.get(i).type != 6) {
                        continue;
                    }
                    adcseTarget = upAdcseEndPoints;
                }
                adcseTarget.add(upRoutePoints.get(i));
            }
        }
    }

    boolean isWithinDateRange(RoutePoint point) {
        return point.isWithinDateRange();
    }

    /**
     * Starts a run: turns the announcer on, starts the watchdog, builds the client if needed and
     * connects it when the GPS provider is on. With GPS off it goes straight to the stop path.
     */
    public void startAnnouncer() {
        announcerRunning = true;
        startWatchDog();
        if (googleApiClient == null) {
            buildGoogleApiClient();
        }
        // A successful connection calls onConnected, which starts the location updates.
        if (isGpsProviderEnabled()) {
            GoogleApiClient client = googleApiClient;
            if (client != null && !client.isConnected()) {
                googleApiClient.connect();
            }
            gpsStopMessagePending = true;
        } else {
            removeLocationUpdatesAndDisconnectIfRequired();
        }
    }

    void splitRoutePoints() {
        splitUpRoutePoints();
        splitDownRoutePoints();
    }

    /**
     * -1 leaves a bound open, and both at -1 (sum -2) turns the rule off. Example: from -1 to 800
     * passes while engineDistance is at most 800; from 200 to -1 passes from 200 m onward. With
     * both set, the distance must lie between them, ends included.
     */
    boolean isWithinOcdRange(RoutePoint point) {
        float fromOcd = point.fromOcd;
        float toOcd = point.toOcd;
        if (fromOcd + toOcd == -2.0F) {
            return true;
        }
        if (fromOcd == -1.0F) {
            if (engineDistance <= toOcd) {
                return true;
            }
        } else if (toOcd == -1.0F && engineDistance >= fromOcd) {
            return true;
        }
        float distance = engineDistance;
        return distance >= point.fromOcd && distance <= point.toOcd;
    }

    /**
     * Fast path: being inside the radius of any up start point selects up, otherwise being inside
     * any down start point selects down, and the engine starts at once without confirmations.
     * Outside all of them, the two-sample method is used.
     */
    void automaticDirectionByStartPointRadius() {
        debugLog("MainService: ", "automaticDirectionByStartPointRadius()");
        float[] results = new float[5];
        int i = 0;
        int direction;
        while (true) {
            if (i >= upStartPoints.size()) {
                direction = 0;
                break;
            }
            pointDistanceResults[0] = upStartPoints.get(i).tolerance + 1;
            Location.distanceBetween(upStartPoints.get(i).latitude, upStartPoints.get(i).longitude, currentLatitude,
                    currentLongitude, results);
            if (results[0] <= upStartPoints.get(i).tolerance) {
                direction = 1;
                break;
            }
            i++;
        }
        if (direction == 0) {
            for (int j = 0; j < downStartPoints.size(); j++) {
                pointDistanceResults[0] = downStartPoints.get(j).tolerance + 1;
                Location.distanceBetween(downStartPoints.get(j).latitude, downStartPoints.get(j).longitude,
                        currentLatitude, currentLongitude, results);
                if (results[0] <= downStartPoints.get(j).tolerance) {
                    direction = 2;
                    break;
                }
            }
        }
        // Not inside any start radius, so the two-sample method runs and may start the engine on a
        // later location.
        if (direction == 0) {
            automaticDirectionByCurPosAndStartPoint();
        } else {
            if (direction == 1) {
                engineCurrentDirection = 1;
            } else {
                if (direction != 2) {
                    return;
                }
                engineCurrentDirection = 2;
            }
            // Started by position alone, with no confirmation count.
            isEngineStarted = true;
        }
    }

    /**
     * Counts one more agreeing sample; with directionConfirmCount at 3, the third consecutive
     * agreement returns true.
     */
    boolean isDirectionConfirmed() {
        return ++directionConfirmations >= directionConfirmCount;
    }

    /**
     * The result slot is preset just beyond the radius, so the point fails unless a distance
     * within the radius is written.
     */
    boolean isWithinRadius(RoutePoint point) {
        pointDistanceResults[0] = point.tolerance + 1;
        Location.distanceBetween(point.latitude, point.longitude, currentLatitude, currentLongitude,
                pointDistanceResults);
        return pointDistanceResults[0] <= point.tolerance;
    }

    void startAutomaticDirectionDetection() {
        debugLog("MainService: ", "startAutomaticDirectionDetection()");
        automaticDirectionByStartPointRadius();
    }

    /**
     * Moves the window start forward, which delays the next sample by that many seconds.
     */
    void postponeDetection(int seconds) {
        detectionStartTime += seconds * 1000;
    }

    /**
     * -1 leaves a speed bound open, and both at -1 turns the rule off; speeds are in km/h.
     * Example: from 20 to -1 passes at 20 km/h and above.
     */
    boolean isWithinSpeedRange(RoutePoint point) {
        float fromSpeed = point.fromSpeed;
        float toSpeed = point.toSpeed;
        if (fromSpeed + toSpeed == -2.0F) {
            return true;
        }
        if (fromSpeed == -1.0F) {
            if (currentSpeedKmh <= toSpeed) {
                return true;
            }
        } else if (toSpeed == -1.0F && currentSpeedKmh >= fromSpeed) {
            return true;
        }
        float speed = currentSpeedKmh;
        return speed >= point.fromSpeed && speed <= point.toSpeed;
    }

    /**
     * Called for every real-time location and does nothing once the engine runs. Otherwise it
     * marks the start display pending, shows the speed, decides the mode, and either detects the
     * direction or, in a manual mode, starts at once. Once started, it announces the direction and
     * copies that route for the trip.
     */
    void startEngine() {
        debugLog("MainService: ", "startEngine()");
        if (!announcerRunning) {
            debugLog("MainService: ", "startEngine()...[Announcer was stopped]");
            return;
        }
        if (isEngineStarted) {
            debugLog("MainService: ", "startEngine()..[Already running]");
            startDisplayPending = false;
            return;
        }
        // Set on every location while the engine is not started, so resetStartDisplay can clear
        // the start counters.
        startDisplayPending = true;
        updateSpeedDisplay();
        if (engineIsBeingStarted) {
            debugLog("MainService: ", "startEngine()..[Already being started]");
            return;
        }
        resetStartDisplay();
        engineIsBeingStarted = true;
        // The mode is decided again on every attempt, so a settings change applies from the next
        // location.
        decideCurrentEngineDirectionMode();
        if (engineAutoSelectDirection) {
            startAutomaticDirectionDetection();
        } else {
            isEngineStarted = true;
        }
        // Automatic detection may leave the engine not started; startEngine tries again on the
        // next real-time location.
        if (isEngineStarted) {
            int direction = engineCurrentDirection;
            if (direction == 1) {
                playEngineMessage(EngineMessage.routeDirectionUp);
            } else if (direction == 2) {
                playEngineMessage(EngineMessage.routeDirectionDown);
            }
            fillCurrentRouteForEngineExecution();
        }
        engineIsBeingStarted = false;
    }

    /**
     * A started service only; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Publishes the instance and the main handler first, so static helpers and posted work can
     * reach the service, then enters the foreground at once.
     */
    @Override
    public void onCreate() {
        debugLog("MainService: ", "onCreate()");
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        startForegroundNotification();
    }

    /**
     * Runs the stop path again, whose steps tolerate a repeat, then unpublishes the service and
     * lets MainActivity update its button.
     */
    @Override
    public void onDestroy() {
        debugLog("MainService: ", "onDestroy()");
        removeLocationUpdatesAndDisconnectIfRequired();
        instance = null;
        mainHandler = null;
        MainActivity activity = MainActivity.instance;
        if (activity != null) {
            activity.updateServiceButton();
        }
    }

    /**
     * Every GPS status event, whatever its type, refreshes the satellites, restarts the watchdog
     * if needed, updates the status text and posts an engine pass. Events that arrive after
     * unregistering are ignored because locationManager is then null.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        debugLog("MainService: ", "onGpsStatusChanged()");
        if (locationManager != null) {
            updateGpsSatellites();
            startWatchDog();
            updateGpsStatusMessage();
            // Posted, so the engine pass runs on the main thread after the status event returns.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainService service = MainService.this;
                    if (service.announcerRunning) {
                        service.executeEngine();
                    }
                }
            });
        }
    }

    /**
     * Enters the foreground, takes the wake lock and starts loading routes on a worker thread;
     * validation decides later whether the run actually starts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        debugLog("MainService: ", "onStartCommand()");
        startForegroundNotification();
        acquireWakeLock();
        retrieveRouteNamesAndThenPointsFromDiskToLists();
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public String formatTimestamp(long time, String format) {
        return DateFormat.format(format, time).toString();
    }

    boolean isWithinTimeRange(RoutePoint point) {
        return point.isWithinTimeRange();
    }

    /**
     * Asks for high-accuracy updates every second with no minimum displacement, so updates keep
     * coming while the bus stands still.
     */
    protected void buildLocationRequest() {
        (locationRequest = new LocationRequest()).setInterval(1000L);
        locationRequest.setFastestInterval(999L);
        locationRequest.setSmallestDisplacement(0.0F);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * -1 leaves a bound open, and both at -1 turns the rule off; accuracy is in meters. With only
     * fromAccuracy set, the point passes while the accuracy is at most that value: a value of 20
     * passes at 15 m but not at 25 m. With both set, the accuracy must lie between them.
     */
    boolean isWithinAccuracyRange(RoutePoint point) {
        float fromAccuracy = point.fromAccuracy;
        float toAccuracy = point.toAccuracy;
        if (fromAccuracy + toAccuracy == -2.0F) {
            return true;
        }
        if (fromAccuracy == -1.0F) {
            if (currentAccuracy <= toAccuracy) {
                return true;
            }
        } else if (toAccuracy == -1.0F && currentAccuracy <= fromAccuracy) {
            return true;
        }
        float accuracy = currentAccuracy;
        return accuracy >= point.fromAccuracy && accuracy <= point.toAccuracy;
    }

    protected void startLocationUpdates() {
        // Fails only when both fine and coarse location are missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            showToast("No Permission! Terminated..!\n\nIn order to proceed, You must grant full Location permissions");
            openLocationDialog(this);
            return;
        }
        buildLocationRequest();
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        gpsStatusMessage = "Waiting for real-time GPS Data..";
    }

    /**
     * Turns the shared parallel lists into RoutePoint objects for the main down route, replacing
     * its contents. Empty text gives defaults: type 1; coordinates 0.0, which validation rejects;
     * -1 (no limit) for times, dates, speeds, accuracies and OCD values; 0 for delay, priority and
     * repeat count; and empty day lists.
     */
    void createMainDownRouteObjectsList() {
        debugLog("MainService: ", "createMainDownRouteObjectsList()");
        if (mainDownRoutePoints == null) {
            mainDownRoutePoints = new ArrayList<>();
        }
        mainDownRoutePoints.clear();
        for (int i = 0; i < pointFileNames.size(); i++) {
            RoutePoint point = new RoutePoint();
            point.fileName = pointFileNames.get(i);
            point.name = pointNames.get(i);
            point.details1 = pointDetails1.get(i);
            point.details2 = pointDetails2.get(i);
            // Type, coordinates and radius share one try block, so a value that fails to parse
            // leaves itself and the later fields of this group as RoutePoint initializes them. The
            // radius is parsed as an integer, so a decimal radius fails.
            try {
                if (pointTypes.get(i).equals("")) {
                    point.type = 1;
                } else {
                    point.type = Integer.valueOf(pointTypes.get(i));
                }
                if (pointLatitudes.get(i).equals("")) {
                    point.latitude = 0.0;
                } else {
                    point.latitude = Double.valueOf(pointLatitudes.get(i));
                }
                if (pointLongitudes.get(i).equals("")) {
                    point.longitude = 0.0;
                } else {
                    point.longitude = Double.valueOf(pointLongitudes.get(i));
                }
                point.tolerance = Integer.valueOf(pointTolerances.get(i));
            } catch (NumberFormatException e) {
                debugLog("MainService: ", "NumberFormatException createOrAppendExtraDownRouteObjectsList()");
                showToast("NumberFormatException..!! while createOrAppendExtraDownRouteObjectsList()");
            }
            point.audioFile = pointAudioFiles.get(i);
            // Any status text other than empty or "Enabled" disables the point, and isPointEnabled
            // then rejects it.
            if (pointStatuses.get(i).equals("") || pointStatuses.get(i).equals("Enabled")) {
                point.enabled = true;
            } else {
                point.enabled = false;
            }
            if (pointFromTimes.get(i).equals("")) {
                point.fromHour = -1;
                point.fromMinute = -1;
                point.fromSecond = -1;
            } else {
                point.fromHour = TimeUtils.getHour(pointFromTimes.get(i));
                point.fromMinute = TimeUtils.getMinute(pointFromTimes.get(i));
                point.fromSecond = TimeUtils.getSecond(pointFromTimes.get(i));
            }
            if (pointToTimes.get(i).equals("")) {
                point.toHour = -1;
                point.toMinute = -1;
                point.toSecond = -1;
            } else {
                point.toHour = TimeUtils.getHour(pointToTimes.get(i));
                point.toMinute = TimeUtils.getMinute(pointToTimes.get(i));
                point.toSecond = TimeUtils.getSecond(pointToTimes.get(i));
            }
            // A speed that fails to parse keeps the RoutePoint's initial value instead of -1.
            if (pointFromSpeeds.get(i).equals("")) {
                point.fromSpeed = -1.0F;
            } else {
                try {
                    point.fromSpeed = Float.valueOf(pointFromSpeeds.get(i));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#1498 NumberFormatException!");
                }
            }
            if (pointToSpeeds.get(i).equals("")) {
                point.toSpeed = -1.0F;
            } else {
                try {
                    point.toSpeed = Float.valueOf(pointToSpeeds.get(i));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#1498 NumberFormatException!");
                }
            }
            if (pointDelays.get(i).equals("")) {
                point.delay = 0;
            } else {
                try {
                    point.delay = Integer.valueOf(pointDelays.get(i));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#1524 NumberFormatException!");
                }
            }
            if (pointPriorities.get(i).equals("")) {
                point.priority = 0;
            } else {
                try {
                    point.priority = Integer.valueOf(pointPriorities.get(i));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#1537 NumberFormatException!");
                }
            }
            // Labelled blocks: a successful parse breaks out and skips the -1 default; empty text
            // or a parse failure falls through to it.
            fromAccuracyBlock: {
                if (!pointFromAccuracies.get(i).equals("")) {
                    try {
                        point.fromAccuracy = Float.valueOf(pointFromAccuracies.get(i));
                        break fromAccuracyBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#3944 NumberFormatException!");
                    }
                }
                point.fromAccuracy = -1.0F;
            }
            toAccuracyBlock: {
                if (!pointToAccuracies.get(i).equals("")) {
                    try {
                        point.toAccuracy = Float.valueOf(pointToAccuracies.get(i));
                        break toAccuracyBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#3958 NumberFormatException!");
                    }
                }
                point.toAccuracy = -1.0F;
            }
            fromDateBlock: {
                if (!pointFromDates.get(i).equals("")) {
                    try {
                        point.fromDay = TimeUtils.getDay(pointFromDates.get(i));
                        point.fromMonth = TimeUtils.getMonth(pointFromDates.get(i));
                        point.fromYear = TimeUtils.getYear(pointFromDates.get(i));
                        break fromDateBlock;
                    } catch (Exception e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#3976 NumberFormatException!");
                    }
                }
                point.fromDay = -1;
                point.fromMonth = -1;
                point.fromYear = -1;
            }
            toDateBlock: {
                if (!pointToDates.get(i).equals("")) {
                    try {
                        point.toDay = TimeUtils.getDay(pointToDates.get(i));
                        point.toMonth = TimeUtils.getMonth(pointToDates.get(i));
                        point.toYear = TimeUtils.getYear(pointToDates.get(i));
                        break toDateBlock;
                    } catch (Exception e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#3996 NumberFormatException!");
                    }
                }
                point.toDay = -1;
                point.toMonth = -1;
                point.toYear = -1;
            }
            if (pointOnEveryDates.get(i).equals("")) {
                point.everyDates = new int[0];
            } else {
                try {
                    point.everyDates = TimeUtils.parseIntList(pointOnEveryDates.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#4012 NumberFormatException!");
                    point.everyDates = new int[0];
                }
            }
            if (pointOnEveryMonths.get(i).equals("")) {
                point.everyMonths = new int[0];
            } else {
                try {
                    point.everyMonths = TimeUtils.parseIntList(pointOnEveryMonths.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#4026 NumberFormatException!");
                    point.everyMonths = new int[0];
                }
            }
            if (pointOnEveryDays.get(i).equals("")) {
                point.everyDays = new int[0];
            } else {
                try {
                    point.everyDays = TimeUtils.parseIntList(pointOnEveryDays.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#4040 NumberFormatException!");
                    point.everyDays = new int[0];
                }
            }
            repeatTimesBlock: {
                if (!pointRepeatTimes.get(i).equals("")) {
                    try {
                        point.repeatTimes = Integer.valueOf(pointRepeatTimes.get(i));
                        break repeatTimesBlock;
                    } catch (Exception e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#4054 NumberFormatException!");
                    }
                }
                point.repeatTimes = 0;
            }
            // Only the exact text "True" turns repeat-forever on; anything else, empty included,
            // gives false.
            if (pointRepeatForever.get(i).equals("") || !pointRepeatForever.get(i).equals("True")) {
                point.repeatForever = false;
            } else {
                point.repeatForever = true;
            }
            fromOcdBlock: {
                if (!pointFromOcds.get(i).equals("")) {
                    try {
                        // OCD values are parsed with Integer.valueOf here, so text such as "150.5"
                        // throws and the field falls back to -1.
                        point.fromOcd = Integer.valueOf(pointFromOcds.get(i)).intValue();
                        break fromOcdBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#4081 NumberFormatException!");
                    }
                }
                point.fromOcd = -1.0F;
            }
            toOcdBlock: {
                if (!pointToOcds.get(i).equals("")) {
                    try {
                        point.toOcd = Integer.valueOf(pointToOcds.get(i)).intValue();
                        break toOcdBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#4081 NumberFormatException!");
                    }
                }
                point.toOcd = -1.0F;
            }
            everyOcdBlock: {
                if (!pointOnEveryOcds.get(i).equals("")) {
                    try {
                        point.everyOcd = Integer.valueOf(pointOnEveryOcds.get(i)).intValue();
                        break everyOcdBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#4081 NumberFormatException!");
                    }
                }
                point.everyOcd = -1.0F;
            }
            // Only the exact text "True" excludes the point from ADCSE direction detection.
            if (pointExcludeAdcse.get(i).equals("") || !pointExcludeAdcse.get(i).equals("True")) {
                point.excludeAdcse = false;
            } else {
                point.excludeAdcse = true;
            }
            mainDownRoutePoints.add(point);
        }
    }

    /**
     * True when the main up route has at least one start (type 5) and one end (type 6) point;
     * extra routes are not examined.
     */
    boolean mainUpRouteHasStartAndEnd() {
        int hasStart = 0;
        int hasEnd = 0;
        for (RoutePoint point : mainUpRoutePoints) {
            int type = point.type;
            if (type == 5) {
                hasStart = 1;
                continue;
            }
            if (type == 6) {
                hasEnd = 1;
            }
        }
        return hasStart != 0 && hasEnd != 0;
    }

    /**
     * Offers to open the Google Play services page in the store app, falling back to the web page
     * when no app handles the store link. The new-task flag is set because the activity is started
     * from the service context. It does nothing without MainActivity.
     */
    void showPlayServicesUpdateDialog() {
        if (MainActivity.instance == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
        builder.setTitle("Update Required!");
        builder.setMessage("It seems that Google Play Services is not up to date in your device! Please update it and try again.\n\nWould you like to open the Play Store update page?\n\nBeware that new Google Play Services requires a lot of memory and your attempt may fail  if your device has less than 445 MB  of RAM! \n\nSorry for the inconvenience.");
        builder.setNegativeButton("Play Store", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.gms"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainService.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainService.this.startActivity(intent);
                }
            }
        });
        builder.setPositiveButton("Cancel", null);
        builder.show();
    }

    /**
     * The same conversion as createMainDownRouteObjectsList, but for the main up route, and OCD
     * values are parsed as floats here, so "150.5" is kept.
     */
    void createMainUpRouteObjectsList() {
        debugLog("MainService: ", "createMainUpRouteObjectsList()");
        if (mainUpRoutePoints == null) {
            mainUpRoutePoints = new ArrayList<>();
        }
        mainUpRoutePoints.clear();
        for (int i = 0; i < pointFileNames.size(); i++) {
            RoutePoint point = new RoutePoint();
            point.fileName = pointFileNames.get(i);
            point.name = pointNames.get(i);
            point.details1 = pointDetails1.get(i);
            point.details2 = pointDetails2.get(i);
            try {
                if (pointTypes.get(i).equals("")) {
                    point.type = 1;
                } else {
                    point.type = Integer.valueOf(pointTypes.get(i));
                }
                if (pointLatitudes.get(i).equals("")) {
                    point.latitude = 0.0;
                } else {
                    point.latitude = Double.valueOf(pointLatitudes.get(i));
                }
                if (pointLongitudes.get(i).equals("")) {
                    point.longitude = 0.0;
                } else {
                    point.longitude = Double.valueOf(pointLongitudes.get(i));
                }
                point.tolerance = Integer.valueOf(pointTolerances.get(i));
            } catch (NumberFormatException e) {
                debugLog("MainService: ", "createMainUpRouteObjectsList()#1445 NumberFormatException!");
            }
            point.audioFile = pointAudioFiles.get(i);
            if (pointStatuses.get(i).equals("") || pointStatuses.get(i).equals("Enabled")) {
                point.enabled = true;
            } else {
                point.enabled = false;
            }
            if (pointFromTimes.get(i).equals("")) {
                point.fromHour = -1;
                point.fromMinute = -1;
                point.fromSecond = -1;
            } else {
                point.fromHour = TimeUtils.getHour(pointFromTimes.get(i));
                point.fromMinute = TimeUtils.getMinute(pointFromTimes.get(i));
                point.fromSecond = TimeUtils.getSecond(pointFromTimes.get(i));
            }
            if (pointToTimes.get(i).equals("")) {
                point.toHour = -1;
                point.toMinute = -1;
                point.toSecond = -1;
            } else {
                point.toHour = TimeUtils.getHour(pointToTimes.get(i));
                point.toMinute = TimeUtils.getMinute(pointToTimes.get(i));
                point.toSecond = TimeUtils.getSecond(pointToTimes.get(i));
            }
            if (pointFromSpeeds.get(i).equals("")) {
                point.fromSpeed = -1.0F;
            } else {
                try {
                    point.fromSpeed = Float.valueOf(pointFromSpeeds.get(i));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#1498 NumberFormatException!");
                }
            }
            if (pointToSpeeds.get(i).equals("")) {
                point.toSpeed = -1.0F;
            } else {
                try {
                    point.toSpeed = Float.valueOf(pointToSpeeds.get(i));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#1498 NumberFormatException!");
                }
            }
            if (pointDelays.get(i).equals("")) {
                point.delay = 0;
            } else {
                try {
                    point.delay = Integer.valueOf(pointDelays.get(i));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#1524 NumberFormatException!");
                }
            }
            if (pointPriorities.get(i).equals("")) {
                point.priority = 0;
            } else {
                try {
                    point.priority = Integer.valueOf(pointPriorities.get(i));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#1537 NumberFormatException!");
                }
            }
            fromAccuracyBlock: {
                if (!pointFromAccuracies.get(i).equals("")) {
                    try {
                        point.fromAccuracy = Float.valueOf(pointFromAccuracies.get(i));
                        break fromAccuracyBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#3944 NumberFormatException!");
                    }
                }
                point.fromAccuracy = -1.0F;
            }
            toAccuracyBlock: {
                if (!pointToAccuracies.get(i).equals("")) {
                    try {
                        point.toAccuracy = Float.valueOf(pointToAccuracies.get(i));
                        break toAccuracyBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#3958 NumberFormatException!");
                    }
                }
                point.toAccuracy = -1.0F;
            }
            fromDateBlock: {
                if (!pointFromDates.get(i).equals("")) {
                    try {
                        point.fromDay = TimeUtils.getDay(pointFromDates.get(i));
                        point.fromMonth = TimeUtils.getMonth(pointFromDates.get(i));
                        point.fromYear = TimeUtils.getYear(pointFromDates.get(i));
                        break fromDateBlock;
                    } catch (Exception e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#3976 NumberFormatException!");
                    }
                }
                point.fromDay = -1;
                point.fromMonth = -1;
                point.fromYear = -1;
            }
            toDateBlock: {
                if (!pointToDates.get(i).equals("")) {
                    try {
                        point.toDay = TimeUtils.getDay(pointToDates.get(i));
                        point.toMonth = TimeUtils.getMonth(pointToDates.get(i));
                        point.toYear = TimeUtils.getYear(pointToDates.get(i));
                        break toDateBlock;
                    } catch (Exception e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#3996 NumberFormatException!");
                    }
                }
                point.toDay = -1;
                point.toMonth = -1;
                point.toYear = -1;
            }
            if (pointOnEveryDates.get(i).equals("")) {
                point.everyDates = new int[0];
            } else {
                try {
                    point.everyDates = TimeUtils.parseIntList(pointOnEveryDates.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#4012 NumberFormatException!");
                    point.everyDates = new int[0];
                }
            }
            if (pointOnEveryMonths.get(i).equals("")) {
                point.everyMonths = new int[0];
            } else {
                try {
                    point.everyMonths = TimeUtils.parseIntList(pointOnEveryMonths.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#4026 NumberFormatException!");
                    point.everyMonths = new int[0];
                }
            }
            if (pointOnEveryDays.get(i).equals("")) {
                point.everyDays = new int[0];
            } else {
                try {
                    point.everyDays = TimeUtils.parseIntList(pointOnEveryDays.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#4040 NumberFormatException!");
                    point.everyDays = new int[0];
                }
            }
            repeatTimesBlock: {
                if (!pointRepeatTimes.get(i).equals("")) {
                    try {
                        point.repeatTimes = Integer.valueOf(pointRepeatTimes.get(i));
                        break repeatTimesBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#4054 NumberFormatException!");
                    }
                }
                point.repeatTimes = 0;
            }
            if (pointRepeatForever.get(i).equals("") || !pointRepeatForever.get(i).equals("True")) {
                point.repeatForever = false;
            } else {
                point.repeatForever = true;
            }
            fromOcdBlock: {
                if (!pointFromOcds.get(i).equals("")) {
                    try {
                        point.fromOcd = Float.valueOf(pointFromOcds.get(i));
                        break fromOcdBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#4081 NumberFormatException!");
                    }
                }
                point.fromOcd = -1.0F;
            }
            toOcdBlock: {
                if (!pointToOcds.get(i).equals("")) {
                    try {
                        point.toOcd = Float.valueOf(pointToOcds.get(i));
                        break toOcdBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#4081 NumberFormatException!");
                    }
                }
                point.toOcd = -1.0F;
            }
            everyOcdBlock: {
                if (!pointOnEveryOcds.get(i).equals("")) {
                    try {
                        point.everyOcd = Float.valueOf(pointOnEveryOcds.get(i));
                        break everyOcdBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#4081 NumberFormatException!");
                    }
                }
                point.everyOcd = -1.0F;
            }
            if (pointExcludeAdcse.get(i).equals("") || !pointExcludeAdcse.get(i).equals("True")) {
                point.excludeAdcse = false;
            } else {
                point.excludeAdcse = true;
            }
            mainUpRoutePoints.add(point);
        }
    }

    /**
     * splitUpRoutePoints adds only end points with excludeAdcse false to this list, so this
     * returns true exactly when the list is not empty.
     */
    boolean hasUpAdcseEndPoint() {
        for (int i = 0; i < upAdcseEndPoints.size(); i++) {
            if (!upAdcseEndPoints.get(i).excludeAdcse && upAdcseEndPoints.get(i).type == 6) {
                return true;
            }
        }
        return false;
    }

    void validateRoutesAndStart() {
        String message;
        // The checks run in this order and the first failure shows its message. Every path that
        // does not start the announcer disconnects, leaves the foreground and stops the service.
        if (isUpRouteSelected) {
            if (isDownRouteSelected) {
                if (mainUpRouteHasStartAndEnd()) {
                    if (mainDownRouteHasStartAndEnd()) {
                        if (!validateAndMergePointObjectsIntwoLists()) {
                            showToast("Engine startup was failed..!\n\nvalidateAndMergePointObjectsIntwoLists() method returned with unknown Error..!");
                        } else {
                            // The start and end lists must exist before the overlap and ADCSE
                            // checks below.
                            splitRoutePoints();
                            if (upStartAndEndPointsApart()) {
                                if (downStartAndEndPointsApart()) {
                                    if (startPointsApart()) {
                                        if (endPointsApart()) {
                                            if (hasUpAdcseStartPoint()) {
                                                if (hasDownAdcseStartPoint()) {
                                                    if (hasUpAdcseEndPoint()) {
                                                        if (hasDownAdcseEndPoint()) {
                                                            Handler handler;
                                                            Runnable runnable;
                                                            // This runs on the worker thread, so the permission
                                                            // request and the GPS dialog are posted to the main
                                                            // handler. In both of those cases the service stops
                                                            // anyway.
                                                            if (MainActivity.instance.hasLocationPermission()) {
                                                                if (isGpsProviderEnabled()) {
                                                                    // Starts from a clean state, then listens for
                                                                    // satellites and connects.
                                                                    resetAllEngineExecutionFlagsForServiceRestart();
                                                                    registerGpsStatusListener();
                                                                    startAnnouncer();
                                                                    return;
                                                                }
                                                                handler = mainHandler;
                                                                runnable = () -> openLocationDialog(MainActivity.instance);
                                                            } else {
                                                                handler = mainHandler;
                                                                runnable = () -> MainActivity.instance.requestLocationPermission(
                                                                        () -> MainActivity.instance.onLocationPermissionGranted(),
                                                                        MainActivity.instance);
                                                            }
                                                            handler.post(runnable);
                                                            disconnectGoogleApiClient();
                                                            stopForegroundNotification();
                                                            stopSelf();
                                                            return;
                                                        }
                                                        message = "Down Route must have at least one End Point with 'ADCSE = False'\n\nCannot continue with startup..!";
                                                    } else {
                                                        message = "Up Route must have at least one End Point with 'ADCSE = False'\n\nCannot continue with startup..!";
                                                    }
                                                } else {
                                                    message = "Down Route must have at least one Start Point with 'ADCSE = False'\n\nCannot continue with startup..!";
                                                }
                                            } else {
                                                message = "Up Route must have at least one Start Point with 'ADCSE = False'\n\nCannot continue with startup..!";
                                            }
                                        } else {
                                            message = "Up Route's and Down Route's End Points are at same Geo location or overlapped each other by Radius.\n\nCannot continue with startup..!";
                                        }
                                    } else {
                                        message = "Up Route's and Down Route's Start Points are at same Geo location or overlapped each other by Radius.\n\nCannot continue with startup..!";
                                    }
                                } else {
                                    message = "Down Route's Start Point and End Point are at same Geo location or overlapped each other by Radius.\n\nCannot continue with startup..!";
                                }
                                displayRouteValidatorDialog(message);
                            } else {
                                message = "Up Route's Start Point and End Point are at same Geo location or overlapped each other by Radius.\n\nCannot continue with startup..!";
                                displayRouteValidatorDialog(message);
                            }
                        }
                    } else {
                        message = "Main Down Route must contain at least one Start Point and one End point\n\nCannot continue with startup..!";
                        displayRouteValidatorDialog(message);
                    }
                } else {
                    message = "Main Up Route must contain at least one Start Point and one End Point\n\nCannot continue with startup..!";
                    displayRouteValidatorDialog(message);
                }
            } else {
                message = "No Down Route selected...!\n\nCannot continue with startup..!\n\nYou must select both Up & Down routes.";
                displayRouteValidatorDialog(message);
            }
        } else {
            message = "No Up Route selected...!\n\nCannot continue with startup..!\n\nYou must select both Up & Down routes.";
            displayRouteValidatorDialog(message);
        }
        disconnectGoogleApiClient();
        stopForegroundNotification();
        stopSelf();
    }

    /**
     * splitUpRoutePoints adds only start points with excludeAdcse false to this list, so this
     * returns true exactly when the list is not empty.
     */
    boolean hasUpAdcseStartPoint() {
        for (int i = 0; i < upAdcseStartPoints.size(); i++) {
            if (!upAdcseStartPoints.get(i).excludeAdcse && upAdcseStartPoints.get(i).type == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * While the announcer runs and no satellites are listed, it runs a tick now and schedules the
     * next check one second later. The chain stops by itself once satellites appear or the
     * announcer stops, and the running flag keeps a single chain however often it is called.
     */
    void startWatchDog() {
        debugLog("MainService: ", "startWatchDog()");
        Log.e("MainService: ", "startWatchDog()");
        if (watchDogRunning) {
            return;
        }
        // With satellites listed, checkGpsSignal is driven by updateGpsSatellites on each status
        // event instead.
        if (announcerRunning && satelliteCount == 0) {
            watchDogRunning = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TimeUtils.scheduleCallback(1000, new TimeUtils.Callback() {
                        @Override
                        public void onFinished() {
                            MainService.debugLog("MainService: ", "startWatchDog().actionMethod()");
                            Log.e("MainService: ", "startWatchDog().actionMethod()");
                            MainService service = MainService.this;
                            service.watchDogRunning = false;
                            service.startWatchDog();
                        }
                    });
                }
            });
            // The tick runs now; the posted timer only re-arms the check.
            executeWatchDog();
        }
    }

    /**
     * Appends the parsed points of one extra down route to extraDownRoutePoints without clearing
     * it, so several extra down routes accumulate; clearExtraRoutes empties the list before each
     * load. Field handling matches createMainDownRouteObjectsList.
     */
    void createOrAppendExtraDownRouteObjectsList() {
        debugLog("MainService: ", "createOrAppendExtraDownRouteObjectsList()");
        for (int i = 0; i < pointFileNames.size(); i++) {
            RoutePoint point = new RoutePoint();
            point.fileName = pointFileNames.get(i);
            point.name = pointNames.get(i);
            point.details1 = pointDetails1.get(i);
            point.details2 = pointDetails2.get(i);
            try {
                if (pointTypes.get(i).equals("")) {
                    point.type = 1;
                } else {
                    point.type = Integer.valueOf(pointTypes.get(i));
                }
                if (pointLatitudes.get(i).equals("")) {
                    point.latitude = 0.0;
                } else {
                    point.latitude = Double.valueOf(pointLatitudes.get(i));
                }
                if (pointLongitudes.get(i).equals("")) {
                    point.longitude = 0.0;
                } else {
                    point.longitude = Double.valueOf(pointLongitudes.get(i));
                }
                point.tolerance = Integer.valueOf(pointTolerances.get(i));
            } catch (NumberFormatException e) {
                debugLog("MainService: ", "createOrAppendExtraDownRouteObjectsList()#1927 NumberFormatException!");
            }
            point.audioFile = pointAudioFiles.get(i);
            if (pointStatuses.get(i).equals("") || pointStatuses.get(i).equals("Enabled")) {
                point.enabled = true;
            } else {
                point.enabled = false;
            }
            if (pointFromTimes.get(i).equals("")) {
                point.fromHour = -1;
                point.fromMinute = -1;
                point.fromSecond = -1;
            } else {
                point.fromHour = TimeUtils.getHour(pointFromTimes.get(i));
                point.fromMinute = TimeUtils.getMinute(pointFromTimes.get(i));
                point.fromSecond = TimeUtils.getSecond(pointFromTimes.get(i));
            }
            if (pointToTimes.get(i).equals("")) {
                point.toHour = -1;
                point.toMinute = -1;
                point.toSecond = -1;
            } else {
                point.toHour = TimeUtils.getHour(pointToTimes.get(i));
                point.toMinute = TimeUtils.getMinute(pointToTimes.get(i));
                point.toSecond = TimeUtils.getSecond(pointToTimes.get(i));
            }
            if (pointFromSpeeds.get(i).equals("")) {
                point.fromSpeed = -1.0F;
            } else {
                try {
                    point.fromSpeed = Float.valueOf(pointFromSpeeds.get(i));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createOrAppendExtraDownRouteObjectsList()#1979 NumberFormatException!");
                }
            }
            if (pointToSpeeds.get(i).equals("")) {
                point.toSpeed = -1.0F;
            } else {
                try {
                    point.toSpeed = Float.valueOf(pointToSpeeds.get(i));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createOrAppendExtraDownRouteObjectsList()#1992 NumberFormatException!");
                }
            }
            if (pointDelays.get(i).equals("")) {
                point.delay = 0;
            } else {
                try {
                    point.delay = Integer.valueOf(pointDelays.get(i));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createOrAppendExtraDownRouteObjectsList()#2005 NumberFormatException!");
                }
            }
            if (pointPriorities.get(i).equals("")) {
                point.priority = 0;
            } else {
                try {
                    point.priority = Integer.valueOf(pointPriorities.get(i));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createOrAppendExtraDownRouteObjectsList()#2018 NumberFormatException!");
                }
            }
            fromAccuracyBlock: {
                if (!pointFromAccuracies.get(i).equals("")) {
                    try {
                        point.fromAccuracy = Float.valueOf(pointFromAccuracies.get(i));
                        break fromAccuracyBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#3944 NumberFormatException!");
                    }
                }
                point.fromAccuracy = -1.0F;
            }
            toAccuracyBlock: {
                if (!pointToAccuracies.get(i).equals("")) {
                    try {
                        point.toAccuracy = Float.valueOf(pointToAccuracies.get(i));
                        break toAccuracyBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#3958 NumberFormatException!");
                    }
                }
                point.toAccuracy = -1.0F;
            }
            fromDateBlock: {
                if (!pointFromDates.get(i).equals("")) {
                    try {
                        point.fromDay = TimeUtils.getDay(pointFromDates.get(i));
                        point.fromMonth = TimeUtils.getMonth(pointFromDates.get(i));
                        point.fromYear = TimeUtils.getYear(pointFromDates.get(i));
                        break fromDateBlock;
                    } catch (Exception e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#3976 NumberFormatException!");
                    }
                }
                point.fromDay = -1;
                point.fromMonth = -1;
                point.fromYear = -1;
            }
            toDateBlock: {
                if (!pointToDates.get(i).equals("")) {
                    try {
                        point.toDay = TimeUtils.getDay(pointToDates.get(i));
                        point.toMonth = TimeUtils.getMonth(pointToDates.get(i));
                        point.toYear = TimeUtils.getYear(pointToDates.get(i));
                        break toDateBlock;
                    } catch (Exception e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#3996 NumberFormatException!");
                    }
                }
                point.toDay = -1;
                point.toMonth = -1;
                point.toYear = -1;
            }
            if (pointOnEveryDates.get(i).equals("")) {
                point.everyDates = new int[0];
            } else {
                try {
                    point.everyDates = TimeUtils.parseIntList(pointOnEveryDates.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#4012 NumberFormatException!");
                    point.everyDates = new int[0];
                }
            }
            if (pointOnEveryMonths.get(i).equals("")) {
                point.everyMonths = new int[0];
            } else {
                try {
                    point.everyMonths = TimeUtils.parseIntList(pointOnEveryMonths.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#4026 NumberFormatException!");
                    point.everyMonths = new int[0];
                }
            }
            if (pointOnEveryDays.get(i).equals("")) {
                point.everyDays = new int[0];
            } else {
                try {
                    point.everyDays = TimeUtils.parseIntList(pointOnEveryDays.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#4040 NumberFormatException!");
                    point.everyDays = new int[0];
                }
            }
            repeatTimesBlock: {
                if (!pointRepeatTimes.get(i).equals("")) {
                    try {
                        point.repeatTimes = Integer.valueOf(pointRepeatTimes.get(i));
                        break repeatTimesBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#4054 NumberFormatException!");
                    }
                }
                point.repeatTimes = 0;
            }
            if (pointRepeatForever.get(i).equals("") || !pointRepeatForever.get(i).equals("True")) {
                point.repeatForever = false;
            } else {
                point.repeatForever = true;
            }
            fromOcdBlock: {
                if (!pointFromOcds.get(i).equals("")) {
                    try {
                        point.fromOcd = Integer.valueOf(pointFromOcds.get(i)).intValue();
                        break fromOcdBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#4081 NumberFormatException!");
                    }
                }
                point.fromOcd = -1.0F;
            }
            toOcdBlock: {
                if (!pointToOcds.get(i).equals("")) {
                    try {
                        point.toOcd = Integer.valueOf(pointToOcds.get(i)).intValue();
                        break toOcdBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#4081 NumberFormatException!");
                    }
                }
                point.toOcd = -1.0F;
            }
            everyOcdBlock: {
                if (!pointOnEveryOcds.get(i).equals("")) {
                    try {
                        point.everyOcd = Integer.valueOf(pointOnEveryOcds.get(i)).intValue();
                        break everyOcdBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#4081 NumberFormatException!");
                    }
                }
                point.everyOcd = -1.0F;
            }
            if (pointExcludeAdcse.get(i).equals("") || !pointExcludeAdcse.get(i).equals("True")) {
                point.excludeAdcse = false;
            } else {
                point.excludeAdcse = true;
            }
            extraDownRoutePoints.add(point);
        }
    }

    /**
     * False when any up start and end pair lies within either point's radius.
     */
    boolean upStartAndEndPointsApart() {
        float[] results = new float[5];
        for (int i = 0; i < upStartPoints.size(); i++) {
            for (int j = 0; j < upEndPoints.size(); j++) {
                results[0] = 0.0F;
                Location.distanceBetween(upStartPoints.get(i).latitude, upStartPoints.get(i).longitude,
                        upEndPoints.get(j).latitude, upEndPoints.get(j).longitude, results);
                if (results[0] <= upStartPoints.get(i).tolerance) {
                    return false;
                }
                if (results[0] <= upEndPoints.get(j).tolerance) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Disconnects and drops the client only when it is connected; an unconnected client is kept
     * for the next connect.
     */
    void disconnectGoogleApiClient() {
        GoogleApiClient client = googleApiClient;
        if (client != null && client.isConnected()) {
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    /**
     * Appends the parsed points of one extra up route (selection slots 2 to 5) to
     * extraUpRoutePoints without clearing it; OCD values are parsed as integers, as in the down
     * lists.
     */
    void createOrAppendExtraUpRouteObjectsList() {
        debugLog("MainService: ", "createOrAppendExtraUpRouteObjectsList()");
        for (int i = 0; i < pointFileNames.size(); i++) {
            RoutePoint point = new RoutePoint();
            point.fileName = pointFileNames.get(i);
            point.name = pointNames.get(i);
            point.details1 = pointDetails1.get(i);
            point.details2 = pointDetails2.get(i);
            try {
                if (pointTypes.get(i).equals("")) {
                    point.type = 1;
                } else {
                    point.type = Integer.valueOf(pointTypes.get(i));
                }
                if (pointLatitudes.get(i).equals("")) {
                    point.latitude = 0.0;
                } else {
                    point.latitude = Double.valueOf(pointLatitudes.get(i));
                }
                if (pointLongitudes.get(i).equals("")) {
                    point.longitude = 0.0;
                } else {
                    point.longitude = Double.valueOf(pointLongitudes.get(i));
                }
                point.tolerance = Integer.valueOf(pointTolerances.get(i));
            } catch (NumberFormatException e) {
                debugLog("MainService: ", "createOrAppendExtraUpRouteObjectsList()#1772 NumberFormatException!");
            }
            point.audioFile = pointAudioFiles.get(i);
            if (pointStatuses.get(i).equals("") || pointStatuses.get(i).equals("Enabled")) {
                point.enabled = true;
            } else {
                point.enabled = false;
            }
            if (pointFromTimes.get(i).equals("")) {
                point.fromHour = -1;
                point.fromMinute = -1;
                point.fromSecond = -1;
            } else {
                point.fromHour = TimeUtils.getHour(pointFromTimes.get(i));
                point.fromMinute = TimeUtils.getMinute(pointFromTimes.get(i));
                point.fromSecond = TimeUtils.getSecond(pointFromTimes.get(i));
            }
            if (pointToTimes.get(i).equals("")) {
                point.toHour = -1;
                point.toMinute = -1;
                point.toSecond = -1;
            } else {
                point.toHour = TimeUtils.getHour(pointToTimes.get(i));
                point.toMinute = TimeUtils.getMinute(pointToTimes.get(i));
                point.toSecond = TimeUtils.getSecond(pointToTimes.get(i));
            }
            if (pointFromSpeeds.get(i).equals("")) {
                point.fromSpeed = -1.0F;
            } else {
                try {
                    point.fromSpeed = Float.valueOf(pointFromSpeeds.get(i));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createOrAppendExtraUpRouteObjectsList()#1824 NumberFormatException!");
                }
            }
            if (pointToSpeeds.get(i).equals("")) {
                point.toSpeed = -1.0F;
            } else {
                try {
                    point.toSpeed = Float.valueOf(pointToSpeeds.get(i));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createOrAppendExtraUpRouteObjectsList()#1837 NumberFormatException!");
                }
            }
            if (pointDelays.get(i).equals("")) {
                point.delay = 0;
            } else {
                try {
                    point.delay = Integer.valueOf(pointDelays.get(i));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createOrAppendExtraUpRouteObjectsList()#1850 NumberFormatException!");
                }
            }
            if (pointPriorities.get(i).equals("")) {
                point.priority = 0;
            } else {
                try {
                    point.priority = Integer.valueOf(pointPriorities.get(i));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createOrAppendExtraUpRouteObjectsList()#1863 NumberFormatException!");
                }
            }
            fromAccuracyBlock: {
                if (!pointFromAccuracies.get(i).equals("")) {
                    try {
                        point.fromAccuracy = Float.valueOf(pointFromAccuracies.get(i));
                        break fromAccuracyBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#3944 NumberFormatException!");
                    }
                }
                point.fromAccuracy = -1.0F;
            }
            toAccuracyBlock: {
                if (!pointToAccuracies.get(i).equals("")) {
                    try {
                        point.toAccuracy = Float.valueOf(pointToAccuracies.get(i));
                        break toAccuracyBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#3958 NumberFormatException!");
                    }
                }
                point.toAccuracy = -1.0F;
            }
            fromDateBlock: {
                if (!pointFromDates.get(i).equals("")) {
                    try {
                        point.fromDay = TimeUtils.getDay(pointFromDates.get(i));
                        point.fromMonth = TimeUtils.getMonth(pointFromDates.get(i));
                        point.fromYear = TimeUtils.getYear(pointFromDates.get(i));
                        break fromDateBlock;
                    } catch (Exception e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#3976 NumberFormatException!");
                    }
                }
                point.fromDay = -1;
                point.fromMonth = -1;
                point.fromYear = -1;
            }
            toDateBlock: {
                if (!pointToDates.get(i).equals("")) {
                    try {
                        point.toDay = TimeUtils.getDay(pointToDates.get(i));
                        point.toMonth = TimeUtils.getMonth(pointToDates.get(i));
                        point.toYear = TimeUtils.getYear(pointToDates.get(i));
                        break toDateBlock;
                    } catch (Exception e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#3996 NumberFormatException!");
                    }
                }
                point.toDay = -1;
                point.toMonth = -1;
                point.toYear = -1;
            }
            if (pointOnEveryDates.get(i).equals("")) {
                point.everyDates = new int[0];
            } else {
                try {
                    point.everyDates = TimeUtils.parseIntList(pointOnEveryDates.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#4012 NumberFormatException!");
                    point.everyDates = new int[0];
                }
            }
            if (pointOnEveryMonths.get(i).equals("")) {
                point.everyMonths = new int[0];
            } else {
                try {
                    point.everyMonths = TimeUtils.parseIntList(pointOnEveryMonths.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#4026 NumberFormatException!");
                    point.everyMonths = new int[0];
                }
            }
            if (pointOnEveryDays.get(i).equals("")) {
                point.everyDays = new int[0];
            } else {
                try {
                    point.everyDays = TimeUtils.parseIntList(pointOnEveryDays.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                    debugLog("MainService: ", "createMainUpRouteObjectsList()#4040 NumberFormatException!");
                    point.everyDays = new int[0];
                }
            }
            repeatTimesBlock: {
                if (!pointRepeatTimes.get(i).equals("")) {
                    try {
                        point.repeatTimes = Integer.valueOf(pointRepeatTimes.get(i));
                        break repeatTimesBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#4054 NumberFormatException!");
                    }
                }
                point.repeatTimes = 0;
            }
            if (pointRepeatForever.get(i).equals("") || !pointRepeatForever.get(i).equals("True")) {
                point.repeatForever = false;
            } else {
                point.repeatForever = true;
            }
            fromOcdBlock: {
                if (!pointFromOcds.get(i).equals("")) {
                    try {
                        point.fromOcd = Integer.valueOf(pointFromOcds.get(i)).intValue();
                        break fromOcdBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#4081 NumberFormatException!");
                    }
                }
                point.fromOcd = -1.0F;
            }
            toOcdBlock: {
                if (!pointToOcds.get(i).equals("")) {
                    try {
                        point.toOcd = Integer.valueOf(pointToOcds.get(i)).intValue();
                        break toOcdBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#4081 NumberFormatException!");
                    }
                }
                point.toOcd = -1.0F;
            }
            everyOcdBlock: {
                if (!pointOnEveryOcds.get(i).equals("")) {
                    try {
                        point.everyOcd = Integer.valueOf(pointOnEveryOcds.get(i)).intValue();
                        break everyOcdBlock;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        debugLog("MainService: ", "createMainUpRouteObjectsList()#4081 NumberFormatException!");
                    }
                }
                point.everyOcd = -1.0F;
            }
            if (pointExcludeAdcse.get(i).equals("") || !pointExcludeAdcse.get(i).equals("True")) {
                point.excludeAdcse = false;
            } else {
                point.excludeAdcse = true;
            }
            extraUpRoutePoints.add(point);
        }
    }

    /**
     * False when any up end point and down end point lie within either point's radius.
     */
    boolean endPointsApart() {
        float[] results = new float[5];
        for (int i = 0; i < upEndPoints.size(); i++) {
            for (int j = 0; j < downEndPoints.size(); j++) {
                results[0] = 0.0F;
                Location.distanceBetween(upEndPoints.get(i).latitude, upEndPoints.get(i).longitude,
                        downEndPoints.get(j).latitude, downEndPoints.get(j).longitude, results);
                if (results[0] <= upEndPoints.get(i).tolerance) {
                    return false;
                }
                if (results[0] <= downEndPoints.get(j).tolerance) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * -1 turns automatic detection on and leaves the direction alone; 1 and 2 turn it off and set
     * up or down; any other value turns it off and leaves the direction unchanged.
     */
    void decideCurrentEngineDirectionMode() {
        debugLog("MainService: ", "decideCurrentEngineDirectionMode()");
        int mode = directionDetectionMode;
        int direction = 1;
        if (mode == -1) {
            engineAutoSelectDirection = true;
            return;
        }
        engineAutoSelectDirection = false;
        if (mode != 1) {
            direction = 2;
            if (mode != 2) {
                return;
            }
        }
        engineCurrentDirection = direction;
    }

    /**
     * False when any up start point and down start point lie within either point's radius.
     */
    boolean startPointsApart() {
        float[] results = new float[5];
        for (int i = 0; i < upStartPoints.size(); i++) {
            for (int j = 0; j < downStartPoints.size(); j++) {
                results[0] = 0.0F;
                Location.distanceBetween(upStartPoints.get(i).latitude, upStartPoints.get(i).longitude,
                        downStartPoints.get(j).latitude, downStartPoints.get(j).longitude, results);
                if (results[0] <= upStartPoints.get(i).tolerance) {
                    return false;
                }
                if (results[0] <= downStartPoints.get(j).tolerance) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Removes updates only while the client is connected; the status text reads Stopped either
     * way.
     */
    protected void stopLocationUpdates() {
        GoogleApiClient client = googleApiClient;
        if (client != null && client.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        gpsStatusMessage = "Stopped";
    }

    /**
     * Dismisses the real-time dialog only when the activity that showed it is still the current
     * MainActivity.
     */
    void dismissRealTimeDialog() {
        if (realTimeDialogActivity == MainActivity.instance) {
            Dialog dialog = realTimeDialog;
            if (dialog != null) {
                dialog.dismiss();
                realTimeDialog = null;
            }
        }
    }

    /**
     * Releases the wake lock if it is held. Wake locks are reference counted by default, so the
     * isHeld checks here and in acquireWakeLock keep acquires and releases paired.
     */
    void releaseWakeLock() {
        initWakeLock();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Shows a validator message in a dialog on the UI thread, since the callers include the
     * route-loading worker thread; without MainActivity the message is dropped.
     */
    void displayRouteValidatorDialog(String message) {
        debugLog("MainService: ", "displayRouteValidatorDialog()");
        Activity activity = MainActivity.instance;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = new Dialog(MainActivity.instance, R.style.Custom_Dialog);
                    dialog.setContentView(R.layout.route_validator_dialog);
                    dialog.setCancelable(false);
                    TextView okButton = (TextView) dialog.getWindow()
                            .findViewById(R.id.route_validator_dialog_ok_button_textview);
                    TextView messageView = (TextView) dialog.getWindow()
                            .findViewById(R.id.route_validator_dialog_message_textview);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    messageView.setText(message);
                    dialog.show();
                }
            });
        }
    }

    /**
     * Acquires the wake lock once; another start while it is held does not add a second count.
     */
    void acquireWakeLock() {
        initWakeLock();
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Adds the accepted segment to the engine, trip and lifetime totals and rebuilds their text in
     * kilometers; for example, 1234.5 m passes 1.2345 to formatDecimal.
     */
    void addSegmentDistance() {
        float segment = lastSegmentDistance;
        engineDistance += segment;
        tripDistance += segment;
        totalDistanceMeters += segment;
        engineDistanceText = TimeUtils.formatDecimal(engineDistance / 1000.0F);
        tripDistanceText = TimeUtils.formatDecimal(tripDistance / 1000.0F);
        odometerText = TimeUtils.formatDecimal(totalDistanceMeters / 1000.0F);
    }

    /**
     * Copies position, accuracy and speed from the location. Speed is converted to km/h and its
     * whole-number part is kept in roundedSpeed, so 0.27 m/s is 0.972 km/h, rounds to 0 and counts
     * as stopped.
     */
    void updateCurrentValues() {
        Location location = this.currentLocation;
        if (location != null) {
            currentLatitude = location.getLatitude();
            currentLongitude = this.currentLocation.getLongitude();
            currentAccuracy = this.currentLocation.getAccuracy();
            roundedSpeed = (int) (currentSpeedKmh = this.currentLocation.getSpeed() / 1000.0F * 3600.0F);
            Location.distanceBetween(startLocation.getLatitude(), startLocation.getLongitude(),
                    this.currentLocation.getLatitude(), this.currentLocation.getLongitude(), distanceResults);
            distanceText = String.valueOf(distanceResults[0]) + " Meters";
        }
    }

    /**
     * On receiving a broadcast, opens MainActivity in a new task; any error is printed and
     * ignored.
     */
    public static class MainServiceNotificationBodyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("MainService: ", "onReceive()");
            try {
                Intent activityIntent = new Intent(context.getApplicationContext(), MainActivity.class);
                // A new task is needed because a receiver context is not an activity.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only logs focus changes to the debug dialog; playback is neither paused nor ducked here.
     */
    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            MainService.debugLog("MainService: ", "onAudioFocusChange()");
            String message;
            if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    MainService.debugLog("MainService: ", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    return;
                }
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    MainService.debugLog("MainService: ", "AUDIOFOCUS_LOSS");
                    return;
                }
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
                    MainService.debugLog("MainService: ", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    return;
                }
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                    MainService.debugLog("MainService: ", "AUDIOFOCUS_LOSS");
                    return;
                }
                if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
                    if (focusChange != AudioManager.AUDIOFOCUS_LOSS) {
                        return;
                    }
                    MainService.debugLog("MainService: ", "AUDIOFOCUS_LOSS");
                    return;
                }
                message = "AUDIOFOCUS_GAIN";
            } else {
                message = "AUDIOFOCUS_LOSS_TRANSIENT";
            }
            MainService.debugLog("MainService: ", message);
        }
    }

    /**
     * When the location providers change and GPS is now off while the service runs, it stops the
     * run, clears the display and stops the service.
     */
    public static class GpsOnOffStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainService.debugLog("GpsOnOffStatusReceiver: ", "onReceive()");
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                MainService.debugLog("GpsOnOffStatusReceiver: ", "android.location.PROVIDERS_CHANGED");
                MainService service = MainService.instance;
                // isGpsProviderEnabled re-reads the provider state.
                if (service != null && !service.isGpsProviderEnabled()) {
                    MainService.debugLog("GpsOnOffStatusReceiver: ", "onReceive().Gps Disabled....");
                    MainService.instance.removeLocationUpdatesAndDisconnectIfRequired();
                    MainService.resetActivityDisplay();
                    MainService.instance.stopSelf();
                }
            }
        }
    }

    /**
     * Engine messages; playEngineMessageFromQueue maps each one to a clip under the assets audio
     * folder.
     */
    enum EngineMessage {
        engineStarted,
        engineStopped,
        gpsStarted,
        gpsStopped,
        gpsSignalNotAvailable,
        routeDirectionUp,
        routeDirectionDown,
        demoVersionWarning
    }
}

/*
 * Tracks the device position while started: it builds a fused-location client, connects it only
 * when the GPS provider is enabled, and otherwise tears itself down. On connection it fills the
 * display strings, records a text snapshot, opens a non-cancelable status dialog over
 * RouteViewActivity.instance and requests one-second high-accuracy updates. Satellite status
 * events recount satellites and set hasFix. A location update that arrives while a satellite is
 * used in the fix schedules the dialog to close, copies the coordinates into the route view's GPS
 * inputs and stops tracking. The static statusText is written by the callbacks and read by a
 * dialog refresh that reschedules itself every second.
 */
package com.gallenex.androidbus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Service that connects to the fused location API, shows a real-time GPS
 * status dialog and keeps a log of location snapshots in memory.
 */

public class GpsService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        GpsStatus.Listener
{
    /**
     * intermediate variables & flags
     */
    public static GpsService instance = null;
    /**
     * Static history of formatted snapshots; recordSnapshot appends one per update, and
     * onLocationChanged shows the newest entry in the log view.
     */
    public static List<String> snapshots = new ArrayList<String>();
    /**
     * startLocation is the origin for the distance and currentLocation is the newest fix;
     * onConnected replaces both with empty placeholders.
     */
    Location startLocation, currentLocation;
    /**
     * Static status line shown by the dialog refresh loop; connection callbacks,
     * updateDataSourceStatus and the request and stop paths overwrite it.
     */
    private static String statusText = "???";
    /**
     * Main-looper handler created in onCreate and cleared in onDestroy; showToast posts through it
     * so a toast can be requested from any thread.
     */
    public static Handler uiHandler;
    /**
     * Kept across calls so a new message replaces the text of the existing toast instead of
     * stacking another one.
     */
    private static  Toast toast = null;

    /**
     * GPS UI display related variables
     */
    String time,
            latitude,
            longitude,
            accuracy,
            altitude,
            bearing,
            speed,
            speedKmh,
            latitudeDms,
            longitudeDms,
            dataSource = "Cached",
            satelliteCount = "??",
            distance = "0 Meters",
            gpsState = "Disconnected";

    /**
     * Location.distanceBetween writes the distance into index 0, and only that index is read.
     */
    float[] distanceResults = new float[5];
    /**
     * hasFix is set by updateSatellites when any satellite reports usedInFix; it selects the
     * data-source label and gates the dialog dismissal.
     */
    boolean gpsEnabled = false,
            hasFix = false;

    /**
     * Kept so that later getGpsStatus calls refill the same object instead of allocating a new
     * one.
     */
    GpsStatus gpsStatus = null;
    GoogleApiClient apiClient;
    LocationRequest locationRequest;
    LocationManager locationManager;
    /**
     * Realtime GPS signal status dialog
     */
    TextView realTimeDialogOkButton = null;
    /**
     * Null whenever the dialog is closed, because both its dismiss listener and the delayed
     * dismissal clear it; the refresh loop and scheduleDialogDismiss check it first.
     */
    Dialog realTimeDialog = null;

    /**
     * UI for appending log in real-time
     */
    boolean editableLocked = false;
    /**
     * When non-null and not locked, each location update replaces its whole content with the
     * newest snapshot.
     */
    Editable logEditable = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is driven only by start commands.
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("MainService: ", "onCreate()");
        // Published statically so showToast and other classes can reach the running service and
        // use it as a context.
        instance = this;
        uiHandler = new Handler(Looper.getMainLooper());
        // Done before any start command, so satellite events can set hasFix before the first fix
        // arrives.
        registerGpsStatusListener();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("MainService: ", "onStartCommand()");
        connectClient(); //connect
        // With START_NOT_STICKY the system does not recreate the service after killing it, so
        // tracking resumes only on a new start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.e("MainService: ", "onDestroy()");
        // Clearing instance makes showToast return early once the service is gone.
        instance = null;
        uiHandler = null;
    }

    /**
     * The Settings button opens the system location-source screen, and Cancel only closes the
     * dialog.
     */
    public static void showGpsSettingsDialog(final Context context){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle("GPS Status");
        dialogBuilder.setMessage("GPS is not enabled..! Do you want open the Settings Window?");
        dialogBuilder.setPositiveButton("Settings", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialogBuilder.show();
    }

    public static void showToast(final String message){
        // uiHandler is set and cleared together with instance, so the post below only runs while
        // the service exists.
        if (instance == null) return;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(toast!=null)
                    toast.setText(message);
                else
                    toast = Toast.makeText(instance, message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Connects the GPS client if the GPS is enabled, otherwise stops tracking.
     */
    public void connectClient(){
        // The client is built lazily; disconnectClient nulls it after a disconnect, so the next
        // call builds a fresh one.
        if(apiClient == null)
            buildApiClient();

        // The connection result arrives asynchronously through onConnected or onConnectionFailed;
        // with GPS off the service stops itself instead of connecting.
        if(isGpsEnabled()){
            if(apiClient != null){
                if(!apiClient.isConnected())
                    apiClient.connect();
            }
        }
        else
            stopTracking();
    }

    /**
     * Removes location updates, disconnects the client and stops the service.
     */
    void stopTracking(){
        Log.e("GpsService: ", "removeLocationUpdatesAndDisconnectIfRequired");
        // Updates must be removed before disconnecting, because removeLocationUpdates only calls
        // the API on a connected client.
        removeLocationUpdates();
        disconnectClient();
        unregisterGpsStatusListener();
        // This overwrites the "Stopped" text that removeLocationUpdates has just set.
        statusText = "Waiting for real-time GPS data.. ";
        // stopSelf leads to onDestroy, which clears instance and uiHandler.
        stopSelf();
    }

    /**
     * Connection callbacks
     */

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("MainActivity: ", "onConnectionSuspended()");
        // Only the status text changes here; nothing attempts to reconnect.
        statusText = "Suspended";
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("MainActivity: ", "onConnectionFailed()");
        statusText = "Failed..!";
        showToast("GPS connection attempt was failed!\n\n" +
                "Did you update the Google Play Services?\n\n" +
                "Does the Play Store works properly?");
        // The update dialog appears only if the route view activity is running.
        showPlayServicesUpdateDialog();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.e("GpsService: ", "onConnected()");
        // Both start as empty placeholders, so the first updateLocationFields has non-null
        // locations to read from and measure between; the first fix replaces startLocation.
        currentLocation   = new Location(LocationManager.GPS_PROVIDER);
        startLocation  = new Location(LocationManager.GPS_PROVIDER);
        statusText = "Connected. Waiting for satellites updates..";
        // The placeholders hold zero coordinates and a zero time, so the first dialog text and the
        // first snapshot show zero values and a zero distance.
        updateLocationFields();
        recordSnapshot();
        // The dialog must exist before updates begin, since scheduleDialogDismiss does nothing
        // when realTimeDialog is null.
        showRealTimeDialog();
        requestLocationUpdates();
    }

    void showPlayServicesUpdateDialog(){
        // The builder needs the activity as its window owner, so nothing is shown when the route
        // view is not running.
        if(RouteViewActivity.instance == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(RouteViewActivity.instance);
        builder.setTitle("Update Required!");
        builder.setMessage("It seems that Google Play Services is not up to date in your device!" +
                " Please update it and try again.\n" +
                "\n" +
                "Would you like to open the Play Store update page?\n" +
                "\n" +
                "Beware that new Google Play Services requires a lot of memory and your attempt may" +
                " fail  if your device has less than 445 MB  of RAM! \n" +
                "\n" +
                "Sorry for the inconvenience.");
        // The negative button opens the store, and the positive button labelled Cancel has no
        // listener and just closes the dialog.
        builder.setNegativeButton("Play Store", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The market URI is tried first; if no app handles it, the web store URL is opened
                // instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.gms"));
                    // startActivity here runs on the service context, which needs
                    // FLAG_ACTIVITY_NEW_TASK to start an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
        builder.setPositiveButton("Cancel", null);
        builder.show();
    }

    /**
     * Location Changed by Client Service
     */

    @Override
    public void onLocationChanged(Location location) {
        Log.e("GpsService: ", "onLocationChanged()");
        currentLocation = location;
        // The first fix is the starting location that distance is measured from.
        if (startLocation.getTime() == 0)
            startLocation = location;
        updateLocationFields();
        recordSnapshot();
        // editableLocked lets the UI stop this from overwriting the log view, which shows the
        // snapshot just recorded.
        if(logEditable!=null && !editableLocked) {
            logEditable.clear();
            logEditable.append(snapshots.get(snapshots.size()-1));
        }
        // hasFix comes from the latest satellite event, not from this location; updates arriving
        // during the 1.5 s wait schedule more callbacks, but only the first one still finds the
        // dialog and acts.
        if(hasFix)
            scheduleDialogDismiss();
    }

    /**
     * GPS State updated
     */

    @Override
    public void onGpsStatusChanged(int event) {
        Log.e("GpsService: ", "onGpsStatusChanged()");
        // Satellites are counted first, so updateDataSourceStatus reads the fresh hasFix and
        // count.
        updateSatellites();
        updateDataSourceStatus();
    }

    /**
     * This registers the service for both connection callbacks and the location API; connecting is
     * left to connectClient.
     */
    protected synchronized void buildApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
    }

    public String formatDate(long time, String pattern){
        // The time is treated as epoch milliseconds and formatted in the device's time zone.
        return DateFormat.format(pattern, time).toString();
    }

    protected void buildLocationRequest() {
        locationRequest = new LocationRequest();
        // An interval of 1000 ms, a fastest interval of 999 ms and zero smallest displacement
        // deliver about one update per second whether or not the device moves.
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(999);
        locationRequest.setSmallestDisplacement(0);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Requests for GPS data
     */
    protected void requestLocationUpdates() {
        buildLocationRequest();
        // Updates are blocked only when both fine and coarse permission are missing; either one
        // alone is enough here.
        if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            showToast("No Permission! Terminated..!\n\n" +
                    "In order to proceed, You must grant full Location permissions");
            // Returning here leaves the client connected and the dialog open, but no updates will
            // arrive.
            showGpsSettingsDialog(RouteViewActivity.instance);
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        statusText = "Waiting for real-time GPS Data..";
    }

    void disconnectClient(){
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                apiClient.disconnect();
                // The client is nulled only when it was connected; a client that never connected
                // is kept and reused by connectClient.
                apiClient = null; /* we make it SURE that the GPS client is destroyed!*/
            }
        }
    }

    protected void removeLocationUpdates() {
        if (apiClient != null) {
            if (apiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        statusText = "Stopped";
    }

    String formatTime(long timeInMillis){
        // The "hh" pattern gives a 12-hour clock with no AM/PM marker, so 13:05:09 shows as
        // 01:05:09.
        return formatDate(timeInMillis, "hh:mm:ss");
    }

    void recordSnapshot(){
        // At 5000 entries the whole list is cleared rather than the oldest entry dropped, so the
        // history restarts from this one snapshot.
        if (snapshots.size() >= 5000)
            snapshots.clear();
        // Uses the field values last set by updateLocationFields and the satellite methods; any
        // field not yet filled prints as "null".
        String newSnapshot = time + "\n";
        newSnapshot += "GPS:" + gpsState + "\n";
        newSnapshot += "Data: " + dataSource + "\n";
        newSnapshot += "Satellites: " + satelliteCount + " nos\n";
        newSnapshot += "Latitude: " + latitude + "\n";
        newSnapshot += "Longitude: " + longitude + "\n";
        newSnapshot += "Latitude: " + latitudeDms + "\n";
        newSnapshot += "Longitude: " + longitudeDms + "\n";
        newSnapshot += "Accuracy: " + accuracy + "\n";
        newSnapshot += "Altitude: " + altitude + "\n";
        newSnapshot += "Bearing: " + bearing + "\n";
        newSnapshot += "Speed: " + speed + "\n";
        newSnapshot += "Speed: " + speedKmh + "\n";
        newSnapshot += "Distance: " + distance + "\n";
        snapshots.add(newSnapshot);
    }

    /**
     * While the status dialog is showing, closes it after a short delay,
     * fills the location inputs of the route view dialog if that one is
     * open, and stops tracking.
     */
    void scheduleDialogDismiss(){
        // Acts only while the dialog is visible; if the OK button closed it, tracking has already
        // stopped.
        if (realTimeDialog == null)
            return;
        if (!realTimeDialog.isShowing())
            return;

        TimeUtils.scheduleCallback(1500,
                new TimeUtils.Callback() {
                    @Override
                    public void onFinished() {
                        // Checked again because during the 1.5 s delay the dialog may have been
                        // dismissed, or an earlier callback may already have done this work.
                        if (realTimeDialog != null) {
                            realTimeDialog.dismiss();
                            realTimeDialog = null;

                            Dialog gpsDialog = RouteViewActivity.gpsDialog;

                            if (gpsDialog != null && gpsDialog.isShowing()) {
                                EditText gpsLatitudeEdit = RouteViewActivity.gpsLatitudeEdit;
                                // The longitude and accuracy views are written whenever the
                                // latitude edit exists; the values are read when the callback
                                // runs, so they come from the latest update.
                                if (gpsLatitudeEdit != null) {
                                    gpsLatitudeEdit.setText("" + latitude);
                                    RouteViewActivity.gpsLongitudeEdit.setText("" + longitude);
                                    RouteViewActivity.gpsAccuracyView.setText(""+accuracy);
                                }
                            }

                            // Stopping after the copy ends updates, so the service shuts down once
                            // a satellite fix has been delivered.
                            stopTracking();
                        }
                    }
                });
    }

    /**
     * Realtime GPS signal status dialog
     */

    public void showRealTimeDialog(){
        // Not cancelable, so it closes only through the OK button or the scheduled dismissal.
        realTimeDialog = new Dialog(RouteViewActivity.instance, R.style.Custom_Dialog);
        realTimeDialog.setContentView(R.layout.gps_real_time_dialog);
        realTimeDialog.setCancelable(false);
        realTimeDialogOkButton = (TextView) realTimeDialog.getWindow()
                .findViewById(R.id.gps_real_time_status_dialog_ok_textview);
        realTimeDialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracking stops first; the dismiss then runs the listener below, which clears the
                // field.
                stopTracking();
                realTimeDialog.dismiss();
            }
        });

        realTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Nulling the field ends the refresh loop and makes any pending scheduled
                // dismissal do nothing.
                realTimeDialog = null;
            }
        });

        realTimeDialog.show();
        // Shows the current status at once and starts the one-second refresh loop.
        refreshRealTimeDialog();
    }

    void refreshRealTimeDialog(){
        try {
            if (realTimeDialog != null) {
                if (realTimeDialog.isShowing()) {
                    TextView statusMessage = (TextView) realTimeDialog.getWindow()
                            .findViewById(R.id.gps_real_time_status_dialog_message_textview);
                    statusMessage.setText(statusText);
                    // Each refresh schedules the next one; the chain ends once the dialog is null
                    // or hidden.
                    scheduleDialogRefresh();
                }
            }
        }
        catch (Exception exception){
            // After an exception no further refresh is scheduled, so the loop stops.
            Log.e("MainService: ", "Exception..!! in updateGpsRealTimeStatusDialog()");
        }
    }

    /**
     * Refreshes the status text every second while the dialog is showing.
     */
    void scheduleDialogRefresh(){
        // Repeats the same body as refreshRealTimeDialog every 1000 ms, rescheduling itself while
        // the dialog is showing.
        TimeUtils.scheduleCallback(1000,
                new TimeUtils.Callback() {
                    @Override
                    public void onFinished() {
                        try{
                            if (realTimeDialog != null) {
                                if(realTimeDialog.isShowing()) {
                                    TextView statusMessage = (TextView) realTimeDialog.getWindow()
                                            .findViewById(R.id.gps_real_time_status_dialog_message_textview);
                                    statusMessage.setText(statusText);
                                    scheduleDialogRefresh();
                                }
                            }
                        }
                        catch (Exception exception){
                            Log.e("MainService: ", "Exception..!! in updateGpsRealTimeStatusDialog()");
                        }
                    }
                });
    }

    /**
     * Registers for GPS status (satellite) updates.
     */

    void registerGpsStatusListener() {
        // The null check prevents a second registration. The manager is assigned before the
        // permission check, so after a denial later calls skip registration until
        // unregisterGpsStatusListener resets it.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                showToast("No Permission! Terminated..!\n\n" +
                        "In order to proceed, You must grant full Location permissions");
                showGpsSettingsDialog(RouteViewActivity.instance);
                return;
            }
            locationManager.addGpsStatusListener(this);
        }
    }

    void unregisterGpsStatusListener() {
        if (locationManager != null) {
            locationManager.removeGpsStatusListener(this);
            // Nulling the manager lets a later registerGpsStatusListener call register again.
            locationManager = null;
        }
    }

    /**
     * Counts the visible satellites and checks whether any is used in the fix.
     */
    public void updateSatellites() {
        if (locationManager == null)
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        // The first call allocates the status object, and later calls refill it.
        if (gpsStatus == null)
            gpsStatus = locationManager.getGpsStatus(null);
        else
            locationManager.getGpsStatus(gpsStatus);

        // Every reported satellite is counted, whether or not it is used in the fix.
        Iterable<GpsSatellite> satIter = gpsStatus.getSatellites();
        int satellites = 0;
        // Reset before the loop so that losing every fixed satellite clears hasFix.
        hasFix = false;

        for (GpsSatellite sat : satIter) {
            satellites++;
            if (sat.usedInFix())
                hasFix = true;
        }
        satelliteCount = String.valueOf(satellites);
    }

    /**
     * Updates the data source and status text from the current fix state.
     */
    void updateDataSourceStatus(){
        // With a fix and 7 satellites, for example, the text becomes "Receiving real-time GPS
        // Data..\nSatellites: 7".
        if(hasFix) {
            dataSource = "Realtime";
            statusText = "Receiving real-time GPS Data..\n"
                    + "Satellites: " + satelliteCount;
        }
        else {
            dataSource = "Cached";
            statusText = "Waiting for real-time GPS Data..\n"
                    + "Satellites : " + satelliteCount;
        }
    }

    /**
     * Checks whether the GPS provider is enabled.
     */

    public boolean isGpsEnabled() {
        // The manager is fetched lazily, and the result is also stored in gpsEnabled, which
        // updateLocationFields reads.
        if (locationManager == null)
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        gpsEnabled = false;
        if (locationManager != null) {
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.e("GpsService: ", "GPS " + (gpsEnabled ? "Enabled" : "Disabled"));
        }
        return gpsEnabled;
    }

    void updateLocationFields(){
        try {
            Location location = currentLocation;

            if (location != null) {
                latitude = String.valueOf(location.getLatitude());
                // FORMAT_SECONDS renders degrees, minutes and seconds separated by colons.
                latitudeDms = Location.convert(location.getLatitude(), Location.FORMAT_SECONDS);
                longitude = String.valueOf(location.getLongitude());
                longitudeDms = Location.convert(location.getLongitude(), Location.FORMAT_SECONDS);
                accuracy = String.valueOf(location.getAccuracy()) + " Meters";
                altitude = String.valueOf(location.getAltitude()) + " Meters";
                bearing = String.valueOf(location.getBearing()) + " Degrees";
                speed = String.valueOf(location.getSpeed()) + " Meters/Sec";
                // Converts m/s to km/h by dividing by 1000 and multiplying by 3600; for example,
                // 2.5 m/s gives 9.0 km/h.
                speedKmh = String.valueOf((location.getSpeed()/1000f)*3600f) + " Km/Hour";
                // Uses the fix's own timestamp rather than the current clock.
                time = formatTime(currentLocation.getTime());
                // startLocation is the first fix, so this is the distance from that starting
                // Location to the newest location.
                Location.distanceBetween(startLocation.getLatitude(),
                        startLocation.getLongitude(),
                        currentLocation.getLatitude(),
                        currentLocation.getLongitude(),
                        distanceResults);
                // Only the first element is used; for example, a fix 120.5 m from the start gives
                // "120.5 Meters".
                distance = String.valueOf(distanceResults[0]) + " Meters";
                // Called for its side effect of refreshing gpsEnabled before it is turned into a
                // label.
                isGpsEnabled();
                gpsState = gpsEnabled ? "Enabled" : "Disabled";
            }
        }
        catch (Exception exception){
            // Any exception is only logged, so fields assigned before the failure keep their new
            // values and the rest keep their old ones.
            exception.printStackTrace();
            Log.e("MainService: ", "Exception while retrieving Location details..!");
            Log.e("MainService: ", "" + exception.getLocalizedMessage());
            Log.e("MainService: ", "" + exception.getMessage());
        }
    }

}

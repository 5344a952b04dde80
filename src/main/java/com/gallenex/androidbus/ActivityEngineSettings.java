/*
 * Shows the engine preference screen from R.xml.engine_settings and declares the keys it shares
 * with MainService. onCreate has MainService read the settings with this activity, then registers
 * MainService's engineSettingsListener on MainService.engineSettingsPrefs.
 */
package com.gallenex.androidbus;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/*
 * Engine settings: direction detection distances, confirm count and direction mode.
 * MainService reads these keys; a change reaches a running service at once through its listener.
 */
public class ActivityEngineSettings extends PreferenceActivity {

	// String values: distances in meters (default 100), confirm count (default 3),
	// direction mode -1 Automatic, 1 Up, 2 Down (default -1)
	public static final String keyUpDetectionDistance = "com.gallenex.androidbusengine_up_detection_distance_pref_key";
	public static final String keyDownDetectionDistance = "com.gallenex.androidbusengine_down_detection_distance_pref_key";
	public static final String keyDirectionConfirmCount = "com.gallenex.androidbusengine_direction_confirm_count_pref_key";
	public static final String keyDirectionDetectionMode = "com.gallenex.androidbusengine_direction_detection_mode_pref_key";


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.engine_settings);

		// Read the settings once and listen on the preferences MainService holds
		MainService.initAndReadSettingsActivityData(this);
		// engineSettingsPrefs must be non-null at this point, since it is used straight after the
		// init call.
		MainService.engineSettingsPrefs.registerOnSharedPreferenceChangeListener(MainService.engineSettingsListener);
	}
}

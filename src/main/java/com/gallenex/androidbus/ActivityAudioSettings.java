/*
 * Shows the audio preference screen from R.xml.audio_settings and declares the preference keys
 * that this screen and MainService share. On creation it has MainService read the audio settings
 * with this activity as context. It then registers MainService's audioSettingsListener on
 * MainService.audioSettingsPrefs, so values edited here reach that listener as they are saved.
 */
package com.gallenex.androidbus;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/*
 * Audio settings: mute and disable switches, the audio focus modes and the volume dialog.
 * MainService reads these keys; a change reaches a running service at once through its listener.
 */
public class ActivityAudioSettings extends PreferenceActivity {

	// Booleans, default false
	public static final String keyMuteAll = "com.gallenex.androidbusaudio_mute_all_pref_key";
	public static final String keyDisableAll = "com.gallenex.androidbusaudio_disable_all_pref_key";
	public static final String keyMutePoints = "com.gallenex.androidbusaudio_mute_points_pref_key";
	public static final String keyDisablePoints = "com.gallenex.androidbusaudio_disable_points_pref_key";
	public static final String keyMuteEngine = "com.gallenex.androidbusaudio_mute_engine_pref_key";
	public static final String keyDisableEngine = "com.gallenex.androidbusaudio_disable_engine_pref_key";
	public static final String keyMuteGpsSignalMessage = "com.gallenex.androidbusaudio_mute_gps_signal_message_pref_key";
	public static final String keyDisableGpsSignalMessage = "com.gallenex.androidbusaudio_disable_gps_signal_message_pref_key";

	// String values 1-4 as MainService.toAudioFocusGain reads them, default 2
	public static final String keyPointAudioFocus = "com.gallenex.androidbusaudio_point_audio_focus_pref_key";
	public static final String keyEngineAudioFocus = "com.gallenex.androidbusaudio_engine_audio_focus_pref_key";


	/**
	 * Covers addPreferencesFromResource, which PreferenceActivity marks as deprecated.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The XML must use the key strings above, or MainService will not find the values the
		// screen writes.
		addPreferencesFromResource(R.xml.audio_settings);

		// Read the settings once and listen on the preferences MainService holds
		MainService.initAndReadAudioSettingsActivityData(this);
		// audioSettingsPrefs must be non-null here, since it is read right after the init call.
		// The read call takes the current values, and the listener then reports only later edits.
		MainService.audioSettingsPrefs.registerOnSharedPreferenceChangeListener(MainService.audioSettingsListener);
	}
}

/*
 * Dialog preference with three seek bars for master, points and engine volume, whose values live
 * in MainService's static fields. When the dialog view binds, the bars are found, values are
 * loaded from the default shared preferences (50 if absent) and pushed into the bars, and only
 * then are listeners attached. Closing the dialog saves all three values on a background thread,
 * whichever button closed it. The master value is the ceiling of the other two bars.
 */
package com.gallenex.androidbus;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

public class VolumeControlPreference extends DialogPreference {
	
	SeekBar 	mMasterSeekBar = null;
	SeekBar 	mPointsSeekBar = null;
	SeekBar 	mEngineSeekBar = null;
	
	public VolumeControlPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setDialogLayoutResource(R.layout.volume_dialog_preference);
		setDialogIcon(R.drawable.ic_launcher);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(null);
		// Nothing is stored under the preference's own key; the values are written manually under
		// three fixed keys.
		setPersistent(false);
	}
	
	
	void bindSeekBars(View rootView)
	{
		Log.e("VolumeControlPreference: ", "initControls");
		mMasterSeekBar = (SeekBar) rootView.findViewById(R.id.volume_dialog_pref_seekbar_master);
		mPointsSeekBar = (SeekBar) rootView.findViewById(R.id.volume_dialog_pref_seekbar_points);
		mEngineSeekBar = (SeekBar) rootView.findViewById(R.id.volume_dialog_pref_seekbar_engine);
	}
	
	
	void loadSeekBarsData()
	{
		Log.e("VolumeControlPreference: ", "retrieveSeekBarsData");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// These keys must match those in saveSeekBarsData character for character.
		MainService.mainVolume = preferences.getInt("volume_ctrl_master_volome", 50);
		MainService.pointVolume = preferences.getInt("volume_ctrl_points_volume", 50);
		MainService.engineVolume = preferences.getInt("volume_ctrl_engine", 50);
	}
	
	/**
	 * Same load as loadSeekBarsData, with the same keys and default, usable with any Context and
	 * no dialog.
	 */
	public static void loadVolumeSettings(Context context)
	{
		Log.e("VolumeControlPreference: ", "retrieveSeekBarsData");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		MainService.mainVolume = preferences.getInt("volume_ctrl_master_volome", 50);
		MainService.pointVolume = preferences.getInt("volume_ctrl_points_volume", 50);
		MainService.engineVolume = preferences.getInt("volume_ctrl_engine", 50);
	}
	
	
	void saveSeekBarsData()
	{
		Log.e("VolumeControlPreference: ", "saveSeekBarsData");
		
		// commit() writes synchronously, so it runs on its own thread instead of the UI thread.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
				preferenceEditor.putInt("volume_ctrl_master_volome", MainService.mainVolume);
				preferenceEditor.putInt("volume_ctrl_points_volume", MainService.pointVolume);
				preferenceEditor.putInt("volume_ctrl_engine", MainService.engineVolume);
				preferenceEditor.commit();
			}
		});
		t.start();
	}
	
	
	void updateSeekBars()
	{
		Log.e("VolumeControlPreference: ", "updateSeekBars");
		// Max is set before progress, so SeekBar clamps points and engine to the master value. For
		// example, master 40 and points 70 shows the points bar at 40.
		mPointsSeekBar.setMax(MainService.mainVolume);
		mEngineSeekBar.setMax(MainService.mainVolume);
		
		mMasterSeekBar.setProgress(MainService.mainVolume);
		mPointsSeekBar.setProgress(MainService.pointVolume);
		mEngineSeekBar.setProgress(MainService.engineVolume);
	}
	
	
	void initSeekBarListeners()
	{
		Log.e("VolumeControlPreference: ", "initSeekBarListeners");
		// Moving master changes the ceiling of the other two bars live.
		mMasterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.e("VolumeControlPreference: ", "mMasterSeekBar.onProgressChanged");
	
				MainService.mainVolume = progress;
				mPointsSeekBar.setMax(progress);
				mEngineSeekBar.setMax(progress);
			}
		});
		
		mPointsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Log.e("VolumeControlPreference: ", "mPointsSeekBar.onProgressChanged");
				MainService.pointVolume = progress;
				// The new value is applied at once, so the change is heard while dragging.
				MainService.applyPointVolume();
			}
		});
		
		mEngineSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Log.e("VolumeControlPreference: ", "mEngineSeekBar.onProgressChanged");
				MainService.engineVolume = progress;
				MainService.applyEngineVolume();
			}
		});
	}
	
	
	@Override
	protected void onBindDialogView(View view)
	{
		Log.e("VolumeControlPreference: ", "onBindDialogView");
		super.onBindDialogView(view);
		bindSeekBars(view);	
		loadSeekBarsData();
		updateSeekBars();
		// Listeners are attached last, so the initial setProgress calls in updateSeekBars do not
		// write back to MainService or apply volumes.
		initSeekBarListeners();
	}
	
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		Log.e("VolumeControlPreference: ", "onDialogClosed");
		// Saves regardless of positiveResult, so changes already applied live are kept even when
		// the dialog is dismissed.
		saveSeekBarsData();
	}
}

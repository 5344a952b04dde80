/*
 * Edits one route's points, held as 29 parallel string lists that match one-to-one the keys of the
 * route's shared preferences file. onCreate wires a tap on a list row to the point dialog and a
 * long tap to the action menu, then loadRoute fills the lists and refreshListView builds the rows.
 * Saving or pasting changes the lists in memory; persistRoute then writes every key on a
 * background thread and the rows are rebuilt. Static fields expose the live instance, the dialog's
 * coordinate views for GpsService, and the last copied point.
 */
package com.gallenex.androidbus;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The point editor of one route. MainActivity sets routeName and routeId (the route's id,
 * which names its shared preferences file) before starting it.
 */
public class RouteViewActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy. copyPointToClipboard falls back to
	 * MainActivity.instance while it is null.
	 */
	public static RouteViewActivity instance = null;

	// Route shown: its title and its id (the name of its shared preferences file)
	public static String routeName = "";
	public static String routeId = "";

	// A copied point, in this order: name, address, description, latitude, longitude
	public static String pointName = "";
	public static String pointAddress = "";
	public static String pointDescription = "";
	public static String pointLatitude = "";
	public static String pointLongitude = "";

	// Clipboard text of a copied point: the five values above joined by this separator
	static final String clipboardSeparator = ";;;";

	public static boolean importInProgress = false;
	public static boolean exportInProgress = false;
	public static boolean isAutoSaveEnabled = true;

	// Point dialog and the views GpsService fills from a real-time fix
	public static Dialog gpsDialog = null;
	/**
	 * Static so that GpsService can write a fix into them. onDestroy nulls them so they do not
	 * outlive this activity's dialog.
	 */
	public static EditText gpsLatitudeEdit = null;
	public static EditText gpsLongitudeEdit = null;
	public static TextView gpsAccuracyView = null;

	// Keys of the route's shared preferences file, one per point list below (the same as MainActivity's entry*Key)
	static final String[] entryKeys = new String[] {
			"com.gallenex.androidbusroot_names_file_names_pref_key",
			"com.gallenex.androidbusroot_names_pref_key",
			"com.gallenex.androidbusroot_details_1_pref_key",
			"com.gallenex.androidbusroot_details_2_pref_key",
			"com.gallenex.androidbusroot_details_point_type_pref_key",
			"com.gallenex.androidbusroot_details_point_latitudes_pref_key",
			"com.gallenex.androidbusroot_details_point_longitudes_pref_key",
			"com.gallenex.androidbusroot_details_point_tolerences_pref_key",
			"com.gallenex.androidbusroot_details_point_audiofiles_pref_key",
			"com.gallenex.androidbusroot_details_point_pointstatus_pref_key",
			"com.gallenex.androidbusroot_details_point_from_time_pref_key",
			"com.gallenex.androidbusroot_details_point_to_time_pref_key",
			"com.gallenex.androidbusroot_details_point_from_speed_pref_key",
			"com.gallenex.androidbusroot_details_point_to_speed_pref_key",
			"com.gallenex.androidbusroot_details_point_delay_pref_key",
			"com.gallenex.androidbusroot_details_point_priority_pref_key",
			"com.gallenex.androidbusroot_details_point_from_accu_pref_key",
			"com.gallenex.androidbusroot_details_point_to_accur_pref_key",
			"com.gallenex.androidbusroot_details_point_from_date_pref_key",
			"com.gallenex.androidbusroot_details_point_to_date_pref_key",
			"com.gallenex.androidbusroot_details_point_on_every_dates_pref_key",
			"com.gallenex.androidbusroot_details_point_on_every_months_pref_key",
			"com.gallenex.androidbusroot_details_point_on_every_days_pref_key",
			"com.gallenex.androidbusroot_details_point_repeat_n_times_pref_key",
			"com.gallenex.androidbusroot_details_point_repeat_for_ever_pref_key",
			"com.gallenex.androidbusroot_details_point_from_ocd_pref_key",
			"com.gallenex.androidbusroot_details_point_to_ocd_pref_key",
			"com.gallenex.androidbusroot_details_point_on_every_ocd_pref_key",
			"com.gallenex.androidbusroot_details_point_exclude_adcse_pref_key" };

	// One entry per point, in the order of the keys above
	List<String> fileNames = new ArrayList<String>();
	List<String> pointNames = new ArrayList<String>();
	List<String> addresses = new ArrayList<String>();// details 1
	List<String> pointDescriptions = new ArrayList<String>();// details 2
	List<String> pointTypes = new ArrayList<String>();// 1..6
	List<String> latitudes = new ArrayList<String>();
	List<String> longitudes = new ArrayList<String>();
	List<String> pointTolerances = new ArrayList<String>();// radius in meters (tolerances key)
	List<String> audioFilePaths = new ArrayList<String>();// audio file (audio files key)
	List<String> pointStatuses = new ArrayList<String>();
	List<String> fromTimes = new ArrayList<String>();
	List<String> pointToTimes = new ArrayList<String>();
	List<String> fromSpeeds = new ArrayList<String>();
	List<String> pointToSpeeds = new ArrayList<String>();
	List<String> pointDelays = new ArrayList<String>();
	List<String> pointPriorities = new ArrayList<String>();
	List<String> fromAccuracies = new ArrayList<String>();
	List<String> pointToAccuracies = new ArrayList<String>();
	List<String> fromDates = new ArrayList<String>();
	List<String> pointToDates = new ArrayList<String>();
	List<String> pointOnEveryDates = new ArrayList<String>();
	List<String> pointOnEveryMonths = new ArrayList<String>();
	List<String> pointOnEveryDays = new ArrayList<String>();
	List<String> pointRepeatNTimes = new ArrayList<String>();
	List<String> pointRepeatForever = new ArrayList<String>();
	List<String> fromOcdList = new ArrayList<String>();
	List<String> pointToOcds = new ArrayList<String>();// to-OCD
	List<String> onEveryOcdMeters = new ArrayList<String>();
	List<String> pointExcludeAdcse = new ArrayList<String>();

	ListView pointsListView = null;

	// Point dialog views (the dialog itself is gpsDialog)
	TextView pointDialogTitleView = null;
	EditText nameEdit = null;
	EditText addressEdit = null;
	EditText descriptionEdit = null;
	Spinner typeSpinner = null;
	EditText radiusEdit = null;
	EditText audioFileEdit = null;
	TextView gpsButtonView = null;
	TextView saveView = null;
	TextView cancelView = null;
	// Position of the point being edited, -1 for a new point
	int selectedPosition = -1;

	// Point types 1..6, in spinner order
	String[] pointTypeNames = new String[] { "Bus Stop", "Advertisement", "Announcement", "Waiting Time Announcement", "Start Point", "End Point" };

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_view_activity);
		instance = this;
		// routeName must be set before this activity starts, because the title is read only here.
		setTitle(routeName);

		pointsListView = (ListView) findViewById(R.id.route_view_points_listview);
		pointsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Row positions equal list indexes, because refreshListView adds one row per point
				// in list order.
				showPointDialog(position);
			}
		});
		pointsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				showLongTapDialog(position);
				return true;
			}
		});

		// loadRoute must run first, since refreshListView indexes every list up to
		// pointNames.size().
		loadRoute();
		refreshListView();
	}

	@Override
	protected void onDestroy() {
		// Dismisses an open dialog so its window does not outlive the activity.
		if (gpsDialog != null) {
			gpsDialog.dismiss();
		}
		gpsDialog = null;
		gpsLatitudeEdit = null;
		gpsLongitudeEdit = null;
		gpsAccuracyView = null;
		instance = null;
		super.onDestroy();
	}

	/**
	 * Returns the lists themselves, not copies, in entryKeys order. loadRoute and persistRoute
	 * pair list j with key j, so a new field must be added here, to entryKeys and to addPoint at
	 * the same position.
	 */
	List<List<String>> entryLists() {
		List<List<String>> lists = new ArrayList<List<String>>();
		lists.add(fileNames);
		lists.add(pointNames);
		lists.add(addresses);
		lists.add(pointDescriptions);
		lists.add(pointTypes);
		lists.add(latitudes);
		lists.add(longitudes);
		lists.add(pointTolerances);
		lists.add(audioFilePaths);
		lists.add(pointStatuses);
		lists.add(fromTimes);
		lists.add(pointToTimes);
		lists.add(fromSpeeds);
		lists.add(pointToSpeeds);
		lists.add(pointDelays);
		lists.add(pointPriorities);
		lists.add(fromAccuracies);
		lists.add(pointToAccuracies);
		lists.add(fromDates);
		lists.add(pointToDates);
		lists.add(pointOnEveryDates);
		lists.add(pointOnEveryMonths);
		lists.add(pointOnEveryDays);
		lists.add(pointRepeatNTimes);
		lists.add(pointRepeatForever);
		lists.add(fromOcdList);
		lists.add(pointToOcds);
		lists.add(onEveryOcdMeters);
		lists.add(pointExcludeAdcse);
		return lists;
	}

	// Reads the route's file into the lists, split as MainService.retrievePointsFromDiskToList does
	void loadRoute() {
		String[] keys = entryKeys;
		List<List<String>> lists = entryLists();
		SharedPreferences prefs = getSharedPreferences(routeId, Context.MODE_PRIVATE);
		for (int j = 0; j < lists.size(); j++) {
			lists.get(j).clear();
		}
		String namesData = prefs.getString(keys[1], "");
		// A route without names is treated as empty, even if other keys hold data.
		if (namesData.length() == 0) {
			return;// No points yet
		}
		// File names and names drop trailing empty entries, the other fields keep them
		String[][] values = new String[keys.length][];
		for (int j = 0; j < keys.length; j++) {
			String data = prefs.getString(keys[j], "");
			// Names are never empty, because saving and pasting both require one, so the default
			// split gives exactly one entry per point. Other fields may hold empty entries, which
			// the -1 limit keeps so that index k still lines up. For example, "<><>" gives three
			// empty strings instead of none.
			values[j] = (j < 2) ? data.split("<>") : data.split("<>", -1);
		}
		// Every key must hold at least one entry per name, since index k is read from each field.
		for (int k = 0; k < values[1].length; k++) {
			for (int j = 0; j < lists.size(); j++) {
				lists.get(j).add(values[j][k]);
			}
		}
		Log.e("RouteViewActivity: ", "loadRoute() " + routeId + ": " + pointNames.size() + " points");
	}

	// Writes the lists into the route's file, each entry followed by "<>"
	void persistRoute() {
		final String[] keys = entryKeys;
		List<List<String>> lists = entryLists();
		// The strings are built on the UI thread, so the background writer works from a snapshot
		// that later list edits do not touch.
		final String[] values = new String[keys.length];
		for (int j = 0; j < lists.size(); j++) {
			StringBuilder builder = new StringBuilder();
			for (int k = 0; k < pointNames.size(); k++) {
				// Each entry is followed by the separator, so n points give n separators.
				// loadRoute's -1 split then yields n+1 values, and the last, empty one is never
				// read.
				builder.append(lists.get(j).get(k)).append("<>");
			}
			values[j] = builder.toString();
		}
		final String prefsName = routeId;
		// The write runs off the UI thread, so commit blocks only this worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor editor = getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
				for (int j = 0; j < keys.length; j++) {
					editor.putString(keys[j], values[j]);
				}
				editor.commit();
			}
		}).start();
	}

	/**
	 * Falls back to 1 for an empty, non-numeric or out-of-range value, so the spinner index and
	 * the icon switch always get 1..6.
	 */
	int getPointType(final int position) {
		int type = 1;
		try {
			if (!pointTypes.get(position).equals("")) {
				type = Integer.valueOf(pointTypes.get(position));
			}
		} catch (NumberFormatException e) {
			type = 1;
		}
		if (type < 1 || type > 6) {
			type = 1;
		}
		return type;
	}

	void refreshListView() {
		List<HashMap<String, String>> pointsList = new ArrayList<HashMap<String, String>>();
		for (int k = 0; k < pointNames.size(); k++) {
			// An empty status counts as enabled, so new and pasted points show the enabled icon.
			boolean enabled = pointStatuses.get(k).equals("") || pointStatuses.get(k).equals("Enabled");
			int iconId;
			switch (getPointType(k)) {
			case 2:
				iconId = enabled ? R.drawable.ic_ads_announcement : R.drawable.ic_ads_announcement_disabled;
				break;
			case 3:
				iconId = enabled ? R.drawable.ic_announcement : R.drawable.ic_announcement_disabled;
				break;
			case 4:
				iconId = enabled ? R.drawable.ic_waitingtime_announcement : R.drawable.ic_waitingtime_announcement_disabled;
				break;
			case 5:
				iconId = enabled ? R.drawable.ic_start_point : R.drawable.ic_start_point_disabled;
				break;
			case 6:
				iconId = enabled ? R.drawable.ic_end_point : R.drawable.ic_end_point_disabled;
				break;
			default:
				iconId = enabled ? R.drawable.ic_bus_stop : R.drawable.ic_bus_stop_disabled;
				break;
			}
			HashMap<String, String> pointItemHashMap = new HashMap<String, String>();
			// SimpleAdapter reads a numeric string bound to an ImageView as a resource id, so the
			// icon is passed as its id in text.
			pointItemHashMap.put("point_icon", String.valueOf(iconId));
			pointItemHashMap.put("point_name", pointNames.get(k));
			pointItemHashMap.put("point_details_1", addresses.get(k));
			pointItemHashMap.put("point_details_2", pointDescriptions.get(k));
			pointsList.add(pointItemHashMap);
		}
		final String[] keys = new String[] { "point_icon", "point_name", "point_details_1", "point_details_2" };
		SimpleAdapter pointsAdapter = new SimpleAdapter(this, pointsList, R.layout.route_view_list_row, keys, new int[] {
				R.id.route_view_row_imageview, R.id.route_view_row_name_textview, R.id.route_view_row_details_1_textview,
				R.id.route_view_row_details_2_textview });
		pointsListView.setAdapter(pointsAdapter);
	}

	// Add Point button (android:onClick)
	public void addPointButtonClicked(View view) {
		showPointDialog(-1);
	}

	// Paste Point button (android:onClick)
	public void pastePointButtonClicked(View view) {
		pastePoint();
	}

	// Opens the point dialog for a new point (position -1) or for the point at position
	void showPointDialog(final int position) {
		// Kept in a field because the save listener, which is set only once, reads it later to
		// choose between adding and editing.
		selectedPosition = position;

		// Built once per activity; the statics point at this activity's dialog
		if (nameEdit == null) {
			gpsDialog = new Dialog(this, R.style.Custom_Dialog);
			gpsDialog.setContentView(R.layout.route_view_point_dialog);

			pointDialogTitleView = (TextView) gpsDialog.getWindow().findViewById(R.id.route_view_point_dialog_title_textview);
			nameEdit = (EditText) gpsDialog.getWindow().findViewById(R.id.route_view_point_dialog_name_edittext);
			addressEdit = (EditText) gpsDialog.getWindow().findViewById(R.id.route_view_point_dialog_address_edittext);
			descriptionEdit = (EditText) gpsDialog.getWindow().findViewById(R.id.route_view_point_dialog_description_edittext);
			typeSpinner = (Spinner) gpsDialog.getWindow().findViewById(R.id.route_view_point_dialog_type_spinner);
			gpsLatitudeEdit = (EditText) gpsDialog.getWindow().findViewById(R.id.route_view_point_dialog_latitude_edittext);
			gpsLongitudeEdit = (EditText) gpsDialog.getWindow().findViewById(R.id.route_view_point_dialog_longitude_edittext);
			gpsAccuracyView = (TextView) gpsDialog.getWindow().findViewById(R.id.route_view_point_dialog_accuracy_textview);
			gpsButtonView = (TextView) gpsDialog.getWindow().findViewById(R.id.route_view_point_dialog_gps_textview);
			radiusEdit = (EditText) gpsDialog.getWindow().findViewById(R.id.route_view_point_dialog_radius_edittext);
			audioFileEdit = (EditText) gpsDialog.getWindow().findViewById(R.id.route_view_point_dialog_audio_file_edittext);
			saveView = (TextView) gpsDialog.getWindow().findViewById(R.id.route_view_point_dialog_save_textview);
			cancelView = (TextView) gpsDialog.getWindow().findViewById(R.id.route_view_point_dialog_cancel_textview);

			ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pointTypeNames);
			typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(typeAdapter);

			nameEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(final Editable s) {
					// Save stays disabled while the name is empty, which keeps every stored name
					// non-empty, as loadRoute's split relies on.
					saveView.setEnabled(s.length() != 0);
				}

				@Override
				public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				}

				@Override
				public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				}
			});
			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					gpsDialog.dismiss();
				}
			});
			gpsButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					startGpsService();
				}
			});
			saveView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					savePoint();
				}
			});
		}

		if (position == -1) {
			pointDialogTitleView.setText("Add Point");
			nameEdit.setText("");
			addressEdit.setText("");
			descriptionEdit.setText("");
			typeSpinner.setSelection(0);
			gpsLatitudeEdit.setText("");
			gpsLongitudeEdit.setText("");
			radiusEdit.setText("");
			audioFileEdit.setText("");
		} else {
			pointDialogTitleView.setText("Edit Point");
			nameEdit.setText(pointNames.get(position));
			addressEdit.setText(addresses.get(position));
			descriptionEdit.setText(pointDescriptions.get(position));
			// The spinner index is the type minus 1; getPointType keeps it within 0..5.
			typeSpinner.setSelection(getPointType(position) - 1);
			gpsLatitudeEdit.setText(latitudes.get(position));
			gpsLongitudeEdit.setText(longitudes.get(position));
			radiusEdit.setText(pointTolerances.get(position));
			audioFileEdit.setText(audioFilePaths.get(position));
		}
		gpsAccuracyView.setText("");
		saveView.setEnabled(nameEdit.length() != 0);
		gpsDialog.show();
	}

	// Save of the point dialog: a new point gets a unique file name and empty other entries, an
	// edited point keeps them
	void savePoint() {
		// "<>" is the separator in the stored strings, so any typed occurrence becomes "_".
		// Otherwise a name such as A<>B would load as two entries and shift every later point.
		String name = nameEdit.getText().toString().replaceAll("<>", "_");
		String address = addressEdit.getText().toString().replaceAll("<>", "_");
		String description = descriptionEdit.getText().toString().replaceAll("<>", "_");
		// Spinner positions 0..5 are stored as types 1..6.
		String type = String.valueOf(typeSpinner.getSelectedItemPosition() + 1);
		String latitude = gpsLatitudeEdit.getText().toString().replaceAll("<>", "_");
		String longitude = gpsLongitudeEdit.getText().toString().replaceAll("<>", "_");
		String radius = radiusEdit.getText().toString().replaceAll("<>", "_");
		String audioFile = audioFileEdit.getText().toString().replaceAll("<>", "_");

		int position = selectedPosition;
		if (position == -1) {
			// The file name is the current time in milliseconds followed by the name.
			addPoint(String.valueOf(System.currentTimeMillis()) + name, name, address, description, type, latitude, longitude, radius, audioFile);
			// addPoint appends, so the new point is the last one.
			position = pointNames.size() - 1;
		} else {
			pointNames.set(position, name);
			addresses.set(position, address);
			pointDescriptions.set(position, description);
			pointTypes.set(position, type);
			latitudes.set(position, latitude);
			longitudes.set(position, longitude);
			pointTolerances.set(position, radius);
			audioFilePaths.set(position, audioFile);
		}
		gpsDialog.dismiss();
		// persistRoute takes its snapshot first, then the rows are rebuilt from the same lists.
		persistRoute();
		refreshListView();
		pointsListView.setSelection(position);
	}

	// Appends a point; the entries the point dialog does not hold stay empty (unset, enabled)
	void addPoint(final String fileName, final String name, final String address, final String description, final String type,
			final String latitude, final String longitude, final String radius, final String audioFile) {
		fileNames.add(fileName);
		pointNames.add(name);
		addresses.add(address);
		pointDescriptions.add(description);
		pointTypes.add(type);
		latitudes.add(latitude);
		longitudes.add(longitude);
		pointTolerances.add(radius);
		audioFilePaths.add(audioFile);
		// Empty entries mean unset values, and an empty status counts as enabled in
		// refreshListView.
		pointStatuses.add("");
		fromTimes.add("");
		pointToTimes.add("");
		fromSpeeds.add("");
		pointToSpeeds.add("");
		pointDelays.add("");
		pointPriorities.add("");
		fromAccuracies.add("");
		pointToAccuracies.add("");
		fromDates.add("");
		pointToDates.add("");
		pointOnEveryDates.add("");
		pointOnEveryMonths.add("");
		pointOnEveryDays.add("");
		pointRepeatNTimes.add("");
		pointRepeatForever.add("");
		fromOcdList.add("");
		pointToOcds.add("");
		onEveryOcdMeters.add("");
		pointExcludeAdcse.add("");
	}

	// GPS button of the point dialog: GpsService shows its real-time dialog and fills latitude,
	// longitude and accuracy
	void startGpsService() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider off, the settings dialog is shown instead and no service starts.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			GpsService.showGpsSettingsDialog(this);
			return;
		}
		startService(new Intent(this, GpsService.class));
	}

	void showLongTapDialog(final int position) {
		final Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
		dialog.setContentView(R.layout.route_view_long_tap_dialog);

		TextView editView = (TextView) dialog.getWindow().findViewById(R.id.route_view_long_tap_edit_textview);
		TextView removeView = (TextView) dialog.getWindow().findViewById(R.id.route_view_long_tap_remove_textview);
		TextView showOnMapView = (TextView) dialog.getWindow().findViewById(R.id.route_view_long_tap_show_on_map_textview);
		TextView copyView = (TextView) dialog.getWindow().findViewById(R.id.route_view_long_tap_copy_textview);
		TextView cancelView = (TextView) dialog.getWindow().findViewById(R.id.route_view_long_tap_cancel_textview);

		editView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
				showPointDialog(position);
			}
		});
		removeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
				// Removal runs off the UI thread in RemoveStopRunnable, which is given this
				// activity and the position.
				new Thread(new RemoveStopRunnable(RouteViewActivity.this, position)).start();
			}
		});
		showOnMapView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
				showPointOnMap(position);
			}
		});
		copyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
				copyPoint(position);
			}
		});
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	void showPointOnMap(final int position) {
		double latitude;
		double longitude;
		try {
			// Both values must parse; an empty or malformed one shows a toast and no map opens.
			latitude = Double.parseDouble(latitudes.get(position));
			longitude = Double.parseDouble(longitudes.get(position));
		} catch (NumberFormatException e) {
			showToast("This point has no valid latitude and longitude..!");
			return;
		}
		int radius = 0;// 0 draws no circle
		try {
			// An empty or non-numeric radius falls back to 0.
			radius = Integer.parseInt(pointTolerances.get(position));
		} catch (NumberFormatException e) {
			radius = 0;
		}
		// Values reach GoogleMapsActivity through its static fields, and all of them are set
		// before it is started.
		GoogleMapsActivity.markerTitle = pointNames.get(position);
		GoogleMapsActivity.markerSnippet = addresses.get(position);
		GoogleMapsActivity.markerDetails = pointDescriptions.get(position);
		GoogleMapsActivity.stopLatitude = latitude;
		GoogleMapsActivity.stopLongitude = longitude;
		GoogleMapsActivity.radius = radius;
		GoogleMapsActivity.selectedIndex = position;
		startActivity(new Intent(this, GoogleMapsActivity.class));
	}

	void copyPoint(final int position) {
		pointName = pointNames.get(position);
		pointAddress = addresses.get(position);
		pointDescription = pointDescriptions.get(position);
		pointLatitude = latitudes.get(position);
		pointLongitude = longitudes.get(position);
		copyPointToClipboard();
	}

	// Puts the copied point on the system clipboard as
	// name;;;address;;;description;;;latitude;;;longitude
	public static void copyPointToClipboard() {
		// One of the two instances must be non-null to supply the context this method needs.
		Context context = (instance != null) ? instance : MainActivity.instance;
		// Example: name Stop, empty address and description, and coordinates 1.5 and 2.5 give
		// Stop;;;;;;;;;1.5;;;2.5.
		String text = pointName + clipboardSeparator + pointAddress + clipboardSeparator + pointDescription + clipboardSeparator
				+ pointLatitude + clipboardSeparator + pointLongitude;
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("Android Bus Point", text));
		Toast.makeText(context, "Point '" + pointName + "' copied..\n\nTo paste it, open a route and tap 'Paste Point'", Toast.LENGTH_LONG).show();
	}

	// Adds the point on the system clipboard (written by copyPointToClipboard()) to this route
	void pastePoint() {
		String text = null;
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		// No clip, an empty clip or a non-text item leaves text null, which leads to the
		// nothing-to-paste toast.
		if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
			text = clip.getItemAt(0).getText().toString();
		}
		// The -1 limit keeps empty trailing fields, so a point with an empty longitude still
		// splits into five parts. A field that itself contains ";;;" gives more than five parts,
		// and the paste is refused.
		String[] values = (text == null) ? new String[0] : text.split(clipboardSeparator, -1);
		// A pasted point needs a non-empty name, the same rule the save button enforces.
		if (values.length != 5 || values[0].length() == 0) {
			showToast("Nothing to paste..!\n\nCopy a point first (long tap a point > Copy)");
			return;
		}
		for (int k = 0; k < values.length; k++) {
			// Same "<>" replacement as savePoint, because the clipboard text may come from outside
			// this app.
			values[k] = values[k].replaceAll("<>", "_");
		}
		// A pasted point becomes type 1 with an empty radius and audio file, since the clipboard
		// carries only the five values.
		addPoint(String.valueOf(System.currentTimeMillis()) + values[0], values[0], values[1], values[2], "1", values[3], values[4], "", "");
		persistRoute();
		refreshListView();
		pointsListView.setSelection(pointNames.size() - 1);
		showToast("Point '" + values[0] + "' pasted..");
	}

	void showToast(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}

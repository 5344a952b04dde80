/*
 * Shows one bus stop on a Google map with a marker, an optional radius circle and a camera zoom
 * fitted to that radius, then adds markers and circles for the other points of the route held by
 * RouteViewActivity.instance. Callers fill the public static marker, coordinate, radius and
 * selectedIndex fields, which onMapReady reads. Four buttons switch the map type, which is saved
 * to SharedPreferences and restored on the next create. For unlicensed users a banner loads when a
 * network is present and an interstitial is prepared, shown on Back. The static instance lets
 * NetworkChangeReceiver reload the banner when connectivity returns.
 */
package com.gallenex.androidbus;

import androidx.fragment.app.FragmentActivity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

 public class GoogleMapsActivity extends FragmentActivity {

	 GoogleMap map;
	 ProgressBar progressBar = null;
	 TextView progressText = null;
	 LinearLayout modeLayout = null;
	 TextView normalButton = null;
	 TextView hybridButton = null;
	 TextView satelliteButton = null;
	 TextView terrainButton = null;
	 /**
	  * The statics from here to selectedIndex are inputs only, read once in onMapReady, so they
	  * must hold the stop's values before the map becomes ready.
	  */
	 public static String markerTitle = "";
	 public static String markerSnippet = "";
	 public static String markerDetails = "";
	 public static double stopLatitude = 0.0d;
	 public static double stopLongitude = 0.0d;
	 /**
	  * Also feeds calculateZoom, so the camera frames the circle when one is drawn.
	  */
	 public static int radius = 0;//default radious =0 means no circle
	 /**
	  * Index in the RouteViewActivity lists that addAllMarkers skips, because the main marker
	  * already stands for that point.
	  */
	 public static int selectedIndex;
	 int mapType = GoogleMap.MAP_TYPE_NORMAL;

	 //defining zoom levels for google maps api
	 int[] zoomLevels = new int[] {0,1,10,20,40,80,160,320,640,1280,2560,5120,10240,20480,40960,81920,163840,327680,655360,1310720,2621440,5242840,10485760,20971520}; //radious rages (meters)
	 /**
	  * Both arrays hold 24 entries, matched by index, and zoomLevels ascends; calculateZoom finds
	  * the first level above radius and interpolates from the value one slot earlier.
	  */
	 float[] zoomValues = new float[] {21,21,21,20.25f,19.25f,18.25f,17.25f,16.25f,15.25f,14.25f,13.25f,12.25f,11.25f,10.25f,9.25f,8.25f,7.25f,6.25f,5.25f,4.25f,3.25f,2.25f,2f,2f};//zoom values related to radious
	 float zoom = 16;//default value..
	 /**
	  * These four fields hold state between calculateZoom calls; when no level matches, the
	  * previous zoom and zoomFraction are reused.
	  */
	 int zoomRange = 0;//size of the matched radius range
	 float zoomScale =0;//relevant spacing reduction (shrinking k)
	 float zoomOffset =0;//relevant offset
	 float zoomFraction =0;//relevant reduction

	 private static InterstitialAd interstitialAd = null;

	 /**
	  * Static, so it still works after finish(). Licensed users never reach the ad. When isLoaded() is
	  * true, show() is called and route auto-save is switched off.
	  */
	 private static void showInterstitial(){
		 Log.e("Ads: ","showInterstitial()...");
		 if(ActivityManualLicensing.isLicensed)
			 return;
		 if(interstitialAd!=null){
			 Log.e("Ads: ","showInterstitial()..");
			 if(interstitialAd.isLoaded()){
				 Log.e("Ads: ","showInterstitial().show()");
				 interstitialAd.show();
				 RouteViewActivity.isAutoSaveEnabled = false;
			 }
		 }
	 }

	 AdView adView= null;
	 /**
	  * Called from onCreate and from NetworkChangeReceiver, so each call issues a fresh banner
	  * request; offline, the banner is hidden rather than left empty.
	  */
	 private void loadBannerAd(){
		 adView = (AdView)findViewById(R.id.adview);
		 if(isNetworkAvailable()){
			 adView.setVisibility(View.VISIBLE);
			 AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			 // Device IDs registered here get test ads instead of live ones.
			 adRequestBuilder.addTestDevice("0B13FAD659AEAAC75C12584D2B5C602C");
			 adRequestBuilder.addTestDevice("EE66E756CF26C5BA75F8500A5C501F5B");
			 adRequestBuilder.addTestDevice("B3150F8B91245A5BF1E8168A9ACB2F96");
			 adRequestBuilder.addTestDevice("703078D1C4F1004D38A378B8D445D5C0");
			 AdRequest adRequest = adRequestBuilder.build();
			 adView.loadAd(adRequest);
			 // The interstitial is prepared only along the online path, next to the banner.
			 prepareInterstitial();
		 }else{
			 adView.setVisibility(View.GONE);
		 }
	 }

	 /**
	  * False when there is no active network; a connection still being set up counts as available.
	  */
	 private boolean isNetworkAvailable(){
		 ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		 return activeNetwork !=null && activeNetwork.isConnectedOrConnecting();
	 }

	 /**
	  * Set in onCreate and cleared in onDestroy; null means no live activity, and both
	  * prepareInterstitial and the receiver stop there.
	  */
	 public static GoogleMapsActivity instance = null;
	 /**
	  * Returns early when the existing ad's isLoaded() is true, so a ready ad is not replaced by a new
	  * request.
	  */
	 private void prepareInterstitial(){
		 if(instance==null)return;
		 if(interstitialAd!=null&&interstitialAd.isLoaded()){
			 Log.e("Ads: ","Interstitial has already prepared...");
			 return;
		 }
		 // The field is static, so this ad outlives the activity that created it, with instance as
		 // its context.
		 interstitialAd = new InterstitialAd(instance);
		 interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		 AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		 adRequestBuilder.addTestDevice("0B13FAD659AEAAC75C12584D2B5C602C");
		 adRequestBuilder.addTestDevice("EE66E756CF26C5BA75F8500A5C501F5B");
		 adRequestBuilder.addTestDevice("B3150F8B91245A5BF1E8168A9ACB2F96");
		 adRequestBuilder.addTestDevice("703078D1C4F1004D38A378B8D445D5C0");
		 AdRequest interstitialRequest = adRequestBuilder.build();
		 interstitialAd.loadAd(interstitialRequest);
		 // The listener only logs closing; nothing reloads the ad after it is shown.
		 interstitialAd.setAdListener(new AdListener() {

			 @Override
			 public void onAdClosed() {
				 Log.e("Interstitial: ","onAdClosed()...");
			 }

		 });
	 }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_google_maps_a);
		// loadMapType and initViews must run before the async map callback, because
		// highlightSelectedMode needs both mapType and the button views.
		instance = this;//this is required if NetworkChangeReceiver.onReceive() get called.

		loadMapType();
		initViews();
			try{
			// If the fragment is missing or the cast fails, the catch below only logs, and the
			// progress views stay visible because the map-loaded callback is never set.
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_maps_fragment);
			// Getting Map for the SupportMapFragment
			mapFragment.getMapAsync(new OnMapReadyCallback() {
				
				@Override
				public void onMapReady(GoogleMap googleMap) {
					// The map field stays null until here, so the mode buttons ignore taps before
					// this point.
					map = googleMap;

					map.setMapType(mapType);
					map.setBuildingsEnabled(true);
					highlightSelectedMode();

					setMapClickListener();

					// The snippet joins markerSnippet and markerDetails with a blank line between
					// them.
					LatLng myPoint = new LatLng(stopLatitude, stopLongitude);
					map.addMarker((new MarkerOptions()).position(myPoint)
							.title(markerTitle)
							.snippet(markerSnippet + "\n\n" + markerDetails)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_bus_stop)));
					// A zero radius adds no circle but still sets the zoom through calculateZoom.
					if(radius!=0){//only if there is a valid radious
						CircleOptions circleOptions = new CircleOptions()
					    .center(myPoint)
					    .radius(radius) // In meters
					    .strokeColor(0xFF) 
					    .strokeWidth(1.1f)
					    .fillColor(0x3F0000FF);
						map.addCircle(circleOptions);


					
					}

					addAllMarkers();
		
					// Uses the static radius, so a 100 m radius gives zoom 18.0, as traced in
					// calculateZoom.
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(myPoint, calculateZoom()));
					
					map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			            @Override
			            public void onMapLoaded() {
			                // The progress views stay visible until the map-loaded callback fires.
			                progressBar.setVisibility(View.GONE);
			                progressText.setVisibility(View.GONE);
			            }
			        });
		
				}
			});
		}catch(Exception e){
			Log.e("GoogleMapsActivity: ","Exception occured..!");
			e.printStackTrace();
		}
		
		// Action bar styling needs API 11 or later; any exception here, such as no action bar
		// being present, is ignored.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			try{
				getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
				if(ActivityManualLicensing.isLicensed) getActionBar().setSubtitle("Genuine Version");
				else getActionBar().setSubtitle("Demo Version");
			}catch(Exception e){}
		}
		if(!ActivityManualLicensing.isLicensed)loadBannerAd();//load the banner ad
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Clearing instance keeps the receiver and prepareInterstitial from using a destroyed
		// activity.
		instance = null;
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows the interstitial, when one is loaded and the user is unlicensed, before
		// finishing; returning true keeps the default Back handling from also running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showInterstitial();//defined above
			finish();
			return true;//To consume this event.
		}
		return super.onKeyDown(keyCode, event);
	}

	 /**
	  * Reaches the activity only through the static instance and does not check the intent's
	  * action, so any broadcast it receives triggers the check and may reload the banner.
	  */
	 public static class NetworkChangeReceiver extends BroadcastReceiver {
		 @SuppressLint("LongLogTag") 
		 @Override 
		 public void onReceive(final Context context, final Intent intent) {
			 Log.e("GoogleMapsActivity: ","NetworkChangeReceiver.onReceive()");
			 if(instance==null)
				 return;
			 if(instance.isNetworkAvailable())
				 if(!ActivityManualLicensing.isLicensed){
					 instance.loadBannerAd();
				 }
			 
		 } 
	 }


	 @Override
	 public void onStop() {
		 super.onStop();
	 }

	 /**
	  * Reads index i from six parallel lists in RouteViewActivity.instance, counting by
	  * pointNames, so the other five lists must be at least as long; with no instance only the
	  * main marker is shown.
	  */
	 void addAllMarkers(){
		 if(RouteViewActivity.instance!=null){
			 for(int i=0;i<RouteViewActivity.instance.pointNames.size();i++){
				 if(i==selectedIndex)continue;

				 // Coordinates are stored as strings, and an empty latitude means the point has no
				 // location.
				 if (!RouteViewActivity.instance.latitudes.get(i).equals("")) {//skip points without coordinates
					 try{
						 // A latitude or longitude that fails to parse jumps to the outer catch
						 // before the marker is added, so that point gets nothing.
						 double latitude = Double.parseDouble(RouteViewActivity.instance.latitudes.get(i));
						 double longitude = Double.parseDouble(RouteViewActivity.instance.longitudes.get(i));
						 LatLng point = new LatLng(latitude, longitude);
						 map.addMarker((new MarkerOptions()).position(point)
								 .title(RouteViewActivity.instance.pointNames.get(i))
								 .snippet(RouteViewActivity.instance.addresses.get(i) + "\n\n"
										 + RouteViewActivity.instance.pointDescriptions.get(i))
								 .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_bus_stop)));

						 //Draw a circle if the point's radius is not equal to zero
						 if (!RouteViewActivity.instance.pointTolerances.get(i).equals("")){
							 try {
								 // pointTolerances holds a radius in meters. If it fails to
								 // parse, the marker stays but no circle is drawn.
								 int pointRadius = Integer.parseInt(RouteViewActivity.instance.pointTolerances.get(i));
								 if (pointRadius != 0) {//set radius
									 // Grey stroke and fill keep these circles distinct from the
									 // main stop's circle.
									 CircleOptions circleOptions = new CircleOptions()
											 .center(point)

											 .radius(pointRadius) // In meters
											 .strokeColor(0x7F7F7F)
											 .strokeWidth(1.1f)
											 .fillColor(0x3F7F7F7F);
									 map.addCircle(circleOptions);
								 }
							 } catch (NumberFormatException e) {
								 Log.e("GoogleMapsActivity: ", "NumberFormatException addAllMarkers() #189");
							 }
					 	}
					}catch(NumberFormatException e){
						Log.e("GoogleMapsActivity: ","NumberFormatException addAllMarkers() #170, #172");
					}

				 }
			 }
		 }
	 }
	 
	 void hideModeLayout(){
		 modeLayout.setVisibility(View.GONE);
	 }
	 
	 void showModeLayout(){
		 modeLayout.setVisibility(View.VISIBLE);
	 }
	 
	 /**
	  * Uses the first i with radius < zoomLevels[i], so i is at least 1 for radius 0 or more.
	  * Example radius 100: i=6 (160), zoom = zoomValues[5] = 18.25, zoomRange = 160 - 80 = 80,
	  * zoomScale = 0.0125, zoomOffset = 100 - 80 = 20, zoomFraction = 0.25, result 18.0. A radius
	  * of 20971520 or more matches no level, so the old zoom and zoomFraction return, 16 - 0 on a
	  * first call.
	  */
	 float calculateZoom(){
		for(int i=0;i<zoomLevels.length;i++){
			if(radius<zoomLevels[i]){//zoom magnification 
				zoom = zoomValues[i-1];
				zoomRange = zoomLevels[i]-zoomLevels[i-1];
				 zoomScale = 1/(zoomRange*1.0f);// Level's shrinking k
				 zoomOffset = radius - zoomRange;// Offset accommodation
				 zoomFraction = zoomScale*zoomOffset;// Level reduction
				 break;
			} 
		}
		return zoom - zoomFraction;
	 }
	 
	 
		/**
		 * Each tap on the map toggles the mode button bar.
		 */
		void setMapClickListener(){
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {				
				@Override
				public void onMapClick(LatLng latlng) {//map clicked
					if(modeLayout.getVisibility()==View.VISIBLE){//if modeLayout is visible, hide it..
						hideModeLayout();
					}else{
						showModeLayout();
					}				
				}							
			});
		}
		 
		 void initViews(){
			 progressBar = (ProgressBar)findViewById(R.id.activity_google_maps_progressbar);
			 progressText = (TextView)findViewById(R.id.progress_textview);
			 normalButton = (TextView)findViewById(R.id.activity_google_maps_normal_button_tv);
			 hybridButton = (TextView)findViewById(R.id.activity_google_maps_hybrid_button_tv);
			 satelliteButton = (TextView)findViewById(R.id.activity_google_maps_satellite_button_tv);
			 terrainButton  = (TextView)findViewById(R.id.activity_google_maps_terrain_button_tv);
			 modeLayout = (LinearLayout)findViewById(R.id.google_maps_mode_hlayout);
			 
			 // Each mode button sets the map type, highlights only itself, then persists the
			 // choice.
			 normalButton.setOnClickListener(new View.OnClickListener() {			
				@Override				
				public void onClick(View view) {
					if(map!=null){
						map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						resetModeButtons();
						normalButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_clear_button_pressed));
						mapType = GoogleMap.MAP_TYPE_NORMAL;
						saveMapType();
					}					
				}
			});
			 
			 hybridButton.setOnClickListener(new View.OnClickListener() {			
					@Override				
					public void onClick(View view) {
						if(map!=null){
							map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
							resetModeButtons();
							hybridButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_clear_button_pressed));
							mapType = GoogleMap.MAP_TYPE_HYBRID;
							saveMapType();
						}					
					}
				});
			 
			 satelliteButton.setOnClickListener(new View.OnClickListener() {			
					@Override				
					public void onClick(View view) {
						if(map!=null){
							map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
							resetModeButtons();
							satelliteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_clear_button_pressed));
							mapType = GoogleMap.MAP_TYPE_SATELLITE;
							saveMapType();
						}					
					}
				});
			 
			 terrainButton.setOnClickListener(new View.OnClickListener() {			
					@Override				
					public void onClick(View view) {
						if(map!=null){
							map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
							resetModeButtons();
							terrainButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_clear_button_pressed));
							mapType = GoogleMap.MAP_TYPE_TERRAIN;
							saveMapType();
						}					
					}
				});
		 }//end initViews()
		 
		 void resetModeButtons(){
			 normalButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_rectangular_clear_button));
			 hybridButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_rectangular_clear_button));
			 satelliteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_rectangular_clear_button));
			 terrainButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_rectangular_clear_button));
		 }
		 
		 /**
		  * A saved type outside these four, such as MAP_TYPE_NONE, leaves every button
		  * unhighlighted.
		  */
		 void highlightSelectedMode(){
			 resetModeButtons();
			 TextView selectedButton = null;
			 if(mapType==GoogleMap.MAP_TYPE_NORMAL){
				 selectedButton = normalButton;
				}else if(mapType==GoogleMap.MAP_TYPE_HYBRID){
				 selectedButton = hybridButton;
				}else if(mapType==GoogleMap.MAP_TYPE_SATELLITE){
				 selectedButton = satelliteButton;
				}else if(mapType==GoogleMap.MAP_TYPE_TERRAIN){
				 selectedButton = terrainButton;
				}
				if(selectedButton!=null)selectedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_clear_button_pressed));
		 }
		 
		 /**
		  * Falls back to the normal type when nothing has been saved yet.
		  */
		 void loadMapType(){//loads map type from saved preference
			 SharedPreferences preferences = getSharedPreferences("com.example.androidbusmap_settigns",Context.MODE_PRIVATE);
			 mapType = preferences.getInt("com.example.androidbusmap_type", GoogleMap.MAP_TYPE_NORMAL);
		 }
		 
		 void saveMapType(){//save to current preference
				// commit() writes synchronously, so it runs on a background thread; the thread
				// reads mapType when it runs, so it stores the value at that moment.
				new Thread(new Runnable() {
					@Override
					public void run() {
						 SharedPreferences preferences = getSharedPreferences("com.example.androidbusmap_settigns",Context.MODE_PRIVATE);
						 preferences.edit().putInt("com.example.androidbusmap_type", mapType).commit();
					}
				}).start();
			}
 
}

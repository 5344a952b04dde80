// Stand-in for Google Play services' fused location provider
// (com.google.android.gms.location.FusedLocationProviderApi), written from the callers
// (MainService, GpsService). It hands on to android.location.LocationManager: updates come from the
// GPS provider at the request's interval and smallest displacement, delivered on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener previous = client.locationListeners.remove(listener);
        if (previous != null)
            locationManager.removeUpdates(previous);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        client.locationListeners.put(listener, forwarder);
        // The request's priority and fastest interval go unused here, and updates always arrive on
        // the main looper. The fused provider honours both settings and, when given no looper,
        // calls back on the calling thread's looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                request.getSmallestDisplacement(), forwarder, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = client.locationListeners.remove(listener);
        if (forwarder != null) {
            LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(forwarder);
        }
    }
}

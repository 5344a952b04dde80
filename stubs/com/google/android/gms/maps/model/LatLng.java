// Stand-in for the Google Maps coordinate pair (com.google.android.gms.maps.model.LatLng), written
// from the callers (GoogleMapsActivity).
package com.google.android.gms.maps.model;

/**
 * Unlike Google Maps, keeps coordinates as given, without clamping latitude or wrapping longitude.
 */
public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}

// Stand-in for the Google Maps ready callback (com.google.android.gms.maps.OnMapReadyCallback).
// onMapReady is called on the main looper once the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    /** The map is ready. */
    void onMapReady(GoogleMap googleMap);
}

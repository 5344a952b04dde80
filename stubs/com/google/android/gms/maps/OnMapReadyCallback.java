// Stand-in for the Google Maps ready callback (com.google.android.gms.maps.OnMapReadyCallback).
// GoogleMapsActivity implements it under the shrunk name it was built against: a(map) is called on
// the main looper once the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    /** The map is ready. */
    void a(GoogleMap googleMap);
}

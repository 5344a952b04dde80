// Stand-in for the Google Maps camera move factory (com.google.android.gms.maps.CameraUpdateFactory).
// GoogleMapsActivity calls it under the shrunk name it was built against: a(target, zoom) moves the
// camera to a point at a zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** A move to target at the given zoom level. */
    public static CameraUpdate a(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}

// Stand-in for a Google Maps camera move (com.google.android.gms.maps.CameraUpdate), as
// CameraUpdateFactory.newLatLngZoom makes it: a target and a zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

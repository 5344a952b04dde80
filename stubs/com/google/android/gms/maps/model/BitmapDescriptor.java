// Stand-in for a Google Maps marker image (com.google.android.gms.maps.model.BitmapDescriptor), as
// BitmapDescriptorFactory.fromResource makes it. It keeps the drawable resource id; nothing is drawn.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

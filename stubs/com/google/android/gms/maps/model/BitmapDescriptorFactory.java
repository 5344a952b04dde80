// Stand-in for the Google Maps marker image factory
// (com.google.android.gms.maps.model.BitmapDescriptorFactory). GoogleMapsActivity calls it under the
// shrunk name it was built against: a(resourceId) makes the image from a drawable resource.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** The image from a drawable resource. */
    public static BitmapDescriptor a(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

// Stand-in for Google Play services' location entry point (com.google.android.gms.location.LocationServices),
// written from the callers: API for GoogleApiClient.Builder.addApi, and FusedLocationApi, which
// hands the work on to android.location.LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}

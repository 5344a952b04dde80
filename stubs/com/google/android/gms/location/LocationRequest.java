// Stand-in for Google Play services' location request (com.google.android.gms.location.LocationRequest),
// written from the callers. LocationServices.FusedLocationApi hands its interval and smallest
// displacement on to android.location.LocationManager.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    private long fastestInterval;
    private float smallestDisplacement;
    private int priority;

    public LocationRequest() {
    }

    /**
     * There is no negative check here, while the real setter throws IllegalArgumentException for a
     * negative interval.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}

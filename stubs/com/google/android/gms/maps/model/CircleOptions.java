// Stand-in for the Google Maps circle description (com.google.android.gms.maps.model.CircleOptions).
// GoogleMapsActivity calls its setters under the shrunk names it was built against: c center,
// n radius in meters, o stroke color, p stroke width, d fill color. The getters are readable, for
// tests to read what a map was given.
package com.google.android.gms.maps.model;

public class CircleOptions {

    private LatLng center;
    private double radius;
    private int strokeColor;
    private float strokeWidth;
    private int fillColor;

    public CircleOptions() {
    }

    /** Sets the center. */
    public CircleOptions c(LatLng center) {
        this.center = center;
        return this;
    }

    /** Sets the radius in meters. */
    public CircleOptions n(double radius) {
        this.radius = radius;
        return this;
    }

    /** Sets the stroke color. */
    public CircleOptions o(int color) {
        this.strokeColor = color;
        return this;
    }

    /** Sets the stroke width. */
    public CircleOptions p(float width) {
        this.strokeWidth = width;
        return this;
    }

    /** Sets the fill color. */
    public CircleOptions d(int color) {
        this.fillColor = color;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}

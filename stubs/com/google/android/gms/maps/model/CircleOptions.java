// Stand-in for the Google Maps circle description (com.google.android.gms.maps.model.CircleOptions).
// The getters are for tests to read what a map was given.
package com.google.android.gms.maps.model;

/**
 * Unlike Google Maps, where stroke is black and ten pixels by default, stroke color and width
 * start at zero here.
 */
public class CircleOptions {

    private LatLng center;
    private double radius;
    private int strokeColor;
    private float strokeWidth;
    private int fillColor;

    public CircleOptions() {
    }

    /** Sets the center. */
    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** Sets the radius in meters. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** Sets the stroke color. */
    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    /** Sets the stroke width. */
    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    /** Sets the fill color. */
    public CircleOptions fillColor(int color) {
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

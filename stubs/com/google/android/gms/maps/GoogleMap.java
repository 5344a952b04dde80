// Stand-in for the Google Maps map object (com.google.android.gms.maps.GoogleMap). The renderer and
// tile server are not rebuilt: this map draws nothing and keeps what it is given. GoogleMapsActivity
// calls it under the shrunk names it was built against:
//   a(CircleOptions) adds a circle, b(MarkerOptions) adds a marker, c(CameraUpdate) moves the camera,
//   d(boolean) a display switch of the renderer, e(int) sets the map type,
//   f(a_2) sets the map click listener, g(b_2) sets the map-loaded callback;
//   a_2.Z0(LatLng) is the click, b_2.D0() the map loaded.
// The getters are readable, for tests to read what the map was given.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Map click listener. */
    public interface a_2 {
        /** The map was tapped at the given point. */
        void Z0(LatLng point);
    }

    /** Map-loaded callback. */
    public interface b_2 {
        /** The map has finished loading. */
        void D0();
    }

    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private final List<CircleOptions> circles = new ArrayList<CircleOptions>();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 0;
    private a_2 clickListener;

    GoogleMap() {
    }

    /** Adds a circle. */
    public final void a(CircleOptions options) {
        circles.add(options);
    }

    /** Adds a marker. */
    public final void b(MarkerOptions options) {
        markers.add(options);
    }

    /** Moves the camera. */
    public final void c(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    /** A display switch of the real renderer; nothing is drawn here, so it is only accepted. */
    public final void d(boolean enabled) {
    }

    /** Sets the map type (one of the MAP_TYPE_* constants). */
    public final void e(int type) {
        mapType = type;
    }

    /** Sets the map click listener. */
    public final void f(a_2 listener) {
        clickListener = listener;
    }

    /** Sets the map-loaded callback; it runs once, on the main looper. */
    public final void g(final b_2 callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.D0();
            }
        });
    }

    /** A tap on the map: the click listener gets the camera target. */
    void tap() {
        if (clickListener != null)
            clickListener.Z0(cameraTarget);
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public List<CircleOptions> getCircles() {
        return circles;
    }

    public int getMapType() {
        return mapType;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }
}

// Stand-in for the Google Maps map object (com.google.android.gms.maps.GoogleMap). The renderer and
// tile server are not rebuilt: this map draws nothing and keeps what it is given. The getters are for
// tests to read what the map was given.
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

    public interface OnMapClickListener {
        /** The map was tapped at the given point. */
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        /** The map has finished loading. */
        void onMapLoaded();
    }

    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private final List<CircleOptions> circles = new ArrayList<CircleOptions>();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 0;
    private OnMapClickListener clickListener;

    GoogleMap() {
    }

    /**
     * Here addCircle and addMarker return nothing; the real methods return the Circle or Marker
     * they drew.
     */
    public final void addCircle(CircleOptions options) {
        circles.add(options);
    }

    public final void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public final void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        // The zoom is kept exactly as given; the real map clamps it to its minimum and maximum
        // zoom levels.
        cameraZoom = update.zoom;
    }

    /** 3D buildings are a drawing switch of the real renderer; nothing is drawn here. */
    public final void setBuildingsEnabled(boolean enabled) {
    }

    /** One of the MAP_TYPE_* constants. */
    public final void setMapType(int type) {
        mapType = type;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /** The callback runs once, on the main looper. */
    public final void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    /** A tap on the map: the click listener gets the camera target. */
    void tap() {
        if (clickListener != null)
            clickListener.onMapClick(cameraTarget);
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

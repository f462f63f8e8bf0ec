/*
 * Stand-in for com.google.android.gms.maps.MapView of the Maps SDK
 * (com.google.android.gms:play-services-maps), which needs the Play services app that this machine
 * lacks. A plain view with a flat background that draws no map; getMapAsync hands over a GoogleMap
 * that keeps the camera, markers, info windows and listeners, and the camera survives
 * onSaveInstanceState / onCreate.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
    private static final String KEY_LATITUDE = "MapView.camera.latitude";
    private static final String KEY_LONGITUDE = "MapView.camera.longitude";
    private static final String KEY_ZOOM = "MapView.camera.zoom";
    /** A light grey-beige, the colour of an empty land area. */
    private static final int BACKGROUND = 0xFFE8E4DA;

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(BACKGROUND);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            map.setCamera(new CameraPosition.Builder()
                    .target(new LatLng(savedInstanceState.getDouble(KEY_LATITUDE),
                            savedInstanceState.getDouble(KEY_LONGITUDE)))
                    .zoom(savedInstanceState.getFloat(KEY_ZOOM))
                    .build());
        }
    }

    /** Calls back on the main thread, after the caller returns, as the real view does once its map is up. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * These lifecycle calls do nothing here, and the map works without onCreate; the real view
     * needs them forwarded to run and free its rendering.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble(KEY_LATITUDE, camera.target.latitude);
        outState.putDouble(KEY_LONGITUDE, camera.target.longitude);
        outState.putFloat(KEY_ZOOM, camera.zoom);
    }
}

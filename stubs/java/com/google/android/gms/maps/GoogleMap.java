/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of the Maps SDK
 * (com.google.android.gms:play-services-maps), which needs the Play services app that this machine
 * lacks. Draws nothing; it keeps the camera (zoom 2 to 21), the markers, the one open info window
 * and the listeners. A camera move is followed by OnCameraIdleListener on the main thread, as on
 * the real map; showing or hiding an info window calls the InfoWindowAdapter and
 * OnInfoWindowCloseListener.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private int nextMarkerId;
    private Marker infoWindowMarker;
    private OnMapClickListener onMapClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap() {
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only kept here, with no permission check; the real map throws SecurityException when no
        // location permission is granted.
        this.myLocationEnabled = enabled;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(camera));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = new CameraPosition.Builder().target(position.target).zoom(zoom).build();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    /** Removes the markers; an open info window goes with its marker. */
    public void clear() {
        markers.clear();
        infoWindowMarker = null;
    }

    /** Called by Marker.showInfoWindow: the window of another marker closes first. */
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        if (infoWindowMarker != null && infoWindowMarker != marker) {
            hideInfoWindow(infoWindowMarker);
        }
        infoWindowMarker = marker;
        if (infoWindowAdapter != null) {
            View window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                infoWindowAdapter.getInfoContents(marker);
            }
        }
    }

    /** Called by Marker.hideInfoWindow. */
    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker != marker) {
            return;
        }
        infoWindowMarker = null;
        if (onInfoWindowCloseListener != null) {
            onInfoWindowCloseListener.onInfoWindowClose(marker);
        }
    }

    /** Called by Marker.isInfoWindowShown. */
    public boolean isInfoWindowShown(Marker marker) {
        return infoWindowMarker == marker;
    }

    /**
     * Kept only: nothing here calls the map-click, marker-click or info-window-click listeners, as
     * this map takes no taps, where the real map calls them on the user's taps.
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        this.onInfoWindowCloseListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}

/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of the Maps SDK
 * (com.google.android.gms:play-services-maps), which needs the Play services app that this machine
 * lacks. A change of the camera that GoogleMap.moveCamera applies (see CameraUpdateFactory).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    private final CameraPosition position;
    private final float zoomBy;

    CameraUpdate(CameraPosition position, float zoomBy) {
        this.position = position;
        this.zoomBy = zoomBy;
    }

    CameraPosition apply(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition.Builder().target(current.target).zoom(current.zoom + zoomBy).build();
    }
}

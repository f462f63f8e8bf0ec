/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Maps SDK
 * (com.google.android.gms:play-services-maps), which needs the Play services app that this machine
 * lacks. Names a marker's image by its drawable resource; the stand-in map draws none.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

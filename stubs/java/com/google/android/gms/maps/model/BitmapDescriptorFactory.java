/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of the Maps SDK
 * (com.google.android.gms:play-services-maps), which needs the Play services app that this machine
 * lacks.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        // Unlike the real factory, this works before any map or MapsInitializer set-up.
        return new BitmapDescriptor(resourceId);
    }
}

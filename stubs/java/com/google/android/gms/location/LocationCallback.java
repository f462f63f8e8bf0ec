/*
 * Stand-in for com.google.android.gms.location.LocationCallback of Google Play services location
 * (com.google.android.gms:play-services-location), which needs the Play services app that this
 * machine lacks. FusedLocationProviderClient calls it with each position of the device's
 * LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}

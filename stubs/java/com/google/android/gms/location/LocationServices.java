/*
 * Stand-in for com.google.android.gms.location.LocationServices of Google Play services location
 * (com.google.android.gms:play-services-location), which needs the Play services app that this
 * machine lacks. Its clients hand on to the device's LocationManager (see DeviceLocation).
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(DeviceLocation.of(context));
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(DeviceLocation.of(context));
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(DeviceLocation.of(context));
    }
}

/*
 * Stand-in for com.google.android.gms.location.LocationSettingsResponse of Google Play services
 * location (com.google.android.gms:play-services-location), which needs the Play services app that
 * this machine lacks. The result of a satisfied SettingsClient.checkLocationSettings.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}

/*
 * Stand-in for com.google.android.gms.location.LocationSettingsStatusCodes of Google Play services
 * location (com.google.android.gms:play-services-location), which needs the Play services app that
 * this machine lacks. Status codes of SettingsClient failures, beside the real CommonStatusCodes.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}

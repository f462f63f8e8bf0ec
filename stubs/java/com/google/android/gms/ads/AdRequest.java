/*
 * Stand-in for com.google.android.gms.ads.AdRequest of the Google Mobile Ads SDK 19.0.1
 * (com.google.android.gms:play-services-ads), whose ads need Google Play services that this machine
 * lacks. Holds the test devices; no request leaves the device.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * The test devices are only held here; the SDK marks requests from those devices as test ads.
     */
    private final List<String> testDevices;

    private AdRequest(List<String> testDevices) {
        this.testDevices = Collections.unmodifiableList(new ArrayList<>(testDevices));
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<>();

        public Builder() {
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(testDevices);
        }
    }
}

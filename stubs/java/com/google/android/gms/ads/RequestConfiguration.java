/*
 * Stand-in for com.google.android.gms.ads.RequestConfiguration of the Google Mobile Ads SDK
 * (com.google.android.gms:play-services-ads), whose ads need Google Play services that this machine
 * lacks. Holds the test device ids that MobileAds keeps.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RequestConfiguration {
    private final List<String> testDeviceIds;

    private RequestConfiguration(List<String> testDeviceIds) {
        this.testDeviceIds = Collections.unmodifiableList(new ArrayList<>(testDeviceIds));
    }

    public static final class Builder {
        private List<String> testDeviceIds = new ArrayList<>();

        public Builder() {
        }

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            this.testDeviceIds = testDeviceIds != null ? new ArrayList<>(testDeviceIds) : new ArrayList<String>();
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(testDeviceIds);
        }
    }
}

/*
 * Stand-in for com.google.android.gms.ads.doubleclick.PublisherAdRequest of the Google Mobile Ads
 * SDK 19.0.1 (com.google.android.gms:play-services-ads), whose ads need Google Play services that
 * this machine lacks. No request leaves the device.
 */
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}

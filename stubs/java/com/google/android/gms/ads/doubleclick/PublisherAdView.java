/*
 * Stand-in for com.google.android.gms.ads.doubleclick.PublisherAdView of the Google Mobile Ads SDK
 * 19.0.1 (com.google.android.gms:play-services-ads), whose ads need Google Play services that this
 * machine lacks. An Ad Manager banner that never fills (see BaseAdView).
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

public final class PublisherAdView extends BaseAdView {
    private AdSize[] adSizes;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes.clone();
    }

    public void loadAd(PublisherAdRequest request) {
        // The request is ignored here; the SDK sends it.
        load(adSizes != null && adSizes.length > 0);
    }
}

/*
 * Stand-in for com.google.android.gms.ads.AdView of the Google Mobile Ads SDK 19.0.1
 * (com.google.android.gms:play-services-ads), whose ads need Google Play services that this machine
 * lacks. An AdMob banner that never fills (see BaseAdView).
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        // The request is ignored here; the SDK sends it.
        load(adSize != null);
    }
}

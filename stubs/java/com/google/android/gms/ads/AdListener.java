/*
 * Stand-in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK 19.0.1
 * (com.google.android.gms:play-services-ads), whose ads need Google Play services that this machine
 * lacks. The stand-in banners only ever call onAdFailedToLoad (no fill).
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

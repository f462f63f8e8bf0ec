/*
 * Stand-in for com.google.android.gms.ads.LoadAdError of the Google Mobile Ads SDK
 * (com.google.android.gms:play-services-ads), whose ads need Google Play services that this machine
 * lacks. The type of RewardedAdLoadCallback.onAdFailedToLoad; the stand-in rewarded ad always
 * loads.
 */
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}

/*
 * Stand-in for com.google.android.gms.ads.rewarded.RewardItem of the Google Mobile Ads SDK
 * (com.google.android.gms:play-services-ads), whose ads need Google Play services that this machine
 * lacks.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}

/*
 * Stand-in for com.google.android.gms.ads.rewarded.RewardedAd of the Google Mobile Ads SDK
 * (com.google.android.gms:play-services-ads), whose ads need Google Play services that this machine
 * lacks. load always succeeds; show displays nothing and, on the main thread, tells the
 * FullScreenContentCallback it was shown, grants one reward to the listener and tells that it was
 * dismissed. An ad shows once, as a real one does; a second show fails to show.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class RewardedAd {
    private static final String DOMAIN = "com.google.android.gms.ads";
    private static final int ERROR_CODE_AD_REUSED = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Context and request are ignored and nothing is fetched for adUnitId, unlike the real load,
     * which requests an ad for that unit from the network.
     */
    public static void load(Context context, String adUnitId, AdRequest request,
            final RewardedAdLoadCallback callback) {
        final RewardedAd ad = new RewardedAd(adUnitId);
        ad.handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onAdLoaded(ad);
            }
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        final boolean reused = shown;
        shown = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                FullScreenContentCallback callback = fullScreenContentCallback;
                if (reused) {
                    if (callback != null) {
                        callback.onAdFailedToShowFullScreenContent(
                                new AdError(ERROR_CODE_AD_REUSED, "The ad has already been shown.", DOMAIN));
                    }
                    return;
                }
                if (callback != null) {
                    callback.onAdShowedFullScreenContent();
                }
                listener.onUserEarnedReward(REWARD);
                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            }
        });
    }

    /**
     * The reward is fixed at one item of type "reward", unlike the real SDK, where the type and
     * amount come from the ad unit's settings.
     */
    private static final RewardItem REWARD = new RewardItem() {
        @Override
        public String getType() {
            return "reward";
        }

        @Override
        public int getAmount() {
            return 1;
        }
    };
}

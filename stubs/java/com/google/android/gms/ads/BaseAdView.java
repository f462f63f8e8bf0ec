/*
 * Stand-in for com.google.android.gms.ads.BaseAdView of the Google Mobile Ads SDK 19.0.1
 * (com.google.android.gms:play-services-ads), whose ads need Google Play services that this machine
 * lacks. An empty banner view: every loadAd ends, on the main thread after the caller returns, in
 * AdListener.onAdFailedToLoad(ERROR_CODE_NO_FILL), so the app's own fallback runs.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /** hasSize: whether the subclass has its ad size; both it and the unit id must be set first. */
    protected void load(boolean hasSize) {
        if (!hasSize || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        // No ad is fetched: this always reports no fill, unlike the SDK, which can call
        // onAdLoaded.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /**
     * Does nothing; the SDK resumes paused ads.
     */
    public void resume() {
    }
}

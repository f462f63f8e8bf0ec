/*
 * Stand-in for com.google.android.gms.ads.AdSize of the Google Mobile Ads SDK 19.0.1
 * (com.google.android.gms:play-services-ads), whose ads need Google Play services that this machine
 * lacks. Width and height in dp; -1 is the full width and -2 a height that suits the screen.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}

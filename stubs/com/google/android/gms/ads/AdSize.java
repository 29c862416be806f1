/*
 * Stand-in for com.google.android.gms.ads.AdSize of Google Play services ads, which no registry
 * serves. Written from its callers: the banner size, in dp.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

/*
 * Stand-in for com.google.android.gms.ads.AdRequest of Google Play services ads, which no
 * registry serves. Written from its callers: a request with no targeting, built by its Builder.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

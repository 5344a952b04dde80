// Stand-in for the Google Mobile Ads full-screen ad (com.google.android.gms.ads.InterstitialAd).
// Written from the callers. Nothing is ever served: isLoaded() stays false and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
        // Nothing is loaded, so the listener is never told of an ad.
    }

    public void setAdListener(AdListener adListener) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}

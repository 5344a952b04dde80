// Stand-in for the Google Mobile Ads event listener (com.google.android.gms.ads.AdListener).
// Written from the callers, which override onAdClosed only.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}

// Stand-in for the Google Mobile Ads start-up callback
// (com.google.android.gms.ads.initialization.OnInitializationCompleteListener). Written from the callers.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus status);
}

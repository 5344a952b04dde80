// Stand-in for the Google Mobile Ads start-up status
// (com.google.android.gms.ads.initialization.InitializationStatus). The callers read nothing from it.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}

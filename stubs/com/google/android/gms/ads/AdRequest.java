// Stand-in for the Google Mobile Ads request (com.google.android.gms.ads.AdRequest and its Builder).
// Written from the callers. Nothing is ever requested, so the test device ids are not kept.
package com.google.android.gms.ads;

public class AdRequest {

    AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

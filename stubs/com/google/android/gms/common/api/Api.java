// Stand-in for a Google Play services API token (com.google.android.gms.common.api.Api), the type of
// LocationServices.API that callers hand to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {

    public Api() {
    }
}

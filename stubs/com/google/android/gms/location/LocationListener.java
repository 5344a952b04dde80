// Stand-in for Google Play services' fused location callback
// (com.google.android.gms.location.LocationListener). Written from the callers.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}

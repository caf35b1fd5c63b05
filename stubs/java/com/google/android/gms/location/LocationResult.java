// Stand-in for Play services' com.google.android.gms.location.LocationResult.
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {
    /**
     * Holds one fix; the real result holds a list.
     */
    private final Location mLocation;

    LocationResult(Location location) {
        mLocation = location;
    }

    public Location getLastLocation() {
        return mLocation;
    }
}

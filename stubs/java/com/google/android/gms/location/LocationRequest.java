// Stand-in for Play services' com.google.android.gms.location.LocationRequest.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval = 3600000;
    int mPriority;
    int mNumUpdates = Integer.MAX_VALUE;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /** The platform LocationManager used here has no separate fastest rate. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        mNumUpdates = numUpdates;
        return this;
    }
}

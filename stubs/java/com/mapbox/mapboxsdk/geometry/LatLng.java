// Stand-in for the Mapbox Maps SDK 6.x com.mapbox.mapboxsdk.geometry.LatLng.
package com.mapbox.mapboxsdk.geometry;

public class LatLng {
    private final double mLatitude;
    private final double mLongitude;

    /**
     * Unlike Mapbox, latitude beyond ±90 never throws.
     */
    public LatLng(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}

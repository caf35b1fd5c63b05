// Stand-in for the Mapbox Maps SDK 6.x com.mapbox.mapboxsdk.annotations.Marker.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {
    private LatLng mPosition;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    /**
     * Only stores the new position. A real Mapbox marker also updates itself on the map it belongs
     * to.
     */
    public void setPosition(LatLng position) {
        mPosition = position;
    }
}

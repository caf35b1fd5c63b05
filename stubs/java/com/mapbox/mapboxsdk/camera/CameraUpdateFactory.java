// Stand-in for the Mapbox Maps SDK 6.x com.mapbox.mapboxsdk.camera.CameraUpdateFactory.
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}

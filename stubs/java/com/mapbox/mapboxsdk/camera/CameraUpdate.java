// Stand-in for the Mapbox Maps SDK 6.x com.mapbox.mapboxsdk.camera.CameraUpdate.
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdate {
    private final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }

    public CameraPosition getCameraPosition() {
        return mPosition;
    }
}

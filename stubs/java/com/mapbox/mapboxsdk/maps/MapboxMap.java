// Stand-in for the Mapbox Maps SDK 6.x com.mapbox.mapboxsdk.maps.MapboxMap: draws nothing; keeps the style,
// camera and markers, and hands long presses on the map view to the long-click listeners.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {
    private final List<OnMapLongClickListener> mLongClickListeners = new ArrayList<OnMapLongClickListener>();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final LocationComponent mLocationComponent = new LocationComponent();
    private String mStyleUrl = "mapbox://styles/mapbox/streets-v10";
    private CameraPosition mCamera = new CameraPosition.Builder().build();

    MapboxMap() {
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mLongClickListeners.add(listener);
    }

    public String getStyleUrl() {
        return mStyleUrl;
    }

    public void setStyle(String styleUrl) {
        mStyleUrl = styleUrl;
    }

    public LocationComponent getLocationComponent() {
        return mLocationComponent;
    }

    public void clear() {
        mMarkers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /** Moves the camera at once. */
    public void animateCamera(CameraUpdate update, int durationMs) {
        mCamera = update.getCameraPosition();
    }

    /** A long press at (x, y) on a width x height view, unprojected with Web Mercator and 512 px tiles. */
    void onLongClick(float x, float y, int width, int height, float density) {
        double world = 512 * density * Math.pow(2, mCamera.zoom);
        double sin = Math.sin(Math.toRadians(mCamera.target.getLatitude()));
        double px = (mCamera.target.getLongitude() + 180) / 360 * world + x - width / 2.0;
        double py = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world + y - height / 2.0;
        LatLng point = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world)))),
                px / world * 360 - 180);
        for (OnMapLongClickListener listener : new ArrayList<OnMapLongClickListener>(mLongClickListeners)) {
            listener.onMapLongClick(point);
        }
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }
}

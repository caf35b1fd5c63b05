// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap: draws nothing; keeps the markers, map type
// and camera, and calls the camera-change and marker-click listeners as the real map does.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnCameraChangeListener mCameraChangeListener;
    private OnMarkerClickListener mMarkerClickListener;

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void clear() {
        mMarkers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(mMarkers, options);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** Moves the camera at once; the change listener hears of it after this call returns. */
    public void animateCamera(CameraUpdate update) {
        mCamera = update.mPosition;
        notifyCameraChange();
    }

    /** The map reports its camera once the listener is set, as the real map does when it is shown. */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
        notifyCameraChange();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    private void notifyCameraChange() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCameraChangeListener != null) {
                    mCameraChangeListener.onCameraChange(mCamera);
                }
            }
        });
    }

    /**
     * A tap at (x, y) on a width x height map view (Web Mercator, 256 px tiles scaled by density) clicks the
     * topmost marker drawn within 24 dp of it.
     */
    boolean onTap(float x, float y, int width, int height, float density) {
        double world = 256 * density * Math.pow(2, mCamera.zoom);
        double[] centre = project(mCamera.target, world);
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            double[] p = project(marker.getPosition(), world);
            double dx = p[0] - centre[0] + width / 2.0 - x;
            double dy = p[1] - centre[1] + height / 2.0 - y;
            if (Math.hypot(dx, dy) <= 24 * density) {
                return mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
            }
        }
        return false;
    }

    private static double[] project(LatLng latLng, double world) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        return new double[] {(latLng.longitude + 180) / 360 * world,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world};
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}

// Stand-in for the Mapbox Maps SDK 6.x com.mapbox.mapboxsdk.maps.MapView: a plain view in place of map tiles;
// a long press on it reaches the map's long-click listeners.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final MapboxMap mMap = new MapboxMap();
    private boolean mDestroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLongClickable(true);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /** The callback gets the map on the main thread, after this call returns, unless the view is destroyed first. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    callback.onMapReady(mMap);
                }
            }
        });
    }

    @Override
    public boolean performLongClick(float x, float y) {
        mMap.onLongClick(x, y, getWidth(), getHeight(), getResources().getDisplayMetrics().density);
        return true;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        mDestroyed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}

// Stand-in for Play services' com.google.android.gms.location.FusedLocationProviderClient: hands on to
// the platform android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<LocationCallback, LocationListener>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of the enabled providers, or null. */
    public Task<Location> getLastLocation() {
        Location best = null;
        for (String provider : mLocationManager.getProviders(true)) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        // The task is already complete when returned; the real client's task completes later.
        return Tasks.forResult(best);
    }

    /** Fixes are handed to callbacks as they arrive, so there is nothing batched to flush. */
    public Task<Void> flushLocations() {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
            Looper looper) {
        removeLocationUpdates(callback);
        final int numUpdates = request.mNumUpdates;
        LocationListener listener = new LocationListener() {
            private int mCount;

            @Override
            public void onLocationChanged(Location location) {
                if (++mCount >= numUpdates && mListeners.get(callback) == this) {
                    removeLocationUpdates(callback);
                }
                callback.onLocationResult(new LocationResult(location));
            }
        };
        // Only one platform provider is used, GPS for high accuracy and network for any other
        // priority, with no distance filter; the real client fuses its sources itself.
        String provider = request.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        mListeners.put(callback, listener);
        mLocationManager.requestLocationUpdates(provider, request.mInterval, 0f, listener, looper);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}

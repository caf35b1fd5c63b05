/*
 * Wraps the fused location provider in a process-wide singleton that fetches a fix once or
 * continuously, hands each fix to one registered listener, and copies it into the formula engine's
 * iformbuilder.location JavaScript object. getInstance builds the helper and resets that object.
 * locate starts requests through a lazily created callback, and stopUpdatingLocation ends
 * continuous ones. getLocation returns the cached fix while asking the provider for a fresher one.
 * The provider client is static, while _location is written by the provider callbacks and read by
 * getLocation.
 */
package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.interfaces.LocationChangedListener;

import java.util.Locale;

public class LocationHelper {

    private String TAG = LocationHelper.class.getSimpleName();
    private static LocationHelper _instance;
    private LocationRequest mLocationRequest;

    /**
     * Static, yet reassigned by every constructor call, so the newest instance's client is the one
     * all code uses.
     */
    private static FusedLocationProviderClient sFusedLocationProviderClient;

    private LocationCallback mLocationCallback;
    private LocationChangedListener mListener;
    private LocationChangedListener mPendingListener;

    private Location _location;
    private boolean _updating = false;

    private ZCFormula zcFormula;

    public LocationHelper() {
        zcFormula = ZCFormula.getInstance();
        sFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(
                EMApplication.getInstance().getApplicationContext());
    }

    public synchronized static LocationHelper getInstance() {
        // A missing client also forces a new instance, which recreates the client in the
        // constructor.
        if (_instance == null || sFusedLocationProviderClient == null) {
            _instance = new LocationHelper();
            try {
                // Resets the JavaScript object so the property assignments made in the location
                // callback have a target; a failure here is ignored.
                ZCFormula.getInstance().eval("iformbuilder.location = new Object();");
            } catch (ZCFormulaException e) {
                //Ignore
            }
        }
        return _instance;
    }

    public void setLocationChangeListener(final LocationChangedListener listener) {

        // The listener only becomes active once the flush finishes, so locations flushed out of
        // the provider's batch are not sent to it.
        mPendingListener = listener;
        sFusedLocationProviderClient.flushLocations().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // If set or remove was called again before this flush finished, mPendingListener
                // no longer matches and this stale listener is dropped.
                if (mPendingListener == listener) {
                    mListener = listener;
                }
            }
        });
    }

    public void removeLocationChangeListener() {
        // Clearing the pending listener too stops a flush that is still running from installing it
        // afterwards.
        mPendingListener = null;
        mListener = null;
    }

    private LocationCallback createLocationCallback() {
        return new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if(locationResult != null) {
                    _location = locationResult.getLastLocation();
                    if (mListener != null) {
                        mListener.onLocationChange(_location);
                    }

                    try {
                        String js = "";
                        // Locale.US keeps a decimal point in the numbers, because a comma would
                        // break the JavaScript. String values are escaped because they sit inside
                        // double quotes.
                        js += String.format(Locale.US, "iformbuilder.location.string = \"%s\"; ", Util.escapeForJavascript(Util.getLocationString(_location)));
                        js += String.format(Locale.US, "iformbuilder.location.speed = %f; ", _location.getSpeed());
                        js += String.format(Locale.US, "iformbuilder.location.latitude = %f; ", _location.getLatitude());
                        js += String.format(Locale.US, "iformbuilder.location.longitude = %f; ", _location.getLongitude());
                        js += String.format(Locale.US, "iformbuilder.location.altitude = %f; ", _location.getAltitude());
                        js += String.format(Locale.US, "iformbuilder.location.accuracy = %f; ", _location.getAccuracy());
                        // horizontalAccuracy repeats getAccuracy, and verticalAccuracy is always
                        // written as 0.
                        js += String.format(Locale.US, "iformbuilder.location.horizontalAccuracy = %f; ", _location.getAccuracy());
                        js += String.format(Locale.US, "iformbuilder.location.verticalAccuracy = %f; ", 0d);
                        js += String.format(Locale.US, "iformbuilder.location.time = \"%s\"; ", Util.escapeForJavascript(Util.formatLocationTime(_location)));

                        // All assignments run in one eval, after the listener has already been
                        // notified, so a script error is only logged.
                        zcFormula.eval(js);
                    } catch (ZCFormulaException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        };
    }

    public LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest();

        // Asks for a fix about every 1000 ms but accepts them as often as every 500 ms.
        request.setInterval(1000);
        request.setFastestInterval(500);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return request;
    }

    public Location getLocation() {
        try {
            sFusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        _location = location;
                    }
                }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    _location = null;
                    Log.e(TAG, e.getMessage());
                }
            });
        }
        catch (SecurityException e) {
            Log.e(TAG, e.getMessage());
        }

        // The task above completes later, so this returns whatever fix an earlier callback cached,
        // which is null before any has arrived; this call only refreshes the cache for the next
        // one.
        return _location;
    }

    public void stopUpdatingLocation() {
        if(_updating) {
            // Flushing first lets batched fixes reach the callback before it is unregistered.
            sFusedLocationProviderClient.flushLocations();
            sFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            _updating = false;
        }
    }

    public void locate(boolean update) {

        // Stays false for a one-shot request, so stopUpdatingLocation skips it; setNumUpdates(1)
        // ends that request after one fix.
        _updating = update;

        // The single callback instance is reused so that removeLocationUpdates targets the object
        // actually registered.
        if(this.mLocationCallback == null)
            mLocationCallback = this.createLocationCallback();

        mLocationRequest = createLocationRequest();
        if(!update)
            mLocationRequest.setNumUpdates(1);

        try {
            // A null Looper makes the provider deliver callbacks on the calling thread's Looper.
            sFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        }
        catch (SecurityException e) {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Check if Device Locations have been enabled
     * @param context A context in which to run.
     * @return Returns true if location are enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        if (context == null)
            return false;

        // From KitKat on, location counts as enabled unless LOCATION_MODE is off, and a missing
        // setting counts as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = android.provider.Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
        else {
            // On older versions, location counts as enabled if the allowed-providers list is
            // non-empty, and a null list counts as empty.
            String locationProviders = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }
}

// Stand-in for the Mapbox Maps SDK 6.x com.mapbox.mapboxsdk.location.LocationComponent: keeps whether the
// device location is shown; nothing is drawn.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponent {
    private boolean mActivated;
    private boolean mEnabled;

    public void activateLocationComponent(Context context) {
        mActivated = true;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        mEnabled = mActivated && enabled;
    }
}

/*
 * Single-method callback that receives each Android Location passed to it.
 */
package com.dalledor.apps.iform.core.interfaces;

import android.location.Location;

public interface LocationChangedListener {

    void onLocationChange(Location location);
}

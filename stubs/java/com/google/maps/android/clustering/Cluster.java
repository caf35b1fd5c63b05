// Stand-in for android-maps-utils' com.google.maps.android.clustering.Cluster: items grouped at one position.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A concrete class here; in the library Cluster is an interface.
 */
public class Cluster<T extends ClusterItem> {
    private final List<T> mItems = new ArrayList<T>();

    void add(T item) {
        mItems.add(item);
    }

    /** The mean position of the items. */
    public LatLng getPosition() {
        double lat = 0;
        double lng = 0;
        for (T item : mItems) {
            lat += item.getPosition().latitude;
            lng += item.getPosition().longitude;
        }
        return new LatLng(lat / mItems.size(), lng / mItems.size());
    }

    public Collection<T> getItems() {
        return mItems;
    }

    public int getSize() {
        return mItems.size();
    }
}

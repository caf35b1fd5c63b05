// Stand-in for android-maps-utils 0.4.3's com.google.maps.android.clustering.ClusterManager: groups items that
// fall in the same 100 dp grid cell at the camera's zoom, re-clusters when the zoom changes, and routes marker
// clicks to the cluster and item listeners.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener {
    private final List<T> mItems = new ArrayList<T>();
    private DefaultClusterRenderer<T> mRenderer;
    private OnClusterClickListener<T> mClusterClickListener;
    private OnClusterItemClickListener<T> mClusterItemClickListener;
    private float mZoom = -1;

    /**
     * Both arguments are ignored and no renderer is built, unlike the real manager's default one,
     * so nothing is drawn until setRenderer.
     */
    public ClusterManager(Context context, GoogleMap map) {
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mClusterItemClickListener = listener;
    }

    public void addItem(T item) {
        mItems.add(item);
    }

    public void clearItems() {
        mItems.clear();
    }

    /** Groups the items for the last known zoom and hands the groups to the renderer. */
    public void cluster() {
        // Groups on the calling thread, where the real manager uses a background task; until the
        // first camera report sets mZoom it does nothing.
        if (mRenderer == null || mZoom < 0) {
            return;
        }
        double cell = 360 * 100 / (256 * Math.pow(2, mZoom));
        Map<String, Cluster<T>> cells = new LinkedHashMap<String, Cluster<T>>();
        for (T item : mItems) {
            String key = Math.floor(item.getPosition().longitude / cell) + "/"
                    + Math.floor(item.getPosition().latitude / cell);
            Cluster<T> cluster = cells.get(key);
            if (cluster == null) {
                cluster = new Cluster<T>();
                cells.put(key, cluster);
            }
            cluster.add(item);
        }
        mRenderer.onClustersChanged(cells.values());
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        if (position.zoom != mZoom) {
            mZoom = position.zoom;
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (mRenderer == null) {
            return false;
        }
        Cluster<T> cluster = mRenderer.getCluster(marker);
        if (cluster != null) {
            return mClusterClickListener != null && mClusterClickListener.onClusterClick(cluster);
        }
        T item = mRenderer.getClusterItem(marker);
        return item != null && mClusterItemClickListener != null && mClusterItemClickListener.onClusterItemClick(item);
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }
}

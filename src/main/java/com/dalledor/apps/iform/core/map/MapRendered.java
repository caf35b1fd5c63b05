/*
 * Marker renderer for the Maps clustering library. DefaultClusterRenderer still draws clusters and
 * builds each item's marker options. Any single item that is a ZCMapMarker then gets its icon from
 * that marker's drawable resource id.
 */
package com.dalledor.apps.iform.core.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Cluster renderer that draws each record marker with the icon of its upload status.
 */
public class MapRendered<T extends ClusterItem> extends DefaultClusterRenderer<T> {

	public MapRendered(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
		super(context, map, clusterManager);
	}

	@Override
	protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
		// The base setup runs first, so the icon set below overrides whatever icon it chose.
		super.onBeforeClusterItemRendered(item, markerOptions);
		if (item instanceof ZCMapMarker) {
			markerOptions.icon(BitmapDescriptorFactory.fromResource(((ZCMapMarker) item).getResourceId()));
		}
	}
}

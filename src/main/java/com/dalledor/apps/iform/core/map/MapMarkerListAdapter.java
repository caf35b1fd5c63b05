/*
 * Supplies the records behind one map marker or a marker cluster to the PagesListAdapter base,
 * which is built with a PagesController for the given page id. The records sit in a fixed array,
 * and position 0 is an extra slot without a record, so each record's position is its array index
 * plus one.
 */
package com.dalledor.apps.iform.core.map;

import android.content.Context;

import com.google.maps.android.clustering.Cluster;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.widget.PagesController;
import com.dalledor.apps.iform.core.widget.PagesListAdapter;

public class MapMarkerListAdapter extends PagesListAdapter {

    ZCDataRecord[] records = null;

    public MapMarkerListAdapter(Context context, long pageId, ZCMapMarker marker) {
        super(context, new PagesController(pageId, 0, 0, null, false));

        this.records = new ZCDataRecord[1];
        this.records[0] = marker.getZCDataRecord();
    }

    public MapMarkerListAdapter(Context context, long pageId, Cluster<ZCMapMarker> markerCluster) {
        super(context, new PagesController(pageId, 0, 0, null, false));

        // The array is sized from the cluster size and filled in the cluster's iteration order.
        this.records = new ZCDataRecord[markerCluster.getSize()];
        int i = 0;

        for (ZCMapMarker marker : markerCluster.getItems()) {
            this.records[i++] = marker.getZCDataRecord();
        }

    }

    @Override
    public int getCount() {
        // The count is one more than the number of records because of the slot at position 0; for
        // example, 3 records give a count of 4.
        return this.records.length + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : this.records[position - 1];
    }

    @Override
    public long getItemId(int position) {
        return position == 0 ? 0 : this.records[position - 1].getPrimaryKey();
    }

    @Override
    protected ZCDataRecord getDataRecordForPosition(int position) {
        // Loads the record before handing it to the base adapter; for example, position 2 reads
        // records[1].
        ZCDataRecord record = this.records[position - 1];
        record.load();

        return record;
    }
}

/*
 * Shows the records behind one map marker or a marker cluster in a list inside a dialog without a
 * title, and reports a tapped record to an optional listener. Each constructor first runs
 * initView, which sets the content view and finds the list. It then attaches a
 * MapMarkerListAdapter and sets the record count before initRestView reads that count for the
 * title. initRestView also routes list taps to onDialogItemClick and tints the title bar, title
 * text and zoom icon with the shared company colors, printing any styling failure.
 */
package com.dalledor.apps.iform.core.map;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.maps.android.clustering.Cluster;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.util.OnDebouncedItemClickListener;

public class MapMarkerDialog extends Dialog {

    /**
     * The count is static, so it is shared by all instances and holds the value set by the most
     * recently built dialog; initRestView reads it right after each constructor sets it.
     */
    private static int recordNumber;
    private ListView listView = null;
    private Context context;
    private MapMarkerListAdapter mapMarkerListAdapter = null;

    public MapMarkerDialog(Context context, long pageId, Cluster<ZCMapMarker> markerCluster) {
        super(context);
        this.context = context;

        this.initView();

        this.mapMarkerListAdapter = new MapMarkerListAdapter(context, pageId, markerCluster);
        this.listView.setAdapter(this.mapMarkerListAdapter);
        recordNumber = markerCluster.getSize();

        this.initRestView();
    }

    public MapMarkerDialog(Context context, long pageId, ZCMapMarker marker) {
        super(context);
        this.context = context;

        this.initView();

        this.mapMarkerListAdapter = new MapMarkerListAdapter(context, pageId, marker);
        this.listView.setAdapter(this.mapMarkerListAdapter);
        recordNumber = 1;

        this.initRestView();
    }

    private void initView() {
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCanceledOnTouchOutside(true);

        this.setContentView(R.layout.map_callout);
        this.listView = (ListView) this.findViewById(R.id.map_callout_list);
    }

    private void initRestView() {
        TextView title = (TextView) this.findViewById(R.id.map_callout_title);
        // For example, a cluster of 3 gives "Found 3 records" and a single marker gives "Found 1
        // record".
        title.setText(String.format("Found %d record%s", MapMarkerDialog.recordNumber, MapMarkerDialog.recordNumber > 1 ? "s" : ""));

        ImageView zoom = (ImageView) this.findViewById(R.id.map_callout_zoom_button);
        zoom.setClickable(true);
        zoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Taps arrive through onDebouncedItemClick of OnDebouncedItemClickListener, which passes
        // on the list position.
        this.listView.setOnItemClickListener(new OnDebouncedItemClickListener() {
            @Override
            public void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id) {
                MapMarkerDialog.this.onDialogItemClick(position);
            }
        });

        try {
            this.findViewById(R.id.titlebar).setBackgroundColor(ZCCompanyInfo.getSharedCompanyInfo().getBaseColorInt());

            int color = ZCCompanyInfo.getSharedCompanyInfo().getTopTextColorInt();
            title.setTextColor(color);

            Drawable drawableSearch = this.context.getResources().getDrawable(R.drawable.action_bar_search);

            if (drawableSearch != null) {
                // mutate gives this dialog its own drawable state, so the color filter does not
                // tint other uses of the same resource.
                drawableSearch = drawableSearch.mutate();
                drawableSearch.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                zoom.setImageDrawable(drawableSearch);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static interface OnDialogDataRecordClickListener {
        void onDialogDataRecordClick(MapMarkerDialog dialog, long pageId, long recordId, boolean isDraft);
    }

    private OnDialogDataRecordClickListener mListener = null;

    public void setOnDialogDataRecordClickListener(OnDialogDataRecordClickListener listener) {
        this.mListener = listener;
    }

    private void onDialogItemClick(int position) {
        // Adapter positions are shifted by one: position 0 holds no record, and each later
        // position maps to a record.
        ZCDataRecord record = (ZCDataRecord) this.mapMarkerListAdapter.getItem(position);

        if (this.mListener != null) {
            // The record is loaded before its page id, primary key and draft flag are read, and
            // nothing is loaded when no listener is set.
            record.load();
            this.mListener.onDialogDataRecordClick(this, record.getPageId(), record.getPrimaryKey(), record.isDraft());
        }
    }
}

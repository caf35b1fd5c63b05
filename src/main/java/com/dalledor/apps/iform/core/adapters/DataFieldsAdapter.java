/*
 * Fills one row of the records table with one horizontal cell per form element. With no record, as
 * in the header row, each cell shows the element's label. With a record, each cell shows that
 * record's field for the element's primary key, formatted by the element's display rules. Every
 * cell's width is an equal share of the screen width less 62dp. A tap or long tap on any cell
 * reports the record and its outer row position to the listener.
 */
package com.dalledor.apps.iform.core.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.interfaces.PagesListClickListener;

import java.util.List;

public class DataFieldsAdapter extends RecyclerView.Adapter<DataFieldsAdapter.DataFieldViewHolder> {

    private int mWidth;
    private List<ZCElement> mElements;
    private ZCDataRecord mDataRecord;
    /**
     * This is the outer row position this adapter fills, and it is passed back with click
     * callbacks.
     */
    private int mRecordAdapterPosition;
    private PagesListClickListener mClickListener;

    /**
     * Scales by densityDpi over the 160 dpi baseline. For example, 62dp at 320 dpi gives 124 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public DataFieldsAdapter(ZCDataRecord zcDataRecord, List<ZCElement> zcElements, PagesListClickListener listener, int adapterPosition, int screenWidth) {
        mElements = zcElements;
        // The record is loaded once here, before any bind reads its fields.
        if (zcDataRecord != null)
            zcDataRecord.load();
        mDataRecord = zcDataRecord;
        mRecordAdapterPosition = adapterPosition;
        mClickListener = listener;
        mWidth = screenWidth;
    }

    @Override
    public DataFieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.list_item_data_field, parent, false);

        // With a 1080 px screen at 480 dpi, padding is 186 px, leaving 894 px. Three elements then
        // get 298 px each, using integer division.
        int padding = Math.round(convertDpToPixel(62,parent.getContext()));
        int width  = mWidth - padding;

        // Set the width of the item display
        view.getLayoutParams().width = (width / mElements.size());
        return new DataFieldViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DataFieldViewHolder holder, int position) {
        if (mDataRecord == null) {
            ZCElement element = mElements.get(position);
            holder.dataField.setText(element.getLabel());
        } else {
            int pos = position % mElements.size();
            ZCElement element = mElements.get(pos);
            holder.bindData(element, mDataRecord, mClickListener);
        }
    }


    @Override
    public int getItemCount() {
        return mElements.size();
    }

    class DataFieldViewHolder extends RecyclerView.ViewHolder {

        View view;
        TextView dataField;

        public DataFieldViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            dataField = (TextView) view.findViewById(R.id.tv_data_field);
        }

        public void bindData(final ZCElement element, final ZCDataRecord record,
                             final PagesListClickListener listener) {
            boolean hidePassword = element.shouldHideTyping();
            // If the record has no field for this element, the text is cleared so this recycled
            // holder shows nothing.
            ZCDataField zfield = mDataRecord.getDataField(element.getPrimaryKey());
            if(zfield != null) {
                // The field is loaded before its value is read.
                zfield.load();
                String displayValue = element.getDisplayData(zfield.getValue(), hidePassword, element.getDynamicAttributesMap());
                dataField.setText(displayValue);
            } else {
                dataField.setText("");
            }

            // The listeners are set again on every bind, so a recycled cell reports this adapter's
            // record and row position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRecordClicked(record,mRecordAdapterPosition);
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    listener.onRecordLongClicked(record,mRecordAdapterPosition);
                    return true;
                }
            });


        }
    }
}

/*
 * Shows records as a vertical list whose row 0 is a header. mData[0] is the element list, and
 * every later entry is a ZCDataRecord. Each row gets a fresh DataFieldsAdapter on a non-scrolling
 * horizontal layout manager. The header gets a null record, so its cells show labels. Record rows
 * get a status icon and a checkbox whose state lives in a map keyed by position. Checking the
 * header checks every row.
 */
package com.dalledor.apps.iform.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.NoScrollHorizontalLayoutManager;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.interfaces.PagesListClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PagesRecyclerAdapter extends RecyclerView.Adapter<PagesRecyclerAdapter.PagesViewHolder> {

    private int mScreenWidth;
    /**
     * Index 0 holds the List<ZCElement> of columns, and indexes from 1 onward hold ZCDataRecord
     * objects.
     */
    private List<Object> mData;

    /**
     * This is true only while onBindViewHolder sets a checkbox, so that the listener ignores that
     * programmatic change.
     */
    private boolean mIsBinding;
    /**
     * Maps each checked position to its record. Checking the header stores it as a placeholder
     * ZCDataRecord(-1L).
     */
    private Map<Integer, ZCDataRecord> mCheckedPositions = new HashMap<>();
    private PagesListClickListener mClickListener;

    public PagesRecyclerAdapter(List<Object> data, PagesListClickListener listener, int screenWidth){
        mData = data;
        mClickListener = listener;
        mScreenWidth = screenWidth;
    }

    public void setData(List<Object> data) {
        mData = data;
        // The stored positions belong to the old list, so they are dropped.
        mCheckedPositions.clear();
        notifyDataSetChanged();
    }

    @Override
    public PagesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.list_item_record, parent, false);

        PagesViewHolder pagesViewHolder = new PagesViewHolder(view);
        // The divider is added once per holder rather than per bind, so dividers do not stack up
        // on recycled rows.
        pagesViewHolder.dataFields.addItemDecoration(new DividerItemDecoration(parent.getContext(),
                DividerItemDecoration.HORIZONTAL));
        return pagesViewHolder;
    }

    @Override
    public void onBindViewHolder(PagesViewHolder holder, int position) {
        ZCDataRecord record = null;
        List<ZCElement> elemList = (List<ZCElement>) mData.get(0);
        if (position == 0) {
            // Hide recordStatus in the header
            holder.recordStatus.setVisibility(View.INVISIBLE);
        }
        else {
            record = (ZCDataRecord) mData.get(position);
            record.load();
            // Show recordStatus for actual record rows
            holder.recordStatus.setVisibility(View.VISIBLE);
            // Set picture based on record upload status
            switch (record.getUploadStatus()) {
                case 100:
                    // Completed Upload
                    holder.recordStatus.setImageDrawable(ResourcesCompat.getDrawable(
                            holder.recordStatus.getResources(),R.drawable.record_done, null));
                    break;
                case 200:
                    // Partial Upload
                    holder.recordStatus.setImageDrawable(ResourcesCompat.getDrawable(
                            holder.recordStatus.getResources(),R.drawable.record_partial, null));
                    break;
                default:
                    // Default to Waiting Upload
                    holder.recordStatus.setImageDrawable(ResourcesCompat.getDrawable(
                            holder.recordStatus.getResources(),R.drawable.record_wait, null));
                    break;
            }
            // If this is a Draft record, show the Draft icon instead
            if (record.isDraft()) {
                holder.recordStatus.setImageDrawable(ResourcesCompat.getDrawable(
                        holder.recordStatus.getResources(),R.drawable.record_draft, null));
            }
            // If this is a Downloaded record, show the Downloaded icon instead
            if (record.isDownloadedFromServer()) {
                holder.recordStatus.setImageDrawable(ResourcesCompat.getDrawable(
                        holder.recordStatus.getResources(),R.drawable.record_download, null));
            }
        }

        RecyclerView dataFieldRecyclerView = holder.dataFields;
        // setChecked fires the listener, and the flag keeps that call from writing to
        // mCheckedPositions.
        mIsBinding = true;
        boolean isChecked = mCheckedPositions.containsKey(position);
        holder.checkBox.setChecked(isChecked);
        mIsBinding = false;

        // A new layout manager and inner adapter are built on every bind. The header passes a null
        // record, and the row position is passed for click reporting.
        NoScrollHorizontalLayoutManager noScrollHorizontalLayoutManager = new NoScrollHorizontalLayoutManager(
                dataFieldRecyclerView.getContext());
        DataFieldsAdapter dataFieldsAdapter = new DataFieldsAdapter(record,elemList,mClickListener,position,mScreenWidth);

        dataFieldRecyclerView.setLayoutManager(noScrollHorizontalLayoutManager);
        dataFieldRecyclerView.setAdapter(dataFieldsAdapter);
    }

    @Override
    public int getItemCount() {
        if (mData == null)
            return 0;
        else
            return mData.size();
    }

    /**
     * The list follows HashMap iteration order, not row order, and includes the header placeholder
     * when it is checked.
     */
    public List<ZCDataRecord> getCheckedDataRecords() {
        return new ArrayList<ZCDataRecord>(mCheckedPositions.values());
    }

    public ZCDataRecord getDataRecordAtPosition(int position) {
        ZCDataRecord dataRecord = null;
        // Position 0 is the header and negative positions are not valid, so both return null.
        if (position > 0)
            dataRecord = (ZCDataRecord) mData.get(position);
        return dataRecord;
    }

    // Inner Class ViewHolder
    class PagesViewHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;
        ImageView recordStatus;
        RecyclerView dataFields;

        public PagesViewHolder(View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.cb_record_item);
            recordStatus = itemView.findViewById(R.id.record_list_item_record_status);
            dataFields = itemView.findViewById(R.id.rv_data_fields);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (!mIsBinding) {
                        if (isChecked) {
                            // Checking the header stores every position, with the placeholder for
                            // row 0, and redraws each row. The rebinds then show all boxes checked
                            // under mIsBinding.
                            if (getAdapterPosition() == 0) {
                                for (int i = 0; i < getItemCount(); i++) {
                                    if (i == 0) {
                                        mCheckedPositions.put(i, new ZCDataRecord(-1L));
                                    }
                                    else
                                        mCheckedPositions.put(i, (ZCDataRecord) mData.get(i));
                                    notifyItemChanged(i);
                                }
                            } else {
                                // Checking one record row leaves the header entry unchanged.
                                mCheckedPositions.put(getAdapterPosition(), (ZCDataRecord) mData.get(getAdapterPosition()));
                            }
                        } else {
                            // Unchecking the header clears every position and redraws all rows.
                            // Unchecking a record row removes only that row, and the header entry
                            // stays.
                            if (getAdapterPosition() == 0) {
                                for (int i = 0; i < getItemCount(); i++) {
                                    mCheckedPositions.remove(i);
                                    notifyItemChanged(i);
                                }
                            }
                            mCheckedPositions.remove(getAdapterPosition());
                        }
                    }
                }
            });
        }
    }
}

/*
 * Shows a scrolling list of S3 file paths, with each row displaying only the last path segment,
 * and passes the full path of a tapped row back to the hosting context. The context must implement
 * S3FileClickHandler, because the constructor casts it to that type. setData replaces the whole
 * list and redraws it. Text color comes from the shared company info, and text size comes from the
 * "labelFontSize" preference, which is read on every bind.
 */
package com.dalledor.apps.iform.core.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.interfaces.S3FileClickHandler;

import java.util.ArrayList;

/**
 * Adapter for the viewing a list of S3 transfers
 */

public class S3DownloadListAdapter extends RecyclerView.Adapter<S3DownloadListAdapter.S3ItemViewHolder>{

    private S3FileClickHandler mHandler;
    //a list of filepaths from S3 to display
    private ArrayList<String> mTransferRecordList;
    private Context mContext;
    private ZCCompanyInfo mCompanyInfo;

    public S3DownloadListAdapter(Context context){
        // The cast throws ClassCastException if the context does not implement the handler.
        mHandler = (S3FileClickHandler) context;
        mContext = context;
        mCompanyInfo = ZCCompanyInfo.getSharedCompanyInfo();
    }

    public void setData(ArrayList<String> list){
        // The list is held by reference, so later edits to it appear only after another setData or
        // notify call.
        mTransferRecordList = list;
        notifyDataSetChanged();
    }

    @Override
    public S3ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_s3_download, parent, false);
        return new S3ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(S3ItemViewHolder holder, int position) {
        //get the file name from the file path
        String[] components = mTransferRecordList.get(position).split("/");
        // For example, "forms/site/report.pdf" gives "report.pdf", and a path with no "/" is shown
        // whole.
        String fileName = components[components.length-1];
        holder.fileName.setText(fileName);

        holder.fileName.setTextColor(mCompanyInfo.getTextColorInt());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The size is stored as a string, so a value that is not numeric makes Float.valueOf
        // throw; the default "16" gives 16sp.
        String fontSize = preferences.getString("labelFontSize", "16");
        float size = Float.valueOf(fontSize);
        holder.fileName.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public int getItemCount() {
        // Before setData is called, the list is null and no rows are shown.
        if(mTransferRecordList != null){
            return mTransferRecordList.size();
        }
        return 0;
    }

    public class S3ItemViewHolder extends RecyclerView.ViewHolder{

        TextView fileName;

        public S3ItemViewHolder(View itemView) {
            super(itemView);
            fileName = (TextView) itemView.findViewById(R.id.s3_item);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.onFileClicked(mTransferRecordList.get(getAdapterPosition()));
                }
            });
        }
    }
}

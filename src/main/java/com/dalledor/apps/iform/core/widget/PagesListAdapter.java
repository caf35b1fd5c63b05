/*
 * Presents a PagesController as a table in a ListView. Row 0 is a header holding the display
 * element labels, and each later row shows one record's values for those elements along with a
 * status icon. Adapter position p maps to controller position p-1 throughout. Each row view is
 * built once with one TextView per display label and thin separator views between them, then
 * cached in a ViewHolder tag for reuse. The column count is fixed when a row is inflated, so the
 * display element list must keep its length while views are recycled.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;

public class PagesListAdapter extends BaseAdapter implements PagesController.DataChangedListener
{
    public PagesListAdapter(Context context, PagesController controller)
    {
        mController = controller;
        mController.setOnDataChangedListener(this);
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    /**
     * Holds the views of one row. textViewList and separatorViewList have one slot per column, and
     * separator slot 0 stays null because nothing comes before the first column.
     */
    protected static class ViewHolder
    {
        public FrameLayout layoutBackground;
        public LinearLayout layoutContainer;
        public TextView[] textViewList;
        public ImageView recordStatusImageView;
        public View[] separatorViewList;
    }

    @Override
    public int getCount()
    {
        /**
         * plus 1 to include the header
         */
        return mController.getCount()+1;
    }

    @Override
    public Object getItem(int position)
    {
        // Position 0 is the header and has no record; every other position shifts down by one into
        // the controller.
        return position == 0 ? null : mController.getItem(position-1);
    }

    @Override
    public long getItemId(int position)
    {
        // The header reports id 0.
        return position == 0 ? 0 : mController.getItemId(position-1);
    }

    @Override
    public int getViewTypeCount()
    {
        // Header rows (type 0) and record rows (type 1) are reported as separate types, so a
        // recycled header view is only given back for the header position.
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        return position == 0 ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // The header row cannot be clicked or selected.
        return position == 0 ? false : true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Columns are built only when no view is being recycled; a reused view already has its
        // columns.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_pages, null);

            /**
             * we need to synthesis a custom view with ability to add views dynamically
             */
            ViewHolder holder = new ViewHolder();
            holder.textViewList = new TextView[mController.getDisplayElementLabelList().length];
            holder.separatorViewList = new View[mController.getDisplayElementLabelList().length];
            holder.layoutBackground = (FrameLayout)convertView.findViewById(R.id.record_list_item_layout_background);
            holder.layoutContainer = (LinearLayout)convertView.findViewById(R.id.record_list_item_layout_base);
            holder.recordStatusImageView = (ImageView)convertView.findViewById(R.id.record_list_item_record_status);

            /**
             * precreate all of the params
             */
            LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams((int)mContext.getResources().getDimension(R.dimen.record_list_separator_width), LinearLayout.LayoutParams.MATCH_PARENT, 0);
            int separatorColor = mContext.getResources().getColor(R.color.record_list_separator);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            int margin = (int) mContext.getResources().getDimension(R.dimen.magic_spacing);
            layoutParams.setMargins(margin, margin, margin, margin);

            for (int i = 0; i < holder.textViewList.length; i++)
            {
                // Separators go only between columns, so n columns get n-1 separators.
                if (i > 0)
                {
                    View separator = new View(mContext);
                    separator.setLayoutParams(separatorLayoutParams);
                    separator.setBackgroundColor(separatorColor);

                    holder.layoutContainer.addView(separator);
                    holder.separatorViewList[i] = separator;
                }


                TextView text = new TextView(mContext);
                text.setMaxLines(1);
                text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                text.setLayoutParams(layoutParams);
                holder.layoutContainer.addView(text);
                holder.textViewList[i] = text;
            }

            convertView.setTag(holder);
        }

        // Bind the data efficiently with the holder.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        if (position == 0)
        {
            // Header background. Record rows set their own background below, so a view never keeps
            // the wrong color.
            holder.layoutBackground.setBackgroundColor(mContext.getResources().getColor(R.color.record_list_header_background));
        }

        /**
         * this is the list header
         */
        if (position == 0)
        {
            String[] strings = mController.getDisplayElementLabelList();

            for (int i = 0; i < strings.length; i++)
            {
                holder.textViewList[i].setText(strings[i]);
            }
        }
        else
        {
            ZCDataRecord record =  getDataRecordForPosition(position);

            // Rows alternate shading: even positions use record_list_background and odd ones use
            // record_list_background_2, so the first record, at position 1, gets the second color.
            if (position % 2 == 0) {
                holder.layoutBackground.setBackgroundColor(mContext.getResources().getColor(R.color.record_list_background));
            } else {
                holder.layoutBackground.setBackgroundColor(mContext.getResources().getColor(R.color.record_list_background_2));
            }

            ZCElement[] elements = mController.getDisplayElementList();
            for (int i = 0; i < elements.length; i++)
            {
                // Each cell looks up the stored field for this record and element, and shows an
                // empty string when there is none. The value goes through getDisplayData with the
                // element's hide-typing flag, so hidden values are shown obscured.
                ZCDataField field = ZCDataField.getDataFieldForRecord(record.getPrimaryKey(), elements[i].getPrimaryKey());
                String data = "";
                if (field != null)
                {
                    field.load();

                    boolean shouldObscureValue = elements[i].shouldHideTyping();
                    data = elements[i].getDisplayData(field.getValue(), shouldObscureValue, elements[i].getDynamicAttributesMap());
                }
                holder.textViewList[i].setText(data);
            }

            // Status 100 shows the done icon, 200 shows partial, and any other value shows wait.
            // Draft then replaces that icon, and downloaded-from-server replaces both, because
            // each later call sets a new drawable.
            int status = record.getUploadStatus();
            switch (status) {
                case 100:
                    holder.recordStatusImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.record_done));
                    break;

                case 200:
                    holder.recordStatusImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.record_partial));
                    break;

                default:
                    holder.recordStatusImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.record_wait));
                    break;
            }
            if (record.isDraft())
                holder.recordStatusImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.record_draft));

            if (record.isDownloadedFromServer())
                holder.recordStatusImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.record_download));
        }

        return convertView;
    }

    /**
     * Casts getItem, so position p yields controller record p-1, already loaded; it must not be
     * called with the header position, whose item is null.
     */
    protected ZCDataRecord getDataRecordForPosition(int position)
    {
        return (ZCDataRecord)getItem(position);
    }

    private Context mContext;
    private final PagesController mController;
    private LayoutInflater mInflater;
}

/*
 * Lets the user reorder a list of location priorities by dragging, choose whether only the top
 * priority is used, and pass the result to an optional listener. The constructor binds the list to
 * a RearrangeableListView, registers the dialog as its rearrange listener, and shows one checkable
 * option taken from the list's first-priority-only flag. Each accepted rearrange moves the item
 * within the adapter. Confirming copies the adapter order and the checkbox state into a new
 * LocationPriorityList. The title bar and tick button take the shared company colors, and any
 * failure there leaves the default look.
 */
package com.dalledor.apps.iform.core.map;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.util.RearrangeableListView;
import com.dalledor.apps.iform.core.util.ZLog;

public class MapPriorityDialog extends Dialog implements RearrangeableListView.RearrangeListener {

    private ListView mCheckbox = null;
    private RearrangeableListView mListView = null;
    private ArrayAdapter<ZCMapController.LocationPriority> mAdapter = null;

    public MapPriorityDialog(Context context, ZCMapController.LocationPriorityList priorityList) {
        super(context);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCanceledOnTouchOutside(true);

        this.setContentView(R.layout.map_favor);
        this.mListView = (RearrangeableListView) this.findViewById(R.id.map_favor_list);
        // The adapter works directly on the given list, so drag reordering also changes
        // priorityList; confirming still builds a fresh list.
        this.mAdapter = new ArrayAdapter<ZCMapController.LocationPriority>(context, android.R.layout.simple_list_item_1, priorityList);
        this.mListView.setAdapter(this.mAdapter);
        this.mListView.setRearrangeEnabled(true);
        this.mListView.setRearrangeListener(this);

        this.mCheckbox = (ListView) this.findViewById(R.id.map_favor_checkbox);
        // A one-row multiple-choice list serves as a single checkbox, and its row 0 is the
        // top-only option.
        this.mCheckbox.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, new String[]{context.getResources().getString(R.string.map_favor_top_only)}));

        if (priorityList.isFirstPriorityOnly()) {
            this.mCheckbox.setItemChecked(0, true);
        }

        ImageView tickButton = (ImageView) this.findViewById(R.id.map_dialog_confirm_button);
        tickButton.setClickable(true);
        tickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapPriorityDialog.this.onConfirmPriorityClick(view);
            }
        });

        try {
            this.findViewById(R.id.titlebar).setBackgroundColor(ZCCompanyInfo.getSharedCompanyInfo().getBaseColorInt());

            int color = ZCCompanyInfo.getSharedCompanyInfo().getTopTextColorInt();
            TextView title = (TextView) this.findViewById(R.id.map_favor_title);
            title.setTextColor(color);

            // mutate keeps the tint from affecting other users of the tick drawable.
            Drawable drawableCheck = context.getResources().getDrawable(R.drawable.action_bar_tick).mutate();
            drawableCheck.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            tickButton.setImageDrawable(drawableCheck);
        }
        catch (Exception e) {

        }
    }


    @Override
    public void onGrab(int position) {
        ZLog.d("priorityDialog", "Item: " + position + " grabbed");
    }

    @Override
    public boolean onRearrangeRequested(int fromPosition, int toPosition) {
        // Only target indexes inside the list are accepted, and returning false rejects the move.
        // For example, with items A, B, C, moving 0 to 2 removes A and inserts it at index 2,
        // which gives B, C, A.
        if (toPosition >= 0 && toPosition < this.mAdapter.getCount()) {
            ZLog.d("priorityDialog", "From index: " + fromPosition + " to index: " + toPosition);
            ZCMapController.LocationPriority tmp = this.mAdapter.getItem(fromPosition);
            this.mAdapter.remove(tmp);
            this.mAdapter.insert(tmp, toPosition);
            this.mAdapter.notifyDataSetChanged();

            return true;
        }

        return false;
    }

    @Override
    public void onDrop() {
        ZLog.d("priorityDialog", "Item dropped");
    }

    public static interface OnConfirmPriorityClickListener {
        void onConfirmPriorityClick(MapPriorityDialog dialog, ZCMapController.LocationPriorityList priorityList);
    }

    private OnConfirmPriorityClickListener mListener = null;

    public void setOnConfirmPriorityClickListener(OnConfirmPriorityClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Does nothing when no listener is set. Otherwise the row order at confirm time becomes the
     * priority order, first row first.
     */
    public void onConfirmPriorityClick(View view) {
        if (this.mListener != null) {
            int count = this.mAdapter.getCount();
            ZCMapController.LocationPriorityList list = new ZCMapController.LocationPriorityList();

            for (int i = 0; i < count; i++) {
                list.add(this.mAdapter.getItem(i));
            }

            // The sparse array returns false for a row that is unchecked or was never touched, so
            // the flag is true only when row 0 is checked.
            list.setFirstPriorityOnly(this.mCheckbox.getCheckedItemPositions().get(0) ? true : false);

            this.mListener.onConfirmPriorityClick(this, list);
        }
    }
}

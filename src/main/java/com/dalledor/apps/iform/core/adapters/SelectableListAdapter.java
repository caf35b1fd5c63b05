package com.dalledor.apps.iform.core.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCOptionListItem;
import com.dalledor.apps.iform.core.data.ZCUser;
import com.dalledor.apps.iform.core.interfaces.SelectedItemsListener;
import com.dalledor.apps.iform.core.util.Util;

import java.util.ArrayList;

/**
 * Adapter for all single-select and multi-select lists
 */

public class SelectableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    //can hold ZCOptionListItems, ZCUsers or Strings
    private ArrayList<Object> mDataList;
    /**
     * Unfiltered snapshot taken at construction. filter() rebuilds mDataList from it, and
     * mDataList is the caller's own list, cleared and refilled in place.
     */
    private ArrayList<Object> mDataListCopy;
    private boolean mIsMultiselect;
    //the initial set of selected items to init the state of the multiselect list
    private ArrayList<String> mInitialSelectionList;
    private Context mContext;

    /**
     * In the picklist, keys are the row position at the time of selection. In the multiselect
     * list, keys are sequence numbers from getLargestKey()+1. The listener receives this live
     * array, not a copy.
     */
    private SparseArray mSelectionList;
    private SelectedItemsListener mListener;

    public SelectableListAdapter(Context context, ArrayList<Object> list, String listStyle){
        mContext = context;
        // The context must implement SelectedItemsListener, or this cast throws.
        mListener = (SelectedItemsListener) context;
        mDataList = list; //set of data displayed
        mDataListCopy = new ArrayList<>(mDataList);

        // Only the exact string "multiselect" turns on checkboxes. Every other style is a
        // single-choice picklist.
        switch(listStyle) {
            case "multiselect":
                mIsMultiselect = true;
                break;
            default: //normal picklist
                mIsMultiselect = false;
                break;
        }
        //init the sparse array
        mSelectionList = new SparseArray();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder = null;

        switch(viewType){
            case 2: //multiselect
                View viewMultiselect = inflater.inflate(R.layout.list_item_selectable_multiselect, parent,
                        false);
                viewHolder = new MultiselectViewHolder(viewMultiselect);
                break;
            default: //picklist
                View viewPickList = inflater.inflate(R.layout.list_item_selectable_list_picklist, parent,
                        false);
                viewHolder = new PickListViewHolder(viewPickList);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type is the same for every row, 2 for multiselect and 1 for picklist.
        if(getItemViewType(position) == 2) {
            MultiselectViewHolder mholder = (MultiselectViewHolder) holder;

            //get the item in question
            ZCOptionListItem optionListItem = (ZCOptionListItem) mDataList.get(position);
            // Saved choices were selected in setInitialSelectionList.
            boolean selected = optionListItem.getSelected();

            mholder.label.setText(optionListItem.getLabel());

            byte[] iconBlob = optionListItem.getIconBlob();
            if(iconBlob != null){
                mholder.icon.setVisibility(View.VISIBLE);
                BitmapDrawable icon = Util.createDrawableFromBytes(mContext, iconBlob, "multiselect");
                mholder.icon.setImageDrawable(icon);
            }else{
                mholder.icon.setVisibility(View.INVISIBLE);
            }
            //the item is selected if it is in the selectionList
            mholder.checkBox.setChecked(selected);

        }else {//all other list styles (ie picklist)
            PickListViewHolder mholder = (PickListViewHolder) holder;
            //figure out what object this is
            if (mDataList.get(position) instanceof ZCOptionListItem) {
                ZCOptionListItem optionListItem = (ZCOptionListItem) mDataList.get(position);
                String keyValue = optionListItem.getKeyValue();
                //if the item is already selected, add it to the selected list
                if(mInitialSelectionList.contains(keyValue)){
                    optionListItem.setSelected(true);
                    mSelectionList.put(position, optionListItem);
                    mInitialSelectionList.remove(keyValue);
                }
                //now get selected, which should be true if it was just added
                boolean selected = optionListItem.getSelected();
                mholder.label.setText(optionListItem.getLabel());
                byte[] iconBlob = optionListItem.getIconBlob();
                if(iconBlob != null) {
                    BitmapDrawable icon = Util.createDrawableFromBytes(mContext, iconBlob, "picklist");
                    mholder.icon.setVisibility(View.VISIBLE);
                    mholder.icon.setImageDrawable(icon);
                }else{
                    mholder.icon.setVisibility(View.INVISIBLE);
                }
                //the item is selected if it is in the selectionList
                mholder.radioButton.setChecked(selected);




            } else if(mDataList.get(position) instanceof ZCUser) {
                ZCUser user = (ZCUser)mDataList.get(position);
                String keyValue = String.valueOf(user.getPrimaryKey());
                //if the item is already selected, add it to the selected list
                if(mInitialSelectionList.contains(keyValue)){
                    user.setSelected(true);
                    mSelectionList.put(position, user);
                    mInitialSelectionList.remove(keyValue);
                }
                //now get selected, which should be true if it was just added
                boolean selected = user.getSelected();
                mholder.label.setText(user.getUserName());
                mholder.icon.setVisibility(View.INVISIBLE);
                //the item is selected if it is in the selectionList
                mholder.radioButton.setChecked(selected);
            } else if(mDataList.get(position) instanceof String){
                String formName = (String)mDataList.get(position);
                //if the item is already selected, add it to the selected list
                if(mInitialSelectionList.contains(formName)){
                    mSelectionList.put(position, formName);
                    mInitialSelectionList.remove(formName);
                }
                //now get selected, which should be true if it was just added
                String form = (String)firstSelection();
                if(form != null && form.equals(formName)){
                    mholder.radioButton.setChecked(true);
                }else{
                    mholder.radioButton.setChecked(false);
                }

                // String rows remove the icon space entirely. Option and user rows keep it with
                // INVISIBLE so their labels stay aligned.
                mholder.icon.setVisibility(View.GONE);
                mholder.label.setText((String) mDataList.get(position));
            }

        }
    }

    @Override
    public int getItemCount() {
        if(mDataList != null) {
            return mDataList.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if(mIsMultiselect){
            return 2;
        }
        return 1; //picklist
    }

    public class PickListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageView icon;
        TextView label;
        RadioButton radioButton;

        public PickListViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_picklist_icon);
            label = (TextView) itemView.findViewById(R.id.tv_picklist_label);
            radioButton = (RadioButton) itemView.findViewById(R.id.rb_picklist);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A click replaces any preselection that has not been bound yet.
            mInitialSelectionList.clear();
            if(mDataList.get(getAdapterPosition()) instanceof ZCOptionListItem) {
                //this option was clicked
                ZCOptionListItem optionClicked = (ZCOptionListItem) mDataList.get(getAdapterPosition());
                //get the option was was previously selected
                ZCOptionListItem optionSelected = (ZCOptionListItem) firstSelection();
                //if the option clicked is not equal to what was previously selected, then deselect
                //the previously selected value
                if (!(optionSelected == null || optionClicked.equals(optionSelected))) {
                    optionSelected.setSelected(false);
                    notifyRowChanged(optionSelected);
                } else { //nothing selected yet, or the same option clicked again
                    mSelectionList.clear();
                }
                //check to see what this is now
                boolean clickedIsSelected = optionClicked.getSelected();
                //if this is true, the clicked item gets deselected
                if (clickedIsSelected) {
                    optionClicked.setSelected(false);
                    radioButton.setChecked(false);
                } else { //we want to set this to checked
                    mSelectionList.clear();
                    optionClicked.setSelected(true);
                    radioButton.setChecked(true);
                    // Stored under its current position.
                    mSelectionList.put(getAdapterPosition(), mDataList.get(getAdapterPosition()));
                }
            }else if(mDataList.get(getAdapterPosition()) instanceof ZCUser){
                ZCUser userClicked = (ZCUser)mDataList.get(getAdapterPosition());
                ZCUser userSelected = (ZCUser)firstSelection();
                if(!(userSelected == null || userClicked.equals(userSelected))) {
                    userSelected.setSelected(false);
                    notifyRowChanged(userSelected);
                }else{ //this means that either nothing is selected, or they are equal
                    mSelectionList.clear();
                }

                boolean clickedIsSelected = userClicked.getSelected();
                if(clickedIsSelected) {
                    userClicked.setSelected(false);
                    radioButton.setChecked(false);
                }else{ //we want this item to be selected
                    mSelectionList.clear();
                    userClicked.setSelected(true);
                    radioButton.setChecked(true);
                    mSelectionList.put(getAdapterPosition(), mDataList.get(getAdapterPosition()));
                }
            }else if(mDataList.get(getAdapterPosition()) instanceof String){
                String form = (String)mDataList.get(getAdapterPosition());
                //get the option was was previously selected
                String optionSelected = (String)firstSelection();
                //if null...
                if(optionSelected == null){
                    // Checked state for strings is read from mSelectionList during bind. These
                    // branches change the map, then rebind the old and new rows instead of setting
                    // the radio button directly.
                    mSelectionList.put(getAdapterPosition(), form);
                    notifyItemChanged(getAdapterPosition());
                }else if(form.equals(optionSelected)){ //clicking on the same
                    mSelectionList.clear();
                    notifyItemChanged(getAdapterPosition());
                }else{
                    mSelectionList.clear();
                    notifyRowChanged(optionSelected);
                    mSelectionList.put(getAdapterPosition(), form);
                    notifyItemChanged(getAdapterPosition());
                }
            }
            // Called after every click, including ones that leave the selection empty.
            mListener.itemsSelected(mSelectionList);
        }
    }

    /**
     * Case-insensitive substring match on the label, the user name or the string itself. Empty
     * text restores the full list. Keys in mSelectionList are not remapped to the new positions.
     */
    public void filter(String text){
        mDataList.clear();

        if(text.isEmpty()){
            mDataList.addAll(mDataListCopy);
        }else{
            text = text.toLowerCase();
            for(Object obj : mDataListCopy){
                if(obj instanceof ZCOptionListItem){
                    ZCOptionListItem item = (ZCOptionListItem)obj;
                    if(item.getLabel().toLowerCase().contains(text)){
                        mDataList.add(obj);
                    }
                }else if(obj instanceof ZCUser){
                    String userName = ((ZCUser) obj).getUserName().toLowerCase();
                    if(userName.contains(text)){
                        mDataList.add(obj);
                    }
                }else if(obj instanceof String){
                    String form = ((String) obj).toLowerCase();
                    if(form.contains(text)){
                        mDataList.add(obj);
                    }
                }
            }
        }

        notifyDataSetChanged();

    }


    public class MultiselectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView label;
        CheckBox checkBox;

        public MultiselectViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_multiselect_icon);
            label = (TextView) itemView.findViewById(R.id.tv_multiselect_label);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_multiselect);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            //get item clicked
            ZCOptionListItem optionClicked = (ZCOptionListItem) mDataList.get(getAdapterPosition());
            // Drops any stored entry equal to the clicked item and redraws the row numbered by
            // that entry's key.
            for(int i = 0; i < mSelectionList.size(); i++){
                int key = mSelectionList.keyAt(i);
                //if one of the values equals the ZCOptionListItem
                if(optionClicked.equals((ZCOptionListItem)mSelectionList.valueAt(i))) {
                    //remove this from the selectionList and refresh the entry it was stored under
                    mSelectionList.remove(key);
                    notifyItemChanged(key);
                }
            }

            //what is the current value of the clicked item?
            boolean isSelected = optionClicked.getSelected();
            if(isSelected) {//this is now deselected, deselect it
                optionClicked.setSelected(false);
                checkBox.setChecked(false);
            }
            else {//the list item is new and not selected
                optionClicked.setSelected(true);
                checkBox.setChecked(true);
                // Appends after the highest key so keys follow click order. With keys {0, 3} the
                // new key is 4, and with an empty map it is 0.
                mSelectionList.put(getLargestKey()+1, optionClicked);
            }

            mListener.itemsSelected(mSelectionList);

        }

    }

    /** Redraws the row that now shows the item; an item filtered out of the list has none. */
    private void notifyRowChanged(Object item) {
        int position = mDataList.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /** The single-select entry, or null when nothing is selected (valueAt(0) throws on an empty array). */
    private Object firstSelection() {
        return mSelectionList.size() > 0 ? mSelectionList.valueAt(0) : null;
    }

    private int getLargestKey(){
        // Starting at -1 makes the first appended key 0.
        int largest = -1;
        for(int i = 0; i < mSelectionList.size(); i++){
            int key = mSelectionList.keyAt(i);
            if(key > largest){
                largest = key;
            }
        }
        return largest;
    }

    /**
     * Kept by reference. Keys are removed from this list as binding matches them; a multiselect
     * list matches them all here, so a row that is never shown stays selected, and its binding
     * only reads the selected flag.
     */
    public void setInitialSelectionList(ArrayList<String> list){
        mInitialSelectionList = list;
        if(mIsMultiselect){
            for(int i = 0; i < mDataList.size(); i++){
                ZCOptionListItem optionListItem = (ZCOptionListItem) mDataList.get(i);
                if(mInitialSelectionList.remove(optionListItem.getKeyValue())){
                    optionListItem.setSelected(true);
                    mSelectionList.put(i, optionListItem);
                }
            }
        }
    }
}

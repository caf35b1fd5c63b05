package com.dalledor.apps.iform.core.activities.editors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Backs a picklist. Positions refer to the filtered list, and selection is tracked by key value,
 * so it survives filtering.
 */
public class OptionListAdapter extends BaseAdapter
{
    /**
     * Internal usage
     */
    private LayoutInflater mInflater = null;
    private ArrayList<HashMap<String, Object>> mOptionList = null;
    private ArrayList<HashMap<String, Object>> mCurrentOptionList = null;
    private String mQueryString = "";
    private boolean mIsSingleSelect = false;
    
    /**
     * Key values compared with equals(). Duplicates are not filtered, and remove drops one
     * occurrence, so each key should be added only once.
     */
    private ArrayList<Object> mSelectedKeyValue = null;
    
    public OptionListAdapter(Context context, ArrayList<HashMap<String, Object>> optionList)
    {
    	// Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context);
        
        if (optionList == null)
        {
        	optionList = new ArrayList<HashMap<String,Object>>();
        }
        
        // Keep the full option list and a filtered working copy of it
        mOptionList = optionList;
        mCurrentOptionList = new ArrayList<HashMap<String,Object>>(mOptionList);
        
        // Create selected key(value) set
        mSelectedKeyValue = new ArrayList<Object>();
    }

    /**
     * Returns the number of items in the Adapter
     */
	public int getCount()
	{
		return mCurrentOptionList.size();
	}

	/**
     * Returns the option at that position of the filtered list
     */
	public Object getItem(int position)
	{
		return mCurrentOptionList.get(position);
	}

	public long getItemId(int position)
	{
		// Ids are filtered positions, so they change when the query changes.
		return position;
	}

	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent)
	{
        OptionListViewHolder holder;

        if (convertView == null)
        {
            // Creates a ViewHolder and store references to the children views
        	convertView = mInflater.inflate(R.layout.list_item_editor_picklist_option, null);

            holder = new OptionListViewHolder();
            holder.mIcon= (ImageView) convertView.findViewById(R.id.picklist_option_icon_image_view);
            holder.mLabel = (TextView) convertView.findViewById(R.id.picklist_option_icon_label_view);
            holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.picklist_option_icon_check_box);
            holder.mRadioButton = (RadioButton) convertView.findViewById(R.id.picklist_option_icon_radio_button);
            // Checkbox or radio visibility is fixed only when a row is first inflated.
            // setIsSingleSelect must be called before rows are created, or recycled rows keep the
            // old style.
            if (mIsSingleSelect) {
                holder.mCheckBox.setVisibility(View.GONE);
                holder.mRadioButton.setVisibility(View.VISIBLE);
            } else {
                holder.mCheckBox.setVisibility(View.VISIBLE);
                holder.mRadioButton.setVisibility(View.GONE);
            }
            convertView.setTag(holder);
        }
        else 
        {
            holder = (OptionListViewHolder) convertView.getTag();
        }

        HashMap<String, Object> optionHashMap = mCurrentOptionList.get(position);
        
        // Display
        String label = (String)optionHashMap.get("label");
        holder.mLabel.setText(label);
        
        // Handle check box status
        Object keyValue = optionHashMap.get("key_value");
        holder.mCheckBox.setChecked(mSelectedKeyValue.contains(keyValue));
        holder.mRadioButton.setChecked(mSelectedKeyValue.contains(keyValue));
        
		return convertView;
	}

	/**
	 * Query Filters
	 */
	public void setQueryString(String query)
	{
		if(query == null)
		{
			query = "";
		}
		// Matching is a case-insensitive substring test on the label, and a null query counts as
		// empty. Every option needs a non-null label.
		query = query.toLowerCase();
		
		if(mQueryString.equals(query) == true)
		{
			// An unchanged query keeps the current list. Callers must still call
			// notifyDataSetChanged after a real change.
			return;
		}
		
		mQueryString = query;

		if(mQueryString.isEmpty())
		{
			mCurrentOptionList = new ArrayList<HashMap<String,Object>>(mOptionList);

			return;
		}
		
		mCurrentOptionList = new ArrayList<HashMap<String,Object>>();
		int optionListSize = mOptionList.size();
		for(int i = 0; i < optionListSize; i++)
		{
			HashMap<String, Object> optionHashMap = mOptionList.get(i);
			String label = (String)optionHashMap.get("label");
			if(label.toLowerCase().contains(mQueryString))
			{
				mCurrentOptionList.add(optionHashMap);
			}
		}
	}
	
	/**
	 * Support for Radio Boxes, by default, it is multiselect over checkboxes
	 * @param singleSelect
	 */
	public void setIsSingleSelect(boolean singleSelect)
	{
		mIsSingleSelect = singleSelect;
	}

	/**
	 * Clears all selected key values
	 */
    public void resetSelectedKeyValue()
    {
    	mSelectedKeyValue.clear();
    }
    
    public void addSelectedKeyValue(Object keyValue)
    {
    	// In single-select mode at most one key is kept, and the newest one wins.
    	if(mIsSingleSelect && mSelectedKeyValue.size() >= 1)
    	{
    		// Evict previous stored value
    		mSelectedKeyValue.clear();
    	}
    	
    	mSelectedKeyValue.add(keyValue);
    }
    
    public void removeSelectedKeyValue(Object keyValue)
    {
    	mSelectedKeyValue.remove(keyValue);
    }
    
    
    /**
     * ViewHolder labelView to speed up layout when cell labels are recycled.
     */
    protected static class OptionListViewHolder
    {
        public ImageView mIcon;
        public TextView mLabel;
        public CheckBox mCheckBox;
        public RadioButton mRadioButton;
    }
}

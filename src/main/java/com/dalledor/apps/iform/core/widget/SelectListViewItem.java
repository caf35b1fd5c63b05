/*
 * Shows an element's option list as a row of toggle buttons that act like a radio group, and saves
 * the key value of the chosen option. The buttons are children already present in the option_list
 * layout. Up to 15 options are bound, each button's id is set to its option index, and the
 * remaining children are hidden. Checking one button unchecks the others, and pressing the option
 * that is already selected saves null instead.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCOptionList;

public class SelectListViewItem
	extends ZCInlineEditListViewItem
	implements CompoundButton.OnCheckedChangeListener
{
	/* Public Constructors */
	public SelectListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/* Overridden Methods */
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        _radioGroup = (LinearLayout) findViewById(R.id.option_list);
    }
	@Override
	public void setElementAndDataObject(ZCElement a_element, Object a_dataObject)
	{
		super.setElementAndDataObject(a_element, a_dataObject);
        // A cached option list is invalidated and then loaded; if there is none, a new one is
        // created, loaded and cached on the element.
        ZCOptionList optionList = mElement.getOptionList();
        if (null == optionList) {
        	optionList = new ZCOptionList(mElement.getOptionListId());
        	optionList.load();
        	mElement.setOptionList(optionList);
        } else {
        	optionList.invalidate();
        	optionList.load();
        }

        // Stored data that is not a String means no option starts checked.
        String selectedObject = (a_dataObject instanceof String) ? (String) a_dataObject : null;
    	
        // Set the labels and values.
        int pos = 0, 
            len = 15; //Limit the size of the list to 15 options
        Integer[] sortOrder = optionList.getSortOrderArray();
        String[] labels = optionList.getLabelArray();
        String[] values = optionList.getKeyValueArray();
        if (sortOrder.length < len) {
        	len = sortOrder.length;
        }
        if (labels.length < len) {
        	len = labels.length;
        }
        if (values.length < len) {
        	len = values.length;
        }
        
        //Set the labels/values for the current list
        for (pos = 0; pos < len; pos++) {
    		// The layout must already contain at least len ToggleButton children; child pos is
    		// reused here rather than created.
    		ToggleButton toggleButton = (ToggleButton)_radioGroup.getChildAt(pos);
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					1.0f);
    		toggleButton.setTextColor(Color.rgb(0, 0, 0));
    		toggleButton.setTextSize(14);
    		toggleButton.setLayoutParams(params);
    		toggleButton.setText(labels[pos]);
    		toggleButton.setTextOn(labels[pos]);
    		toggleButton.setTextOff(labels[pos]);
    		// The id is the option index, which onCheckedChanged uses to look up the key value.
    		toggleButton.setId(pos);
    		// The listener is removed so setting the starting checked state does not save
    		// anything.
    		toggleButton.setOnCheckedChangeListener(null);
    		toggleButton.setChecked((values[pos].equals(selectedObject)));
    		toggleButton.setOnCheckedChangeListener(this);
    		toggleButton.setEnabled(!isReadOnly());
    		toggleButton.setVisibility(View.VISIBLE);
    		toggleButton.setAllCaps(false); //Disable all caps
        }
        
        //Hide the other toggle buttons
        for (; pos < _radioGroup.getChildCount(); pos++) {
    		((ToggleButton)_radioGroup.getChildAt(pos)).setVisibility(View.GONE);
        }
	}
	
	/* Overridden Listener Methods */
	@Override
	public void onCheckedChanged(CompoundButton a_buttonView, boolean a_isChecked)
	{
		int index = a_buttonView.getId();
		// Reads the element's option list again, so indexes match what setElementAndDataObject
		// bound from the same cached list.
		String objectToSave = mElement.getOptionList().getKeyValueArray()[index];
		
		//Turn off the other toggle buttons
		for (int i = 0; i < _radioGroup.getChildCount(); i++) {
			if (i != index) {
	    		ToggleButton toggleButton = (ToggleButton)_radioGroup.getChildAt(i);
	    		if (null != toggleButton && toggleButton.isChecked()) {
	    			toggleButton.setOnCheckedChangeListener(null);
	    			toggleButton.setChecked(false);
	    			toggleButton.setOnCheckedChangeListener(this);
	    		}
			}
		}
		
		//Check to see if toggling off
		objectToSave = ((null != mDataObject) && objectToSave.equals(mDataObject)) ? null : objectToSave;
		mDataObject = objectToSave;
		if (mController != null) {
			mController.saveObject(mDataObject, mElement.getPrimaryKey());
		}
	}

	/* Private Members */
	private LinearLayout _radioGroup;
}

/*
 * Binds an element's option list to a spinner and saves the sort order value of the chosen option
 * through the controller. The adapter holds a blank row followed by the option labels, so spinner
 * row r stands for option r-1, and onItemSelected undoes the same offset. The selection listener
 * is removed while the adapter and the starting row are set, then attached again.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCOptionList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A spinner whose first row is blank. A stored number selects the row of the option with that sort order value, and choosing a row saves
 * that option's sort order value.
 */
public class PickerListViewItem
	extends ZCListViewItem
	implements AdapterView.OnItemSelectedListener
{
	/* Public Constructors */
	public PickerListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	/* Overridden Methods */
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        _picklist = (Spinner)findViewById(R.id.element_picklist);
    }
	@Override
	public void setElementAndDataObject(ZCElement a_element, Object a_dataObject)
	{
		super.setElementAndDataObject(a_element, a_dataObject);
	
		//Lazy load the option list
        _optionList = mElement.getOptionList();
        if (null == _optionList) {
        	_optionList = new ZCOptionList(mElement.getOptionListId());
        	_optionList.load();
        	mElement.setOptionList(_optionList);
        } else {
        	_optionList.load();
        }
        
        //Set the labels and values
        String[] labels = _optionList.getLabelArray();
        List<String> labelList = new ArrayList<String>(labels.length+1);
        labelList.add("");
        for (int i = 0; i < labels.length; i++) {
			labelList.add(labels[i]);
		}

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        		getContext(), 
        		android.R.layout.simple_spinner_item,
        		labelList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        _picklist.setOnItemSelectedListener(null);
        _picklist.setAdapter(adapter);
        _picklist.setEnabled(!isReadOnly());
        if (a_dataObject instanceof Number) {
        	// The Number is boxed back to an Integer, so indexOf compares it with the sort order
        	// values by equality. For example, with sort orders {10, 20, 30} and stored value 20,
        	// row is 1 and the spinner selects row 2 because of the blank first row. A value not
        	// in the list leaves the selection unchanged.
        	int row = Arrays.asList(_optionList.getSortOrderArray()).indexOf(((Number)a_dataObject).intValue());
        	if (row >= 0) {
        		_picklist.setSelection(row+1);
        	}
        }
        
        _picklist.setOnItemSelectedListener(this);
        
      
	}
	@Override
	public void onItemSelected(AdapterView<?> a_adapter, View a_view, int a_pos, long a_id)
	{
		// Row 0, the blank row, saves null; row r saves the sort order of option r-1.
		Integer sortValue = (a_pos>0) ? _optionList.getSortOrderArray()[a_pos-1] : null;
		
		mController.saveObject(sortValue, mElement.getPrimaryKey());
	}
	@Override
	public void onNothingSelected(AdapterView<?> a_adapter)
	{
		// Having no selection clears the stored value.
		mController.saveObject(null, mElement.getPrimaryKey());
		
	}
	

	/* Private Members */
	private Spinner _picklist;
	private ZCOptionList _optionList;
}

/*
 * Lets the user pick any number of options from a searchable checkbox list and records each picked
 * option's key as a key of a HashMap data object. onLayoutInflated copies the data object and
 * builds one map per option holding label, key_value and sort_order. It then seeds the adapter
 * with the keys already present. Each row click toggles the key in both the adapter and the map,
 * which is why saveToDataObject is empty. Search text from the action bar narrows the adapter's
 * rows by label.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.core.view.MenuItemCompat;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class MultiselectEditor extends EditorBase 
	implements	android.widget.AdapterView.OnItemClickListener,
				android.widget.SearchView.OnQueryTextListener
{
	private static String TAG = "MultiselectEditor";
	/**
	 * One map per option in option-list order; the adapter keeps this list as its full, unfiltered
	 * set.
	 */
	protected ArrayList<HashMap<String, Object>> mOptionList = null;
	
	/**
	 *	Picklist Option list
	 */
	protected ListView mPicklist = null;
	protected OptionListAdapter mPicklistAdapter = null;
	
	protected SearchView mSearchView = null;

	protected int getLayoutResourceId()
	{
		return R.layout.editor_multiselect;
	}
	
	protected int getMenuResourceId()
	{
		return R.menu.activity_searchable_element_editor_action;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
        HashMap<Integer, Integer> itemResourceIdHashMap = new HashMap<Integer, Integer>();
        
        itemResourceIdHashMap.put(R.id.activity_searchable_element_editor_action_search, R.drawable.action_bar_search);

        Util.prepareActionBarMenuItems(this, menu, itemResourceIdHashMap);
	
       	MenuItem searchItem = menu.findItem(R.id.activity_searchable_element_editor_action_search);
       	
       	MenuItemCompat.OnActionExpandListener listener = new MenuItemCompat.OnActionExpandListener() { 
       			// Called when the action view is expanded
		      public boolean onMenuItemActionExpand(MenuItem item) {
		          return true;  // Return true to expand action view
		      }
		      
		      public boolean onMenuItemActionCollapse(MenuItem item) {
		    	  // mSearchView is read when the collapse happens, by which time it has been
		    	  // assigned below.
		    	  mSearchView.clearFocus();
		    	  return true;  // Return true to collapse action view
		      }
		};
		MenuItemCompat.setOnActionExpandListener(searchItem, listener);
		
		mSearchView = (SearchView) searchItem.getActionView();
		// onQueryTextSubmit clears the focus of the search view
		mSearchView.setOnQueryTextListener(this);
       	
		// Company settings supply the search view colors
		ZCCompanyInfo companyDetails = ZCCompanyInfo.getSharedCompanyInfo();
		
		// Hack: do a bit of customization of the SearchView
		int textColor = companyDetails.getTopTextColorInt();
		// All of this styling is best effort: any lookup or reflection failure is logged and the
		// menu is still shown with default styling.
		try {
			int id = getResources().getIdentifier("android:id/search_src_text", null, null);
			EditText textView = (EditText)mSearchView.findViewById(id);
			textView.setTextColor(textColor);
			
			Class<?> clazz = Class.forName("android.widget.SearchView$SearchAutoComplete");
			
			SpannableStringBuilder stopHint = new SpannableStringBuilder("   ");

            // Search icon for the search field
            Drawable searchIcon = getResources().getDrawable(R.drawable.action_bar_search).mutate();
   			searchIcon.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
           
			// Use reflection to see what the text size is and make the search icon that size
			Method textSizeMethod = clazz.getMethod("getTextSize");
			float rawTextSize = (Float)textSizeMethod.invoke(textView);
			// The icon is 1.25 times the field's text size, so 40 px text gives a 50 px square
			// icon.
			int textSize = (int)(rawTextSize * 1.25);
            searchIcon.setBounds(0, 0, textSize, textSize);

            // The image covers only the middle of the three spaces, leaving one space on each side
            // of it in the hint.
            stopHint.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            Method hintMethod =  clazz.getMethod("setHint", CharSequence.class);
            hintMethod.invoke(textView, stopHint);
            
			// Get the Search Close button
	        Field mCloseButtonField = SearchView.class.getDeclaredField("mCloseButton");
	        mCloseButtonField.setAccessible(true);
	        ImageView closeButton = (ImageView) mCloseButtonField.get(mSearchView);
	        Drawable closeIcon = getResources().getDrawable(R.drawable.action_bar_search_view_cancel).mutate();
	        closeIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			closeButton.setImageDrawable(closeIcon);
		}
		catch(Exception e)
		{
			ZLog.d(TAG, "Failed to customize search view: " + e.getMessage());
		}
		return true;
	}

	@Override
    protected void onLayoutInflated(ViewStub stub, View inflatedView) 
	{
		mPicklist = (ListView)findViewById(R.id.picklist);
		
		// Make sure data object is initialized correctly
		initializeDataObject();
		
		// Determine the option list from the metadata
		initializeOptionList();

        // Create list adapter with selected checkbox information.
        mPicklistAdapter = new OptionListAdapter(this, mOptionList);
        // Selection is cleared and then rebuilt from every key in the data object, including keys
        // that match no option.
        mPicklistAdapter.resetSelectedKeyValue();
        ArrayList<Object> selectedKeyList = getSelectedKeyValueList();
        for(Object selectedKey : selectedKeyList)
        {
        	mPicklistAdapter.addSelectedKeyValue(selectedKey);
        }
        mPicklist.setAdapter(mPicklistAdapter);

        mPicklist.setOnItemClickListener(this);
	}
	
	// Save the state back to the data object
	@Override
	protected void saveToDataObject()
	{
		// Everything is updated in onItemClick
	}

	@SuppressWarnings("unchecked")
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
        HashMap<String, Object> dataObject = (HashMap<String, Object>)_dataObject;
        // position indexes the adapter's filtered list, so getItem returns the clicked option even
        // while a search is active.
        HashMap<String, Object> optionHashMap = (HashMap<String, Object>)mPicklistAdapter.getItem(position);
        String keyValue = (String)optionHashMap.get("key_value");
		// A key's presence means selected; deselecting removes the key rather than storing false.
		if(dataObject.containsKey(keyValue))
		{
			mPicklistAdapter.removeSelectedKeyValue(keyValue);
			dataObject.remove(keyValue);
		}
		else
		{
			mPicklistAdapter.addSelectedKeyValue(keyValue);
			dataObject.put(keyValue, true);
		}

		// Refresh selected information
  		mPicklistAdapter.getView(position, view, mPicklist);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	
	protected void initializeDataObject()
	{
        // Make sure data object is hash map
        if(_dataObject != null && _dataObject instanceof HashMap<?, ?>)
        {
        	// Edits go into a copy, leaving the map that was handed in unchanged; a data object
        	// that is not a HashMap is replaced by an empty map.
        	HashMap<String, Object> hashMap = (HashMap<String, Object>)_dataObject;
        	_dataObject = new HashMap<String, Object>(hashMap);
        } 
        else
        {
        	_dataObject = new HashMap<String, Object>();
        }
	}

	protected void initializeOptionList()
	{		
        // Setup option list
        _element.initializeOptionList();
        ZCOptionList optionList = _element.getOptionList();

        mOptionList = new ArrayList<HashMap<String, Object>>();
        
        // With no option list the picklist stays empty.
        if(optionList != null)
        {
        	optionList.load();

        	String[] labelArray = optionList.getLabelArray();
        	String[] keyValueArray = optionList.getKeyValueArray();
        	Integer[] sortOrderArray = optionList.getSortOrderArray();
        	// Loops over the sort order array's length, so the label and key arrays must be at
        	// least that long. Rows keep array order, and sort_order is only stored.
        	for(int optionIndex = 0; optionIndex < sortOrderArray.length; optionIndex++)
        	{
        		String label = labelArray[optionIndex];
        		String keyValue = keyValueArray[optionIndex];
        		Integer sortOrder = sortOrderArray[optionIndex];
        	
        		HashMap<String, Object> optionHashMap = new HashMap<String, Object>();
        		optionHashMap.put("label", label);
        		optionHashMap.put("key_value", keyValue);
        		optionHashMap.put("sort_order", sortOrder);
        	
        		// Save in list
        		mOptionList.add(optionHashMap);
        	}
        }
	}
	
	/**
	 * Every key of the data object counts, whatever its value, in the map's iteration order; a
	 * non-map data object gives an empty list.
	 */
	protected ArrayList<Object> getSelectedKeyValueList()
	{
        ArrayList<Object> selectedKeyValueList = new ArrayList<Object>();
		if(_dataObject instanceof HashMap<?, ?>)
		{
	        Set<String> dataKeySet = ((HashMap<String, ?>)_dataObject).keySet();
            for(String dataKey : dataKeySet)
            {
            	selectedKeyValueList.add(dataKey);
            }
		}
		return selectedKeyValueList;
	}
	
	/************************************** 
	 * 	SearchView Query Text Listener Functions
	 *	Used to find matching objects when the search query for the view is changed
	 **************************************/
	public boolean onQueryTextChange(String newText)
	{
		// The adapter lowercases the query and keeps options whose lowercased label contains it;
		// notifying redraws the list with that subset.
		mPicklistAdapter.setQueryString(newText);
		mPicklistAdapter.notifyDataSetChanged();

        return true;
	}

	/**
	 * Returning true marks the submit as handled by this listener; clearing focus is the only
	 * action taken.
	 */
	public boolean onQueryTextSubmit(String query)
	{
		mSearchView.clearFocus();
		
        return true;
	}

}

/*
 * Turns the multiselect list into a single-choice picklist whose stored value is the selected
 * option's key string, or null when nothing is chosen.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import com.dalledor.apps.iform.core.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PicklistEditor extends MultiselectEditor
{
    private static String TAG = "PicklistEditor";

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.editor_picklist;
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated)
    {
        super.onLayoutInflated(stub, inflated);
        // The adapter is touched only after the parent's inflation step has run.
        mPicklistAdapter.setIsSingleSelect(true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View row, int position, long id)
    {
        Object oldDataObject = _dataObject;
        HashMap<String, Object> option = (HashMap<String, Object>)mPicklistAdapter.getItem(position);
        Object key = option.get("key_value");

        // Clicking the option whose key is the current value toggles it off and stores null; any
        // other key replaces the value.
        if(key.equals(oldDataObject))
        {
            mPicklistAdapter.removeSelectedKeyValue(key);
            _dataObject = null;
        }
        else
        {
            mPicklistAdapter.addSelectedKeyValue(key);
            _dataObject = key;
        }

        // Rebinding each visible row through getView with its existing child view refreshes the
        // check marks in place. Child indexes are relative to the first visible position, e.g.
        // positions 5 to 9 map to children 0 to 4.
        int firstListItemPosition = mPicklist.getFirstVisiblePosition();
        int lastListItemPosition = mPicklist.getLastVisiblePosition();

        //remove check from row view if selection changed
        for(int visiblePosition = firstListItemPosition; visiblePosition <= lastListItemPosition; visiblePosition++)
        {
            View convertView = mPicklist.getChildAt(visiblePosition - firstListItemPosition);
            mPicklistAdapter.getView(visiblePosition, convertView, mPicklist);
        }
    }

    @Override
    protected void initializeDataObject()
    {
        // Non-string values cannot be picklist keys here and are reset to null, so
        // getSelectedKeyValueList returns an empty list for them.
        if (!(_dataObject instanceof String))
            _dataObject = null;
    }

    @Override
    protected ArrayList<Object> getSelectedKeyValueList()
    {
        ArrayList<Object> ret = new ArrayList<>();
        if (_dataObject instanceof String)
            ret.add(_dataObject);

        return ret;
    }
}

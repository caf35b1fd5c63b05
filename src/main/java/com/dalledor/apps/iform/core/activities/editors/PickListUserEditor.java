/*
 * Single-select picklist whose options are users from the element's action option list, keyed by
 * each user's primary key; the stored value is that key as a Long.
 */
package com.dalledor.apps.iform.core.activities.editors;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCUser;

import java.util.ArrayList;
import java.util.HashMap;

public class PickListUserEditor extends PicklistEditor
{
    private static String TAG = "PickListUserEditor";

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.editor_picklist;
    }

    @Override
    protected void initializeOptionList()
    {
        // Loads before reading; a null user array leaves an empty option list. Each entry is a map
        // with label, key_value and sort_order, the last being the user's array position, so the
        // list keeps the loaded order.
        _element.loadActionOptionList();
        ZCUser[] listUsers = _element.getActionOptionList();

        mOptionList = new ArrayList<>();
        if(listUsers != null)
        {
            for (int c = 0; c < listUsers.length; c++)
            {
                HashMap<String, Object> optionListItem = new HashMap<>();
                optionListItem.put("label", listUsers[c].getUserName());
                optionListItem.put("key_value", listUsers[c].getPrimaryKey());
                optionListItem.put("sort_order", c);
                mOptionList.add(optionListItem);
            }
        }
    }

    @Override
    protected void initializeDataObject()
    {
        // Anything other than a Long, including a String the parent picklist would accept, is
        // discarded.
        if (!(_dataObject instanceof Long))
            _dataObject = null;
    }

    @Override
    protected ArrayList<Object> getSelectedKeyValueList()
    {
        ArrayList<Object> ret = new ArrayList<>();
        if (_dataObject instanceof Long)
            ret.add(_dataObject);

        return ret;
    }
}

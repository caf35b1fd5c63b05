/*
 * Full-screen list editor for one form element, showing option list items, users or lookup values
 * depending on the select_type extra, with a search box that filters the adapter. The element, its
 * current value and the controller that saves it come from PageEditController's editing info. The
 * current value is turned into initial selections for the adapter, and each selection callback
 * rebuilds mDataObject from the adapter's selection. Done saves through the controller. Picklist
 * and lookup picks save and close at once unless the element opts out.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity;
import com.dalledor.apps.iform.core.adapters.SelectableListAdapter;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.data.ZCOptionListItem;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.data.ZCUser;
import com.dalledor.apps.iform.core.interfaces.SelectedItemsListener;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.widget.PageEditController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SelectableListEditor extends IdleTimeoutActivity implements
        android.widget.SearchView.OnQueryTextListener,
        SelectedItemsListener
{
    private RecyclerView mRecyclerView;
    private SelectableListAdapter mAdapter;
    private ArrayList<Object> mDataList;
    private String mSelectType;
    private PageEditController mPageEditController;
    private String mElementDescription;
    private ZCElement mElement;
    private Object mDataObject;
    private boolean mDisablePickListClose = false;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_selectable_list);
        Intent i = this.getIntent();
        // Element, value and controller come from the editing info rather than the intent; only
        // description, select type and lookup names travel as intent extras.
        mElementDescription = i.getStringExtra("description");
        mSelectType = i.getStringExtra("select_type");
        PageEditController.EditingInfo info = PageEditController.getEditingInfo();
        mElement = info.element;
        // A reference id of exactly DISABLE_PICKLIST_CLOSE stops single-choice picks from saving
        // and closing at once; a null reference id keeps the default of closing on pick.
        if(mElement.getReferenceId1() != null)
            mDisablePickListClose = mElement.getReferenceId1().equals("DISABLE_PICKLIST_CLOSE");
        mDataObject = info.dataObject;
        mPageEditController = info.controller;
        mToolbar = findViewById(R.id.toolbar);
        Util.setToolBar(this, mToolbar);
        Util.prepareSupportActionBar(this, mElement.getLabel(), true);

        // Multiselect and picklist share the element's option list, which is loaded only when
        // getLoaded() is null; its items are copied into a new list for the adapter.
        if (mSelectType.equals("multiselect") || mSelectType.equals("picklist"))
        {
            mElement.initializeOptionList();
            ZCOptionList optionList = mElement.getOptionList();
            List<ZCOptionListItem> listItems;
            if(optionList.getLoaded() == null)
                optionList.load();
            listItems = optionList.getOptionListItemsArray();
            mDataList = new ArrayList<>(listItems);
        }
        else if (mSelectType.equals("assign_to"))
        {
            // assign_to lists the users from the element's action options in their loaded order.
            mDataList = new ArrayList<>();
            mElement.loadActionOptionList();
            ZCUser[] listUsers = mElement.getActionOptionList();

            Collections.addAll(mDataList, listUsers);
        }
        else if(mSelectType.equals("lookup"))
        {
            // lookup resolves the page and column names from the extras to an element id and lists
            // the stored values of that element's records.
            String lookupPageName = i.getStringExtra("tableName");
            String lookupColumnName = i.getStringExtra("columnName");
            long elementId = ZCElement.getElementIdFromElementName(lookupColumnName, ZCPage.getPageIdFromPageName(lookupPageName));
            mDataList = ZCDataField.getValuesForLookupRecords(elementId);
        }

        mAdapter = new SelectableListAdapter(this, mDataList, mSelectType);
        // Selections are applied once the adapter exists, because setCurrentSelections hands them
        // to it.
        setCurrentSelections(mDataObject, mSelectType);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        mRecyclerView = findViewById(R.id.rv_list_select);
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setAdapter(mAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                llm.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_element_editor_action_with_search, menu);
        MenuItem menuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        // The search field opens expanded but gives up focus, so it does not take input when the
        // screen opens.
        searchView.setIconified(false);
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Maps menu ids to their action bar icons for Util.prepareActionBarMenuItems.
        HashMap<Integer, Integer> iconResourceByActionId = new HashMap<>();
        iconResourceByActionId.put(R.id.activity_element_editor_action_done, R.drawable.action_bar_tick);
        iconResourceByActionId.put(R.id.search, R.drawable.action_bar_search);
        Util.prepareActionBarMenuItems(this, menu, iconResourceByActionId);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home goes back without saving; only done writes mDataObject through the controller under
        // the element's primary key.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.activity_element_editor_action_done)
        {
            mPageEditController.saveObject(mDataObject, mElement.getPrimaryKey());
            finish();
            return true;
        }

        if (item.getItemId() == R.id.search)
        {
            // Tapping search expands the view and requests focus so the user can type at once.
            SearchView searchView = (SearchView) item.getActionView();
            searchView.setIconifiedByDefault(true);

            searchView.setFocusable(true);
            searchView.setIconified(false);
            searchView.requestFocusFromTouch();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void itemsSelected(SparseArray selectedItems) {
        // Each selection event replaces mDataObject based on the adapter's current selection; only
        // picklist and lookup may save and close immediately.
        switch (mSelectType) {
            case "multiselect":
                // Multiselect stores a map from each selected key to true, e.g. keys "a" and "c"
                // become {a=true, c=true}, the shape setCurrentSelections reads back.
                HashMap<Object, Object> selectedKeys = new HashMap<>();
                for (int i = 0; i < selectedItems.size(); i++) {
                    ZCOptionListItem option = (ZCOptionListItem) selectedItems.valueAt(i);
                    selectedKeys.put(option.getKeyValue(), true);
                }
                mDataObject = selectedKeys;
                break;
            case "assign_to":
                // Only the first entry counts for single-choice types; an empty selection clears
                // the value.
                ZCUser user = (ZCUser) (selectedItems.size() > 0 ? selectedItems.valueAt(0) : null);
                if (user != null) {
                    mDataObject = user.getPrimaryKey();
                } else {
                    mDataObject = null;
                }
                break;
            case "picklist":
                ZCOptionListItem option = (ZCOptionListItem) (selectedItems.size() > 0 ? selectedItems.valueAt(0) : null);
                if (option != null) {
                    mDataObject = option.getKeyValue();
                    if (!mDisablePickListClose)
                    {
                        mPageEditController.saveObject(mDataObject, mElement.getPrimaryKey());
                        finish();
                    }
                } else {
                    mDataObject = null;
                }
                break;
            case "lookup":
                String lookupValue = (String) (selectedItems.size() > 0 ? selectedItems.valueAt(0) : null);
                if (lookupValue != null) {
                    mDataObject = lookupValue;
                    if (!mDisablePickListClose)
                    {
                        mPageEditController.saveObject(mDataObject, mElement.getPrimaryKey());
                        finish();
                    }
                } else {
                    mDataObject = null;
                    // Clearing a lookup also evaluates a formula assigning null to the element's
                    // smart table search target; a formula error is logged and otherwise ignored.
                    ZCFormula formulaInstance = ZCFormula.getInstance();
                    try {
                        formulaInstance.eval(mElement.getSmartTblSearch() + " = null");
                    } catch (ZCFormulaException e) {
                        Log.e("SelectableListEditor", e.getMessage(), e);
                    }
                }
                break;
            default:
                break;
        }
        // Any selection counts as activity and restarts the idle timeout.
        mIdleTimeoutTimer.startTimer();
    }

    /**
     * Converts the stored value into the list of keys the adapter marks as selected. A null value,
     * a value of the wrong type or an empty string gives an empty list.
     */
    private void setCurrentSelections(Object dataObject, String selectType) {
        ArrayList currentSelectionList = new ArrayList<>();
        if (dataObject != null) {
            HashMap savedSelectionHashMap;
            switch (selectType) {
                case "multiselect":
                    if (dataObject instanceof HashMap) {
                        savedSelectionHashMap = (HashMap) dataObject;
                        currentSelectionList = new ArrayList<>(savedSelectionHashMap.size());
                        currentSelectionList.addAll(savedSelectionHashMap.keySet());
                    }
                    break;
                case "picklist":
                    if (dataObject instanceof String) {
                        if (((String) dataObject).length() > 0) {
                            currentSelectionList.add(dataObject.toString());
                        }
                    }
                    break;
                case "assign_to":
                    if (dataObject instanceof Long) {
                        // User keys are stored as Long but handed to the adapter as strings, e.g.
                        // 42L becomes "42".
                        currentSelectionList.add(String.valueOf((long) dataObject));
                    }
                    break;
                case "lookup":
                    if (dataObject instanceof String) {
                        if (((String) dataObject).length() > 0) {
                            currentSelectionList.add(dataObject.toString());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        mAdapter.setInitialSelectionList(currentSelectionList);
    }

    @Override
    public boolean onQueryTextChange(String s)
    {
        // Typing and submitting both filter the list by the query.
        mAdapter.filter(s);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s)
    {
        mAdapter.filter(s);
        return true;
    }
}

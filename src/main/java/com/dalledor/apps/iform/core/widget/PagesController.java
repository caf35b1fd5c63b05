/*
 * Loads one page's definition, its data records and the elements chosen for display, and serves
 * them by position to a list adapter. The constructor and refresh both run loadData, which
 * rebuilds the page, the record array and the parallel arrays of display elements and labels.
 * Records are either the page's top-level records or the child records under one parent record and
 * element. deleteRecord and duplicateRecord work on a record by position and then reload, so
 * positions taken before those calls must not be reused afterward. When fetchData is false, no
 * records are loaded and getCount reports zero.
 */
package com.dalledor.apps.iform.core.widget;

import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.data.ZCPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class PagesController
{
    public interface DataChangedListener {
    }

    /**
     * Same as the five-argument constructor with fetchData true, so records are read as soon as
     * the controller exists.
     */
    public PagesController(long pageId, long parentRecordId, long parentElementId, String parentNamePath) {
        this(pageId, parentRecordId, parentElementId, parentNamePath, true);
    }

    public PagesController(long pageId, long parentRecordId, long parentElementId, String parentNamePath, boolean fetchData) {
        mPageId = pageId;
        mParentRecordId = parentRecordId;
        mParentElementId = parentElementId;
        // A null path leaves the field unset; when records are fetched for a top-level page,
        // loadData replaces it with the page name anyway.
        if (parentNamePath != null)
            mParentNamePath = parentNamePath;
        mShouldFetchData = fetchData;

        zcFormula = ZCFormula.getInstance();
        loadData();
    }

    public void setOnDataChangedListener(DataChangedListener listener) {
        mDataChangedListener = listener;
    }

    public void refresh()
    {
        loadData();
    }

    /**
     * position must be in 0..getCount()-1. Returns true only when the database delete succeeded
     * and the data was reloaded, and false when no records were fetched or the delete failed.
     */
    public boolean deleteRecord(int position, int offset) {
        if (mDataRecords != null) {
            // If the database delete fails, nothing is reloaded.
            if (!mDataRecords[position].deleteFromDatabase(mParentNamePath))
                return false;

            // The record's entry in a child-record list's formula array is removed by
            // deleteFromDatabase itself, with the parent's name path.
            loadData();
            return true;
        }
        return false;
    }

    /**
     * The copy is placed at the next free index, which is the current record count. For example,
     * with parent path "items" and 3 records, the formula engine first runs "if (typeof items[3]
     * == 'undefined') items[3] = new Object(); items.index = 3;" and the copy is written under
     * "items[3]". For top-level records, a fresh object named after the page is declared and the
     * copy is written under that name. On ZCFormulaException the trace is printed and nothing is
     * reloaded.
     */
    public void duplicateRecord(int position) {
        if (mDataRecords != null) {
            if (zcFormula == null)
                zcFormula = ZCFormula.getInstance();

            ZCDataRecord record = mDataRecords[position];
            try {
                if (mParentRecordId != 0) {
                    zcFormula.set(String.format(Locale.US, "if (typeof %s[%d] == 'undefined') %s[%d] = new Object(); %s.index = %d;", mParentNamePath, mDataRecords.length, mParentNamePath, mDataRecords.length, mParentNamePath, mDataRecords.length), true);
                    record.duplicateRecord(String.format(Locale.US, "%s[%d]", mParentNamePath, mDataRecords.length));
                    loadData();
                }
                else {
                    zcFormula.set(String.format(Locale.US, "var %s = new Object();", mPage.getName()), true);
                    record.duplicateRecord(String.format(Locale.US, "%s", mPage.getName()));
                    loadData();
                }

            } catch (ZCFormulaException e) {
                e.printStackTrace();
            }
        }
    }

    public int getCount() {
        return mDataRecords != null ? mDataRecords.length : 0;
    }

    public ZCDataRecord[] getItems() {
        return mDataRecords;
    }

    public final ZCPage getPage() {
        return mPage;
    }

    /**
     * Calls load() on the record each time it is requested, and returns null when no records were
     * fetched.
     */
    public ZCDataRecord getItem(int position) {
        if (mDataRecords != null)
        {
            ZCDataRecord result = mDataRecords[position];
            result.load();
            return result;
        }
        else
            return null;
    }

    /**
     * Returns -1 when no records were fetched.
     */
    public long getItemId(int position) {
        return mDataRecords != null ? mDataRecords[position].getPrimaryKey() : -1;
    }

    public void loadData() {
        // The page is loaded first because the top-level name path and the display field indexes
        // both come from it.
        mPage = new ZCPage(mPageId);
        mPage.load();

        if (mShouldFetchData) {
            if (mParentRecordId > 0) {
                mDataRecords = ZCDataRecord.getChildDataRecordsForRecord(mParentRecordId, mPageId, mParentElementId);
            } else {
                mDataRecords = ZCDataRecord.getDataRecordsForPage(mPageId);
                mParentNamePath = mPage.getName();
            }

            // An empty array replaces a null result, so getCount reports 0 and the position-based
            // methods see an empty list rather than a missing one.
            if (mDataRecords == null)
                mDataRecords = new ZCDataRecord[0];
        }

        /**
         * Retrieves all of the elements for the page, and then uses the
         * display field indexes to pick the ones to show
         */
        ZCElement[] elements = ZCElement.getElementForPageBySortOrder(mPageId);
        int[] displaySortOrder = mPage.getDisplayFieldIndex();

        ArrayList<ZCElement> list = new ArrayList<ZCElement>();
        ArrayList<String> labels = new ArrayList<String>();

        /**
         * now retrieve the list
         */
        for (int i = 0; i < displaySortOrder.length; i++)
        {
            // displaySortOrder holds indexes into the elements array, which is ordered by sort
            // order, and indexes past its end are skipped. For example, with 4 elements and
            // display indexes {0, 2, 5}, only elements 0 and 2 and their two labels are kept.
            ZCElement element = elements.length <= displaySortOrder[i] ? null :
                    elements[displaySortOrder[i]];

            if (element != null) {
                /**
                 * preload everything
                 */
                element.load();
                list.add(element);
                labels.add(element.getLabel());
            }
        }
        // The two arrays are parallel: label i belongs to element i, and the adapter relies on
        // this for its column count.
        mDisplayElementList = list.toArray(new ZCElement[list.size()]);
        mDisplayElementLabelList = labels.toArray(new String[labels.size()]);

    }

    public ZCElement[] getDisplayElementList()
    {
        return mDisplayElementList;
    }

    public String[] getDisplayElementLabelList()
    {
        return mDisplayElementLabelList;
    }

    private DataChangedListener mDataChangedListener;

    private ZCDataRecord[] mDataRecords;
    private ZCPage mPage;
    private long mParentRecordId;
    private long mParentElementId;
    private String mParentNamePath;
    private long mPageId;
    private ZCElement[] mDisplayElementList;
    private String[] mDisplayElementLabelList;
    private boolean mShouldFetchData;
    private ZCFormula zcFormula;
}

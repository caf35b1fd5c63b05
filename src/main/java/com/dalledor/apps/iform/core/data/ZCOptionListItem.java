/*
 * Holds one choice of an option list: its key, label, sort order, icon bytes and a selection flag
 * that callers can change. Two items are equal when their key values match, so collections treat
 * choices with the same key as one, whatever their label or selection.
 */
package com.dalledor.apps.iform.core.data;

public class ZCOptionListItem {
    private long mOptionListId;
    private String mKeyValue;
    private String mLabel;
    private byte[] mIconBlob;
    private int mSortOder;
    private String mConditionalValue;

    /**
     * Selection state set by callers; it plays no part in equality.
     */
    protected boolean mIsSelected;

    public ZCOptionListItem(long optionListId, String keyValue, String label, int sortOrder, String conditionValue, byte[] blob) {
        mOptionListId = optionListId;
        mKeyValue = keyValue;
        mSortOder = sortOrder;
        mIconBlob = blob;
        mLabel = label;

        mConditionalValue = conditionValue;
    }

    @Override
    public String toString() {
        return "Key Value: " + mKeyValue;
    }

    public void setSelected(boolean isSelected) {
        this.mIsSelected = isSelected;
    }

    public boolean getSelected() {
        return mIsSelected;
    }

    public String getKeyValue() {
        return mKeyValue;
    }

    public String getLabel() {
        return mLabel;
    }

    public byte[] getIconBlob() {
        return mIconBlob;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ZCOptionListItem) {
            return mKeyValue.equals(((ZCOptionListItem)obj).getKeyValue());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the key, which matches equals, and gives 0 for a null key.
        return mKeyValue == null ? 0 : mKeyValue.hashCode();
    }
}

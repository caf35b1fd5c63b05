package com.dalledor.apps.iform.core.util;

import android.view.View;
import android.widget.AdapterView;

public abstract class OnDebouncedItemClickListener implements AdapterView.OnItemClickListener {

    private final long mMinimumInterval = 750;
    private long mLastClickTimestamp = 0;

    /**
     * Receives every item click passed on by onItemClick, with the same arguments.
     */
    public abstract void onDebouncedItemClick(AdapterView<?> adapterView, View view, int i, long l);

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        onDebouncedItemClick(adapterView, view, i, l);
    }
}

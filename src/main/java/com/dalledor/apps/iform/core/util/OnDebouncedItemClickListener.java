package com.dalledor.apps.iform.core.util;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

public abstract class OnDebouncedItemClickListener implements AdapterView.OnItemClickListener {

    private final long mMinimumInterval = 750;
    // Starts one interval back, so the first click passes however soon after boot it comes.
    private long mLastClickTimestamp = -mMinimumInterval;

    /**
     * Receives a click that onItemClick passes on, at most one per interval, with the same arguments.
     */
    public abstract void onDebouncedItemClick(AdapterView<?> adapterView, View view, int i, long l);

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        long currentTimestamp = SystemClock.uptimeMillis();
        if (currentTimestamp - mLastClickTimestamp >= mMinimumInterval) {
            mLastClickTimestamp = currentTimestamp;
            onDebouncedItemClick(adapterView, view, i, l);
        }
    }
}

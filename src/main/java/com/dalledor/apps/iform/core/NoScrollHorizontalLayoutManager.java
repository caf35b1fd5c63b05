package com.dalledor.apps.iform.core;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Horizontal row layout that never scrolls; the columns are laid out side by side only.
 */
public class NoScrollHorizontalLayoutManager extends LinearLayoutManager {

    public NoScrollHorizontalLayoutManager(Context context) {
        super(context, HORIZONTAL, false);
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }
}

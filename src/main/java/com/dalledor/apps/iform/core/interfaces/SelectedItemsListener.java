/*
 * Single-method callback receiving the selected items as a raw SparseArray.
 */
package com.dalledor.apps.iform.core.interfaces;

import android.util.SparseArray;

public interface SelectedItemsListener {

    void itemsSelected(SparseArray selectedItems);
}

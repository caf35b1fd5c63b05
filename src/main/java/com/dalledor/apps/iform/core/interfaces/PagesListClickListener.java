/*
 * Click and long-click callbacks for a list of ZCDataRecord items, each passing the record and its
 * list position.
 */
package com.dalledor.apps.iform.core.interfaces;

import com.dalledor.apps.iform.core.data.ZCDataRecord;

public interface PagesListClickListener {

    void onRecordClicked(ZCDataRecord record, int position);

    void onRecordLongClicked(ZCDataRecord record, int position);
}

package com.dalledor.apps.iform.core.interfaces;

public interface DeleteRecordClickListener {

    void onDeleteRecord(int code, long pageId);
}

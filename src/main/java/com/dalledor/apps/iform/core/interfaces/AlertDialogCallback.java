package com.dalledor.apps.iform.core.interfaces;

public interface AlertDialogCallback {

    void onAlertDialogOk();

    void onAlertDialogCancel();
}

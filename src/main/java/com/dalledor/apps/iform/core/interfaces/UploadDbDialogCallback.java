/*
 * Single-method callback receiving the reason and the password submitted from a dialog.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface UploadDbDialogCallback {

    void onPasswordSubmit(String reason, String password);
}

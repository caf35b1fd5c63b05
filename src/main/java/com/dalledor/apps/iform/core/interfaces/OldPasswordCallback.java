/*
 * Callbacks for an old-password prompt: the password entered, or a request to delete the database.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface OldPasswordCallback {

    void onOldPasswordEntered(String oldPassword);

    void onDeleteDatabase();
}

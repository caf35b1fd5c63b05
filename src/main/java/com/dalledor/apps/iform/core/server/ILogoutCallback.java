/*
 * Receives the outcome of a server logout: two record-id lists on success, or an error message on
 * failure.
 */
package com.dalledor.apps.iform.core.server;

import java.util.ArrayList;

public interface ILogoutCallback {

    public void logoutCompleted(ArrayList<String> recordsDeletedFromServer, ArrayList<String> nonSyncedRecordsAwaitingLogout);
    public void logoutError(String error_message);
}

/*
 * Callback contract for a sync run: completion, cancellation and logout outcomes as string lists,
 * progress messages, a request to open the SSO web view, remote-wipe notice and a Context.
 */
package com.dalledor.apps.iform.core.server;

import android.content.Context;

import java.util.ArrayList;

public interface ISyncCallback {
	public void syncCompleted(ArrayList<String> syncedRecords, ArrayList<String> syncRecordErrors);
	public void syncCancelled(ArrayList<String> successList);
	public void openSSOWebView();
	public void updateSyncStatus(String message);
	public Context getContext();
	public void onLogoutSyncCompleted(ArrayList<String> successList);
	public void onLogoutError(ArrayList<String> successList, ArrayList<String> errorsList);
	public void onRemoteWipe(String errorMessage);
}

/*
 * Runs the ServerProxy logout off the main thread and reports the outcome to the ILogoutCallback
 * passed to execute. On success, the success list given to the constructor is handed back. Nothing
 * here fills the error list, so it reaches the callback empty.
 */
package com.dalledor.apps.iform.core.server;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.xmlrpc.android.XMLRPCException;

public class LogoutHandler extends AsyncTask<ILogoutCallback, String, Boolean> {

    private ArrayList<String> _successList = new ArrayList<String>();
    private final ArrayList<String> _errorList = new ArrayList<String>();
    private String mErrorMessage;
    private ILogoutCallback _callback;
    private ServerProxy _sp;

    public LogoutHandler(ArrayList<String> successList) {
        super();
        _successList = successList;
    }

    @Override
    protected Boolean doInBackground(ILogoutCallback... callback) {
        // execute must be given at least one callback; only the first is used.
        _callback = callback[0];

        _sp = ServerProxy.getInstance();
        Boolean logoutSuccess = false;
        try {
            logoutSuccess = _sp.logout();
        } catch (XMLRPCException e) {
            mErrorMessage = e.getMessage();
            e.printStackTrace();
            logoutSuccess = false;
        }

        return logoutSuccess;
    }

    @Override
    protected void onPostExecute(Boolean logoutSuccess) {
        super.onPostExecute(logoutSuccess);
        if (logoutSuccess) {
            _callback.logoutCompleted(_successList, _errorList);
        } else {
            // mErrorMessage stays null when logout returns false without throwing.
            _callback.logoutError(mErrorMessage);
        }
    }
}

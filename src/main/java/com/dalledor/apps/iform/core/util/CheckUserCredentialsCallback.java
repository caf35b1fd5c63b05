/*
 * Callback interface whose single method receives a server string once a credentials check has
 * finished.
 */
package com.dalledor.apps.iform.core.util;

public interface CheckUserCredentialsCallback {

    void onCredentialsChecked(String server);
}

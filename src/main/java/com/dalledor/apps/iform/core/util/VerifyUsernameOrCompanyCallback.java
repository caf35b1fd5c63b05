/*
 * Callback reporting whether a requested username or company name is already taken.
 */
package com.dalledor.apps.iform.core.util;

public interface VerifyUsernameOrCompanyCallback {

    void onUsernameVerified(Boolean isUsernameTaken);

    void onCompanyNameVerified(Boolean isCompanyNameTaken);
}

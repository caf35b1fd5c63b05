/*
 * Callback for two actions: load the privacy agreement and close the free-trial screen.
 */
package com.dalledor.apps.iform.core.util;

public interface TermsCallback {

    void loadPrivacyAgreement();

    void closeFreeTrialActivity();
}

/*
 * Callbacks for idle-timeout events: the timer ending, a dialog closing with a forgot flag and
 * password, and ten failed attempts.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface IdleTimeoutCallback {

    void onTimerFinished();

    void onDialogClosed(boolean forgot, String password);

    void onTenInvalidAttempts();
}

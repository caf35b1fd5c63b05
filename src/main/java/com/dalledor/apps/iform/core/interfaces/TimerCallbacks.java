/*
 * Callbacks to start a timer thread and to stop it for a given ZCTimer.
 */
package com.dalledor.apps.iform.core.interfaces;

import com.dalledor.apps.iform.core.widget.ZCTimer;

public interface TimerCallbacks {

    void startTimerThread();

    void stopTimerThread(ZCTimer timer);
}

package com.dalledor.apps.iform.core.util;

import android.os.Handler;
import android.os.Looper;

import com.dalledor.apps.iform.core.interfaces.IdleTimeoutCallback;

/**
 * Calls onTimerFinished on the main thread once delay milliseconds pass without a restart. A
 * delay of 0 or less means no idle timeout.
 */
public class IdleTimeoutTimer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IdleTimeoutCallback mCallback;
    private final long mDelay;
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            mCallback.onTimerFinished();
        }
    };

    public IdleTimeoutTimer(IdleTimeoutCallback callback, boolean isEs, long delay) {
        mCallback = callback;
        mDelay = delay;
    }

    public void startTimer() {
        mHandler.removeCallbacks(mTimeout);
        if (mDelay > 0) {
            mHandler.postDelayed(mTimeout, mDelay);
        }
    }

    public void stopTimer() {
        mHandler.removeCallbacks(mTimeout);
    }
}

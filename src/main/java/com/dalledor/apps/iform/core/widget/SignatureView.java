/*
 * Signature pad: a drawing view whose pen defaults to 3 dp (6 px at density 2.0). It adds
 * alternative names for setting the idle timer and for wiping the surface.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.dalledor.apps.iform.core.util.IdleTimeoutTimer;

/**
 * Signature pad: a drawing surface with a thin black pen.
 */
public class SignatureView extends DrawingView {

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPaintWidth(Math.round(3 * context.getResources().getDisplayMetrics().density));
    }

    public void setIdleTimeoutTimer(IdleTimeoutTimer timer) {
        setTimeoutTimer(timer);
    }

    public void clear() {
        clean();
    }
}

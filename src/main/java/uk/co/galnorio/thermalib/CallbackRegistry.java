/*
 * Attaches and detaches ClientCallbackHolder receivers on the app-local broadcast bus, so library
 * events reach them inside the process; deregister ignores handles of any other type.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

final class CallbackRegistry {

    private CallbackRegistry() {
    }

    static void register(Context context, ClientCallbackHolder holder) {
        LocalBroadcastManager.getInstance(context).registerReceiver(holder, holder.getFilter());
    }

    static void deregister(Context context, Object holder) {
        if (holder instanceof ClientCallbackHolder) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver((ClientCallbackHolder) holder);
        }
    }
}

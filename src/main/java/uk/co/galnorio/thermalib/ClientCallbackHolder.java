/*
 * Receives the library's local broadcasts and turns each one into a single ClientCallbacks call.
 * Every action is the prefix P plus a short code, and the extras use the same prefix. onReceive
 * strips the prefix and handles scan completion on its own. For any other action it looks the
 * device up in DeviceManager by the address extra and switches on the code. A holder without an
 * address gets every device's events plus the scan summary; a holder with one gets only that
 * device's events.
 */
package uk.co.galnorio.thermalib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Turns the library's local broadcasts into ClientCallbacks calls. With an address, only events of
 * that device are passed on.
 */
class ClientCallbackHolder extends BroadcastReceiver {

    private static final String P = "uk.co.galnorio.thermalib.";
    /**
     * The filter and the switch must list the same codes; a code added only here is received but
     * matches no case.
     */
    private static final String[] ACTIONS = {"dscncmplt", "dnew", "dcnxchng", "drdy", "dupd", "unxdscn",
            "dbat", "drssi", "dnot", "dmsg", "drfrcmplt"};

    private final ThermaLib.ClientCallbacks callbacks;
    private final String address;

    ClientCallbackHolder(ThermaLib.ClientCallbacks callbacks, String address) {
        this.callbacks = callbacks;
        this.address = address;
    }

    IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) filter.addAction(P + action);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction().substring(P.length());
        // An event without a timestamp extra is stamped with the time it is received.
        long ts = intent.getLongExtra(P + "tmstmp", System.currentTimeMillis());
        if (action.equals("dscncmplt")) {
            // Scan completion names no device, so only holders without an address receive it.
            if (address == null) {
                callbacks.onScanComplete(intent.getIntExtra(P + "dtrntyp", 0), (ScanResult) intent.getSerializableExtra(P + "dscnerrnum"),
                        intent.getIntExtra(P + "dcount", 0), intent.getStringExtra(P + "dmsg"));
            }
            return;
        }
        String daddr = intent.getStringExtra(P + "daddr");
        // Skips events for other devices; with no address filter, every device passes.
        if (address != null && !address.equals(daddr)) return;
        Device device = DeviceManager.getInstance(context).getDeviceWithIdentifier(daddr);
        // Events whose address DeviceManager doesn't resolve to a device are dropped without a
        // callback.
        if (device == null) return;
        switch (action) {
            case "dnew":
                callbacks.onNewDevice(device, ts);
                break;
            case "dcnxchng":
                // The state is read from the device when the broadcast is handled; the intent does
                // not carry it.
                callbacks.onDeviceConnectionStateChanged(device, device.getConnectionState(), ts);
                break;
            case "drdy":
                callbacks.onDeviceReady(device, ts);
                break;
            case "dupd":
                callbacks.onDeviceUpdated(device, ts);
                break;
            case "unxdscn":
                callbacks.onUnexpectedDeviceDisconnection(device, intent.getStringExtra(P + "sysmsg"),
                        (ThermaLib.ClientCallbacks.DeviceDisconnectionReason) intent.getSerializableExtra(P + "ddr"), ts);
                break;
            case "dbat":
                callbacks.onBatteryLevelReceived(device, intent.getIntExtra(P + "dbatlev", 0), ts);
                break;
            case "drssi":
                callbacks.onRssiUpdated(device, intent.getIntExtra(P + "drssival", 0));
                break;
            case "dnot":
                callbacks.onDeviceNotificationReceived(device, intent.getIntExtra(P + "dnotid", 0), intent.getByteArrayExtra(P + "dnotpyld"), ts);
                break;
            case "dmsg":
                callbacks.onMessage(device, intent.getStringExtra(P + "dmsgcontent"), ts);
                break;
            case "drfrcmplt":
                callbacks.onRefreshComplete(device, intent.getBooleanExtra(P + "usrref", false), ts);
                break;
        }
    }
}

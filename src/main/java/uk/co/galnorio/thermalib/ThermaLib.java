/*
 * Public entry point of the library. instance returns the DeviceManager for the context, which
 * serves as the ThermaLib. It offers scans per transport type, device creation and lookup, and
 * callback registration. Clients register ClientCallbacks, optionally limited to one device
 * address, and deregister them with the returned handle.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;

import java.util.List;

/**
 * Entry point of the library. Transport 1 is Bluetooth LE.
 */
public abstract class ThermaLib {

    public static boolean VERBOSE_BLE_LOGGING_ENABLED = false;

    /**
     * The process-wide instance, bound to the application context.
     */
    public static ThermaLib instance(Context context) {
        return DeviceManager.getInstance(context);
    }

    public abstract boolean startScanForDevices(int transportType, int timeoutSeconds);

    public abstract Device createDevice(Context context, String identifier, int transportType);

    public abstract List<Device> getDeviceList();

    public abstract Device getDeviceWithIdentifier(String identifier);

    public abstract Device getDeviceWithAddressAndTransport(String address, int transportType);

    public abstract Object registerCallbacks(ClientCallbacks callbacks, String address);

    public abstract void deregisterCallbacks(Object handle);

    /**
     * Receives the library's events on the main thread. Every method does nothing unless
     * overridden.
     */
    public interface ClientCallbacks {

        /**
         * UNKNOWN is the only reason value.
         */
        enum DeviceDisconnectionReason { UNKNOWN }

        /**
         * newDeviceCount and errorMessage come from the scan-complete broadcast's extras; they are
         * 0 and null when those extras are missing.
         */
        default void onScanComplete(int transportType, ScanResult result, int newDeviceCount, String errorMessage) { }

        default void onNewDevice(Device device, long timestamp) { }

        /**
         * state is the device's state at the moment the event is handled, read from the device
         * rather than from the broadcast.
         */
        default void onDeviceConnectionStateChanged(Device device, Device.ConnectionState state, long timestamp) { }

        default void onDeviceReady(Device device, long timestamp) { }

        default void onDeviceUpdated(Device device, long timestamp) { }

        default void onUnexpectedDeviceDisconnection(Device device, String message, DeviceDisconnectionReason reason, long timestamp) { }

        default void onBatteryLevelReceived(Device device, int level, long timestamp) { }

        /**
         * The only callback that has no timestamp.
         */
        default void onRssiUpdated(Device device, int rssi) { }

        /**
         * payload is null when the broadcast carries none.
         */
        default void onDeviceNotificationReceived(Device device, int notificationType, byte[] payload, long timestamp) { }

        default void onMessage(Device device, String message, long timestamp) { }

        default void onRefreshComplete(Device device, boolean userRequested, long timestamp) { }
    }
}

/*
 * Contract for one transport: scanning, creating devices from identifiers and reporting its type,
 * with a Delegate that receives found devices, remote setting changes and scan completion.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;

import java.util.List;

interface TransportAdapter {

    boolean startScan(int durationSeconds);

    Device createDevice(Context context, String identifier);

    int getTransportType();

    interface Delegate {

        void onDeviceFound(TransportAdapter adapter, Device device);

        void onRemoteSettingsChange(TransportAdapter adapter, Device device);

        void onScanComplete(TransportAdapter adapter, ScanResult result, List<Device> newlySeenDevices);
    }
}

package uk.co.galnorio.thermalib;

import android.content.Context;

/**
 * The cloud transport (type 2) is not part of this build: DeviceManager lists only Bluetooth LE.
 */
final class CloudTransportAdapter {

    private CloudTransportAdapter() {
    }

    static TransportAdapter create(Context context, TransportAdapter.Delegate delegate) throws ThermaLibException {
        throw new ThermaLibException("Cloud transport is not available");
    }
}

package uk.co.galnorio.thermalib;

import android.content.Context;

/**
 * The simulated transport (type 128) is not part of this build: DeviceManager lists only Bluetooth
 * LE, and creating this adapter fails.
 */
final class SimulationTransportAdapter implements TransportAdapter {

    SimulationTransportAdapter(Context context, String name, TransportAdapter.Delegate delegate) throws ThermaLibException {
        throw new ThermaLibException("Simulated transport is not available: " + name);
    }

    @Override
    public boolean startScan(int durationSeconds) {
        return false;
    }

    @Override
    public Device createDevice(Context context, String identifier) {
        return null;
    }

    @Override
    public int getTransportType() {
        return 128;
    }
}

/*
 * Discovers thermometers over Bluetooth LE and keeps exactly one BleDevice per Bluetooth address.
 * startScan starts a filtered, low-latency scan and posts a timeout on the main-thread handler.
 * Each scan result goes through onFound, which creates or reuses the BleDevice, refreshes its
 * signal strength and tells the delegate. finishScan is reached either by the timeout or by a scan
 * failure; it stops the scanner once and gives the delegate a copy of the devices first seen
 * during that scan. createDevice uses the same devices map, so a device made from an address and
 * one later found by scanning are the same object.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds thermometers advertising the thermometer service and makes a BleDevice for each address.
 */
class BleTransportAdapter implements TransportAdapter {

    /**
     * Scan filter key: only advertisements that list this service UUID reach onFound.
     */
    private static final ParcelUuid THERMOMETER_SERVICE = ParcelUuid.fromString("45544942-4c55-4554-4845-524db87ad700");

    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    private final Delegate delegate;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by Bluetooth address string; entries are only ever added, so every later scan or
     * createDevice for an address returns the same BleDevice.
     */
    private final Map<String, BleDevice> devices = new ConcurrentHashMap<>();
    /**
     * Holds the devices created during the current scan; it is cleared at each startScan and
     * copied, not handed over, in finishScan.
     */
    private final List<Device> newlySeen = new ArrayList<>();
    private BluetoothLeScanner scanner;
    /**
     * Blocks overlapping scans, and makes finishScan do its work once even if both the timeout and
     * onScanFailed arrive.
     */
    private boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            onFound(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("ThermaLib", "BLE scan failed: " + errorCode);
            finishScan(ScanResult.FAILED);
        }
    };

    /**
     * Posted in startScan and removed in finishScan, so a timeout left over from a scan that
     * failed early can't end a later scan.
     */
    private final Runnable scanTimeout = () -> finishScan(ScanResult.SUCCESS);

    private BleTransportAdapter(Context context, BluetoothAdapter bluetoothAdapter, Delegate delegate) {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        this.delegate = delegate;
    }

    /**
     * Throws ThermaLibException when the system has no BluetoothManager or no adapter, so any
     * adapter this returns has a non-null bluetoothAdapter.
     */
    static TransportAdapter create(Context context, Delegate delegate, boolean option) throws ThermaLibException {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (manager == null) ? null : manager.getAdapter();
        if (adapter == null) throw new ThermaLibException("Bluetooth is not available on this device");
        return new BleTransportAdapter(context, adapter, delegate);
    }

    /**
     * Scans for durationSeconds, then reports onScanComplete. False when a scan is running or
     * Bluetooth is off or not permitted.
     */
    @Override
    public boolean startScan(int durationSeconds) {
        if (scanning) return false;
        // The scanner is fetched anew for each scan; it is null while Bluetooth is off, and then
        // startScan returns false before any state changes.
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) return false;
        newlySeen.clear();
        // Set before the scanner starts, so onFound counts devices as newly seen from the very
        // first result.
        scanning = true;
        List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder().setServiceUuid(THERMOMETER_SERVICE).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(filters, settings, scanCallback);
        } catch (SecurityException e) {
            Log.e("ThermaLib", "BLE scan not permitted", e);
            scanning = false;
            return false;
        }
        // The product is computed in long, so large durations don't overflow int; for example, 10
        // seconds posts the timeout 10000 ms later.
        handler.postDelayed(scanTimeout, durationSeconds * 1000L);
        return true;
    }

    private void finishScan(ScanResult result) {
        if (!scanning) return;
        scanning = false;
        // Needed when the scan ends through onScanFailed, so the still-pending timeout does not
        // fire later.
        handler.removeCallbacks(scanTimeout);
        try {
            scanner.stopScan(scanCallback);
        } catch (RuntimeException e) {
            // Bluetooth switched off or permission withdrawn during the scan
            Log.e("ThermaLib", "stopScan: " + e);
        }
        // Passes a copy, so the next startScan clearing newlySeen doesn't change the list the
        // delegate holds.
        delegate.onScanComplete(this, result, new ArrayList<>(newlySeen));
    }

    private void onFound(android.bluetooth.le.ScanResult result) {
        BluetoothDevice bluetoothDevice = result.getDevice();
        // Reuses by address: a device already created, by an earlier scan or by createDevice,
        // keeps its object and only gets its RSSI refreshed.
        BleDevice device = devices.get(bluetoothDevice.getAddress());
        if (device == null) {
            ScanRecord record = result.getScanRecord();
            // Prefers the name in the advertisement; if there is none, falls back to the system's
            // name for the device, which is null if reading it isn't permitted.
            String name = (record == null) ? null : record.getDeviceName();
            device = new BleDevice(context, bluetoothDevice, (name != null) ? name : nameOf(bluetoothDevice));
            devices.put(bluetoothDevice.getAddress(), device);
            // A device created while no scan is running stays in devices but is not reported as
            // new.
            if (scanning) newlySeen.add(device);
        }
        device.setRssi(result.getRssi());
        device.broadcastRssi(result.getRssi(), System.currentTimeMillis());
        // Called for every result, so the delegate hears about a known device each time it
        // advertises.
        delegate.onDeviceFound(this, device);
    }

    /**
     * Returns null instead of throwing when the app lacks permission to read the device name.
     */
    private static String nameOf(BluetoothDevice bluetoothDevice) {
        try {
            return bluetoothDevice.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * identifier is the device's Bluetooth address; null when it is not one.
     */
    @Override
    public Device createDevice(Context context, String identifier) {
        // Rejects anything not in Bluetooth address form, such as lowercase letters or missing
        // colons, before getRemoteDevice would throw on it.
        if (!BluetoothAdapter.checkBluetoothAddress(identifier)) return null;
        BleDevice device = devices.get(identifier);
        if (device == null) {
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(identifier);
            // Built with the caller's context, while devices made in onFound use the adapter's
            // context.
            device = new BleDevice(context, bluetoothDevice, nameOf(bluetoothDevice));
            devices.put(identifier, device);
        }
        return device;
    }

    @Override
    public int getTransportType() {
        // 1 is the Bluetooth LE transport type.
        return 1;
    }
}

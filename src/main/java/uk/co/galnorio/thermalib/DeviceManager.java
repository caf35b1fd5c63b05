/*
 * Keeps a single process-wide manager that owns one transport adapter per transport type and the
 * library's list of known devices. Building the instance checks each supported transport by
 * creating and caching its adapter up front, and drops any that cannot be built. Devices from
 * createDevice and from adapter callbacks both go through addDevice, which keeps the list and
 * address map in step and announces each new device by local broadcast. Scan completion and remote
 * settings changes are forwarded the same way, and client callbacks are handed to
 * CallbackRegistry.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device Ownership class, abstracts the different transports so that only one adapter for each transport is registered
 */
class DeviceManager extends ThermaLib implements TransportAdapter.Delegate {

    private static DeviceManager instance;

    /**
     * Keyed by device identifier, filled only by addDevice alongside the list below.
     */
    private final Map<String, Device> devicesByAddress = new ConcurrentHashMap<>();

    /**
     * Copy-on-write so callers iterating the list returned by getDeviceList are not disturbed by
     * devices added during a scan; that returned list is this live list, not a copy.
     */
    private final List<Device> devices = new CopyOnWriteArrayList<>();

    // Transport 1 is Bluetooth LE
    private List<Integer> supportedTransports = Arrays.asList(new Integer[]{1});

    private Context context;

    /**
     * Only passed through to the Bluetooth LE adapter when it is created.
     */
    private boolean option;

    /**
     * Cache filled by getAdapter, holding at most one adapter per transport type.
     */
    private final Map<Integer, TransportAdapter> adapters = new HashMap<>();

    private DeviceManager(Context private_context, boolean option) {
        this.context = private_context;
        this.option = option;

        initTransports();
    }

    /**
     * Get an instance of the DeviceManager
     * @param context users application context
     * @return the DeviceManager instance
     */
    private static synchronized ThermaLib getInstance(Context context, boolean option) {
        // Context and option only matter on the first call; later calls return the existing
        // instance and ignore both, and the version is logged only once.
        if (DeviceManager.instance == null) {
            if (context != null) {
                // The application context is kept rather than the caller's, so the singleton does
                // not hold on to an activity or other short-lived context.
                DeviceManager.instance = new DeviceManager(context.getApplicationContext(), option);
            } else throw new IllegalArgumentException("Context is null");

            Log.i("Thermalib", "Version " + instance.getVersionNumber());

        }

        return DeviceManager.instance;
    }

    static ThermaLib getInstance(Context context) {
        return getInstance(context, false);
    }

    public List<Integer> getSupportedTransports() {
        return supportedTransports;
    }

    /**
     * Start a scan for devices using the specified transport
     *
     * @param transportType The transport type to scan with
     */
    @Override
    public boolean startScanForDevices(int transportType, int duration) {

        boolean result;

        // May build and cache the adapter on first use; an unsupported type or a failed creation
        // gives null and the scan is reported as not started.
        TransportAdapter adapter = getAdapter(transportType);
        if (adapter == null) {
            Log.d("ThermaLib", "Null TransportAdapter");
            result = false;
        } else {
            result = adapter.startScan(duration);
            Log.d("ThermaLib", "Scan started with response = " + result);
        }

        return result;
    }

    @Override
    public Device createDevice(Context context, String identifier, int transportType) {

        TransportAdapter adapter = getAdapter(transportType);

        if (adapter != null) {
            Device device = adapter.createDevice(getContext(), identifier);
            if (device != null) {
                Log.d("ThermaLib", String.format("Device created: %s (%s)", device.getDeviceName(), device.getIdentifier()));
                addDevice(device);
            } else {
                Log.e("ThermaLib", String.format("Device creation failed: (%s)", identifier));
            }

            return device;
        }

        // Reached for any type without an adapter, including unsupported ones; the type prints as
        // two hex digits, so 128 appears as 80.
        throw new IllegalArgumentException(String.format("createDevice(): unrecognised transport type: %02x", transportType));
    }

    @Override
    public List<Device> getDeviceList() {
        return devices;
    }


    public Device getDeviceWithAddress(String address) {
        // Null and empty addresses are screened out because ConcurrentHashMap rejects a null key
        // on lookup.
        return (address != null && !address.equals("")) ? devicesByAddress.get(address) : null;
    }

    @Override
    public Device getDeviceWithIdentifier(String identifier) {
        // Identifiers act as addresses here, since addDevice keys the map by getIdentifier.
        return getDeviceWithAddress(identifier);
    }


    @Override
    public Device getDeviceWithAddressAndTransport(String address, int transportType) {
        // Returns the device only when one is stored under the address and its transport type
        // matches; a device found on another transport gives null.
        if (address != null && address.length() != 0 && getDeviceWithAddress(address) != null && getDeviceWithAddress(address).getTransportType() == transportType) {
            return getDeviceWithAddress(address);
        } else return null;
    }

    /**
     * Register the ClientCallbacks with thermalib, on either the service or a specific device
     *
     * @param callbacks The callbacks interface to register
     * @param address   The device address to register to
     * @return Holder object for reference
     */
    @Override
    public Object registerCallbacks(ClientCallbacks callbacks, String address) {
        if (callbacks != null) {
            ClientCallbackHolder clientCallbackHolder = new ClientCallbackHolder(callbacks, address);
            CallbackRegistry.register(getContext(), clientCallbackHolder);
            return clientCallbackHolder;
        }

        throw new IllegalArgumentException("Can not register null callback");
    }

    /**
     * Deregister client callbacks from the Device
     *
     * @param holder Reference to previously registered callback holder
     */
    @Override
    public void deregisterCallbacks(Object holder) {
        CallbackRegistry.deregister(getContext(), holder);
    }

    private TransportAdapter getAdapter(int transportType) {
        // A cached adapter is returned as is; otherwise one is created only for types still in
        // supportedTransports, so a type removed by initTransports is never retried.
        TransportAdapter adapter = adapters.get(transportType);
        if (adapter == null && supportedTransports.contains(transportType)) {
            try {
                switch (transportType) {
                    case 1: // Bluetooth LE
                        adapter = BleTransportAdapter.create(context, this, option);
                        break;
                    case 2: // Cloud service
                        adapter = CloudTransportAdapter.create(context, this);
                        break;
                    case 128: // Simulated
                        adapter = new SimulationTransportAdapter(context, "SimulationAdapter", this);
                        break;
                }
            } catch (ThermaLibException e) {
                // Creation failure is logged and turned into a null result instead of propagating.
                Log.e("ThermaLib", "COULD NOT CREATE TRANSPORT ADAPTER FOR: " + ThermaUtils.transportName(transportType) + ": " + e.getMessage());
                adapter = null;
            }
        }
        if (adapter != null) {
            adapters.put(transportType, adapter);
        }
        return adapter;
    }

    private void initTransports() {
        List<Integer> transports = new ArrayList<>();
        for (Integer transportType : getSupportedTransports()) {
            if (isTransportSupported(transportType)) {
                Log.d("ThermaLib", "Transport added: " + ThermaUtils.transportName(transportType));
                transports.add(transportType);
            }
        }
        // Example: with only Bluetooth LE requested and its adapter failing to build, transports
        // ends empty, the log reports 1 transport that cannot be supported, and
        // supportedTransports becomes empty, so later getAdapter calls for it return null without
        // trying again.
        if (transports.size() != getSupportedTransports().size()) {
            Log.e("ThermaLib", String.format("%d requested transports cannot be supported", getSupportedTransports().size() - transports.size()));
            supportedTransports = transports;
        }
    }

    private boolean isTransportSupported(int transportType) {
        // Calling getAdapter here is what creates and caches each adapter during construction.
        boolean result = supportedTransports.contains(transportType) && getAdapter(transportType) != null;
        if (!result) {
            Log.e("ThermaLib", "Couldn't get transport adapter for " + ThermaUtils.transportName(transportType));
        }
        return result;
    }

    @Override
    public void onDeviceFound(TransportAdapter adapter, Device device) {
        // Devices already known are ignored, so a repeat sighting sends neither a new-device
        // broadcast nor an update.
        if (device != null && !devices.contains(device)) {
            addDevice(device);
            ((AbstractDevice) device).sendUpdate(System.currentTimeMillis());
        }
    }

    @Override
    public void onRemoteSettingsChange(TransportAdapter adapter, Device device) {
        broadcastRemoteSettingsChange(device);
    }

    @Override
    public void onScanComplete(TransportAdapter adapter, ScanResult scanResultEnum, List<Device> newlySeenDevices) {
        // A null list counts as zero new devices, and the message stays null on success; any other
        // result fills it with the result's description.
        int nseen = (newlySeenDevices == null) ? 0 : newlySeenDevices.size();
        int result = (scanResultEnum == ScanResult.SUCCESS) ? 0 : -1;
        String msg = (result == 0) ? null : String.format("Scan failed: %s", scanResultEnum.getDesc());

        broadcastScanComplete(adapter.getTransportType(), scanResultEnum, nseen, msg);
    }

    private void broadcastDeviceNew(Device newdevice) {
        sendLocalBroadcast(new Intent("uk.co.galnorio.thermalib.dnew").putExtra("uk.co.galnorio.thermalib.daddr", newdevice.getIdentifier()));
    }

    private void broadcastScanComplete(int transtype, ScanResult scanerr, int nnewdevs, String msg) {
        sendLocalBroadcast(new Intent("uk.co.galnorio.thermalib.dscncmplt").putExtra("uk.co.galnorio.thermalib.dtrntyp", transtype).putExtra("uk.co.galnorio.thermalib.dcount", nnewdevs).putExtra("uk.co.galnorio.thermalib.dscnerrnum", scanerr).putExtra("uk.co.galnorio.thermalib.dmsg", msg));
    }

    private void broadcastRemoteSettingsChange(Device device) {
        sendLocalBroadcast(new Intent("uk.co.galnorio.thermalib.remotesc").putExtra("uk.co.galnorio.thermalib.daddr", device.getIdentifier()).putExtra("uk.co.galnorio.thermalib.dtrntyp", device.getTransportType()));
    }

    private boolean sendLocalBroadcast(Intent intent) {
        return LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Adds device to internal list if not already in list
     *
     * @param device The device to add
     */
    private void addDevice(Device device) {
        // Membership is checked against the list with the device's own equality, and the
        // new-device broadcast only goes out for a first addition.
        if (!devices.contains(device)) {
            devices.add(device);
            devicesByAddress.put(device.getIdentifier(), device);
            broadcastDeviceNew(device);
        }
    }

    public String getVersionNumber() {
        return "2.0.1";
    }
}

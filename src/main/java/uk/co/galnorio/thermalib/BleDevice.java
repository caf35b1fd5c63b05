/*
 * Connects to a Bluetooth LE thermometer and drives it through a fixed sequence. Discovery binds
 * the device-information delegate and queues its reads. When the command queue first empties, a
 * thermometer delegate is chosen, bound, read and subscribed. When the queue empties again the
 * device becomes ready and sends an update. checkQueueDrained is the single point that advances
 * each phase and finishes refreshes. Callbacks reach the main looper and are dropped once their
 * gatt is no longer current, so connection state is only changed on the main thread. info and
 * protocol begin as a shared null-object delegate, so the getters answer before anything is bound.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collection;
import java.util.UUID;

/**
 * A thermometer over Bluetooth LE. On connection it discovers the services, reads the device
 * information, then binds the thermometer protocol, reads it and enables its notifications; the
 * device is ready once those reads are done. GATT callbacks are handled on the main thread.
 */
class BleDevice extends AbstractDevice implements BLEProtocolDelegate.RefreshTarget {

    /**
     * The descriptor readAndListen writes with ENABLE_NOTIFICATION_VALUE to switch on
     * notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Used for both info and protocol until real delegates are bound, so their calls never meet
     * null.
     */
    private static final NullProtocolDelegate NO_PROTOCOL = new NullProtocolDelegate();

    private final BluetoothDevice bluetoothDevice;
    private final String name;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by every delegate and the command queue of this device.
     */
    private final GattNameFormatter gattNames = new GattNameFormatter();

    private BluetoothGatt gatt;
    /**
     * Set by service discovery and cleared by closeGatt; checkQueueDrained treats null as nothing
     * to advance.
     */
    private BleCommandQueue queue;
    private BLEProtocolDelegate.BaseBinder info = NO_PROTOCOL;
    private BLEProtocolDelegate.ProtocolBinder protocol = NO_PROTOCOL;
    /**
     * Null during the device-information phase; its presence switches onRead and checkQueueDrained
     * to the protocol phase.
     */
    private BLEProtocolDelegate boundProtocol;
    /**
     * -1 until a device-information read reports a revision.
     */
    private int hardwareRevision = -1;
    /**
     * Set when this side ends the link, so the later disconnect callback is not broadcast as an
     * unexpected loss.
     */
    private boolean disconnectRequested;
    /**
     * True while a refresh's reads are queued; the drain that follows broadcasts completion once.
     */
    private boolean refreshing;

    BleDevice(Context context, BluetoothDevice bluetoothDevice, String name) {
        super(context, bluetoothDevice.getAddress(), 1, ConnectionState.DISCONNECTED);
        this.bluetoothDevice = bluetoothDevice;
        this.name = name;
    }

    @Override
    public String getDeviceName() {
        return name;
    }

    @Override
    public String getModelNumber() {
        return info.getModelNumber();
    }

    @Override
    public int getBatteryLevel() {
        return info.getBatteryLevel();
    }

    @Override
    public int getMaxSensorCount() {
        return protocol.getMaxSensorCount();
    }

    @Override
    protected Sensor createSensor(int sensorIndex) {
        return new BleSensor(sensorIndex);
    }

    @Override
    public void requestConnection() throws ThermaLibException {
        // One gatt at a time: a call while connecting or connected does nothing.
        if (gatt != null) return;
        disconnectRequested = false;
        setConnectionState(ConnectionState.CONNECTING, System.currentTimeMillis());
        BluetoothGatt newGatt = null;
        try {
            // autoConnect is false and the LE transport is forced.
            newGatt = bluetoothDevice.connectGatt(getContext(), false, new Callback(), BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            Log.e("ThermaLib", "connectGatt refused", e);
        }
        // A refused or failed connectGatt returns the state to DISCONNECTED before throwing.
        if (newGatt == null) {
            setConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
            throw new ThermaLibException("Could not connect to " + getIdentifier());
        }
        gatt = newGatt;
    }

    @Override
    public void requestDisconnection() {
        if (gatt == null) return;
        disconnectRequested = true;
        // Connected: the disconnect callback will call closeGatt.
        if (getConnectionState() == ConnectionState.CONNECTED) {
            setConnectionState(ConnectionState.DISCONNECTING, System.currentTimeMillis());
            gatt.disconnect();
        } else {
            // No link yet: cancel the attempt, no callback follows
            gatt.disconnect();
            closeGatt(ConnectionState.DISCONNECTED);
        }
    }

    @Override
    public void setDisplayedUnitForGenericSensorType(Sensor.GenericType type, Device.Unit unit) {
        // Only the temperature type changes anything, and only when the device is ready and the
        // unit actually differs.
        if (type == Sensor.GenericType.TEMPERATURE && isReady() && unit != protocol.getTemperatureDisplayUnit()) {
            protocol.setTemperatureDisplayUnit(unit);
            sendUpdate(System.currentTimeMillis());
        }
    }

    @Override
    public void refresh() {
        // Ignored before a protocol is bound.
        if (boundProtocol == null) return;
        refreshing = true;
        for (BluetoothGattCharacteristic c : boundProtocol.getCharacteristics()) {
            if (boundProtocol.hasProperty(c, CharacteristicInfo.PROPERTY_READ)) queue.readCharacteristic(c);
        }
        // When nothing readable was queued, this completes the refresh at once.
        checkQueueDrained();
    }

    private void closeGatt(ConnectionState state) {
        // Clears all per-connection state; info and protocol keep their last delegates, so their
        // last values stay readable.
        gatt.close();
        gatt = null;
        queue = null;
        boundProtocol = null;
        refreshing = false;
        setReady(false);
        setConnectionState(state, System.currentTimeMillis());
    }

    private void onConnectionChange(int status, int newState) {
        long ts = System.currentTimeMillis();
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            setConnectionState(ConnectionState.CONNECTED, ts);
            // If discovery cannot start, the link is dropped, and the disconnect callback reports
            // it as unexpected.
            if (!gatt.discoverServices()) {
                Log.e("ThermaLib", "Service discovery did not start for " + getIdentifier());
                gatt.disconnect();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The unexpected-loss broadcast is skipped when requestDisconnection or unsupported
            // ended the link.
            boolean expected = disconnectRequested;
            // An UNSUPPORTED state is kept through the close; any other ends as DISCONNECTED.
            closeGatt(getConnectionState() == ConnectionState.UNSUPPORTED ? ConnectionState.UNSUPPORTED : ConnectionState.DISCONNECTED);
            if (!expected) {
                broadcastDisconnection("GATT status " + status, ThermaLib.ClientCallbacks.DeviceDisconnectionReason.UNKNOWN);
            }
        }
    }

    private void onServicesDiscovered(int status) {
        // The disconnect callback then closes the gatt.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e("ThermaLib", "Service discovery failed for " + getIdentifier() + ": " + status);
            gatt.disconnect();
            return;
        }
        DeviceInfoDelegate deviceInfo = new DeviceInfoDelegate(gattNames);
        if (!hasServices(deviceInfo.getRequiredServices())) {
            unsupported("Device information services not found");
            return;
        }
        // Every discovery starts a fresh queue and revision, and resets protocol so an earlier
        // binding answers no calls.
        queue = new BleCommandQueue(gatt, gattNames);
        hardwareRevision = -1;
        deviceInfo.io = queue;
        deviceInfo.setCharacteristics(gatt);
        info = deviceInfo;
        protocol = NO_PROTOCOL;
        readAndListen(deviceInfo, deviceInfo.getCharacteristics());
        // Also covers a device with nothing readable, which goes straight to binding the protocol.
        checkQueueDrained();
    }

    /**
     * The protocol without trim settings when the device has none, else the two-sensor protocol
     * with infrared support.
     */
    private boolean bindProtocol() {
        DualSensorDelegateV2 dualSensor = new DualSensorDelegateV2(gattNames);
        if (!hasServices(dualSensor.getRequiredServices())) {
            unsupported("Thermometer service not found");
            return false;
        }
        BluetoothGattService service = gatt.getService(dualSensor.serviceUuid);
        // The trim settings characteristic in the thermometer service selects the delegate:
        // present gives the two-sensor delegate, absent gives RemoteSettingsDelegate.
        BLEProtocolDelegate delegate = (service.getCharacteristic(dualSensor.trimSettingsInfo.uuid) != null)
                ? dualSensor : new RemoteSettingsDelegate(gattNames);
        Log.d("ThermaLib", getIdentifier() + ": hardware revision " + hardwareRevision + ", protocol " + delegate.getClass().getSimpleName());
        // Writes from the delegate go through the same queue, and its settings-changed
        // notifications come back to refresh().
        delegate.io = queue;
        delegate.refreshTarget = this;
        ((BLEProtocolDelegate.Binder) delegate).setCharacteristics(gatt);
        boundProtocol = delegate;
        protocol = (BLEProtocolDelegate.ProtocolBinder) delegate;
        syncSensors();
        readAndListen(delegate, delegate.getCharacteristics());
        return true;
    }

    private void unsupported(String msg) {
        // Marks the disconnect as requested, so it is not broadcast as a loss.
        disconnectRequested = true;
        reportUnsupported(msg, System.currentTimeMillis());
        gatt.disconnect();
    }

    private boolean hasServices(UUID[] services) {
        for (UUID uuid : services) {
            // An empty array counts as all present.
            if (gatt.getService(uuid) == null) return false;
        }
        return true;
    }

    private void readAndListen(BLEProtocolDelegate delegate, Collection<BluetoothGattCharacteristic> characteristics) {
        for (BluetoothGattCharacteristic c : characteristics) {
            if (delegate.hasProperty(c, CharacteristicInfo.PROPERTY_READ)) queue.readCharacteristic(c);
            // A subscription is written only when the local enable succeeds and the device has the
            // configuration descriptor; it is queued after that characteristic's read.
            if (delegate.hasProperty(c, CharacteristicInfo.PROPERTY_NOTIFY) && gatt.setCharacteristicNotification(c, true)) {
                BluetoothGattDescriptor config = c.getDescriptor(CLIENT_CONFIG);
                if (config != null) {
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    queue.writeDescriptor(config);
                }
            }
        }
    }

    private void onCommandDone() {
        // Each completion lets the queue issue its next command before the drain check.
        queue.commandCompleted();
        checkQueueDrained();
    }

    private void checkQueueDrained() {
        // A stale callback after closeGatt, or commands still pending, leave the phase unchanged.
        if (queue == null || queue.size() > 0) return;
        if (boundProtocol == null) {
            // First drain: bind the protocol, and if that queued nothing, drain again at once;
            // boundProtocol is set then, so this recurses once at most. A failed bind has already
            // started the unsupported disconnect.
            if (bindProtocol()) checkQueueDrained();
            return;
        }
        long ts = System.currentTimeMillis();
        if (refreshing) {
            refreshing = false;
            broadcastRefreshComplete(false);
        }
        // Runs on every later drain, including after writes, so each completed batch sends an
        // update.
        setReady(true);
        sendUpdate(ts);
    }

    private void onRead(BluetoothGattCharacteristic c) {
        if (boundProtocol == null) {
            // Every device-information read overwrites the revision, so the last read's result
            // stands.
            hardwareRevision = info.checkUpgrade(c);
        }
        if (info.isBatteryNotificationCharacteristic(c)) broadcastBattery(info.getBatteryLevel(), System.currentTimeMillis());
        // Read callbacks complete the queued command whatever their status.
        onCommandDone();
    }

    private void onChanged(BluetoothGattCharacteristic c) {
        long ts = System.currentTimeMillis();
        if (info.isBatteryNotificationCharacteristic(c)) {
            broadcastBattery(info.getBatteryLevel(), ts);
        } else if (protocol.isDeviceNotificationCharacteristic(c)) {
            int type = protocol.getDeviceNotificationType(c);
            // A notification type of 0 is not broadcast.
            if (type != 0) broadcastNotification(type, protocol.getDeviceNotificationData(c), ts);
        }
        // Notifications before the device is ready only update delegate state.
        if (isReady()) sendUpdate(ts);
    }

    private class Callback extends BluetoothGattCallback {

        /**
         * Runs the handling on the main thread, and only while g is still this device's gatt.
         */
        private void post(final BluetoothGatt g, final Runnable r) {
            handler.post(() -> {
                // Compares against the current gatt, so callbacks from a closed or replaced
                // connection are dropped.
                if (g == gatt) r.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(g, () -> onConnectionChange(status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(g, () -> BleDevice.this.onServicesDiscovered(status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            post(g, () -> onRead(c));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Characteristic and descriptor writes only complete the queued command.
            post(g, BleDevice.this::onCommandDone);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            post(g, BleDevice.this::onCommandDone);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            final byte[] raw = c.getValue();
            // The bytes are copied now, since the same characteristic object can take a newer
            // value before the posted task runs; the task puts the copy back before handling it.
            final byte[] value = raw == null ? null : raw.clone();
            post(g, () -> {
                c.setValue(value);
                onChanged(c);
            });
        }
    }

    private class BleSensor implements Sensor {

        private final int index;

        BleSensor(int index) {
            this.index = index;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public Device.Unit getDisplayUnit() {
            // The display unit belongs to the protocol, so every sensor of the device shares it.
            return protocol.getTemperatureDisplayUnit();
        }

        @Override
        public float getReading() {
            return protocol.getSensorReading(index);
        }

        @Override
        public float inCurrentUnits(float celsius) {
            // -9999 and any value outside Fahrenheit display pass through unchanged; in Fahrenheit
            // 25 becomes 25 * 9 / 5 + 32 = 77.
            if (celsius == -9999F || getDisplayUnit() != Device.Unit.FAHRENHEIT) return celsius;
            return celsius * 9 / 5 + 32;
        }
    }
}

/*
 * Defines named GATT services and characteristics for a protocol, then finds them on a connected
 * gatt and remembers which definition each found characteristic came from. Definitions are made in
 * field initializers; initialize() hands every name to the shared GattNameFormatter;
 * findCharacteristic fills the found map; onCharacteristicsBound snapshots it as the set BleDevice
 * reads and subscribes to. hasProperty answers from that map, so it works only for bound
 * characteristics. Helpers decode little-endian floats and strings from values, and writes go
 * through io once BleDevice sets it.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base of the delegates that read one GATT protocol. Subclasses define their services and
 * characteristics in field initializers, call initialize() from their constructor and
 * onCharacteristicsBound() after binding to a gatt.
 */
abstract class BLEProtocolDelegate {

    /**
     * BleDevice checks that every service from getRequiredServices exists before calling
     * setCharacteristics.
     */
    interface Binder {
        void setCharacteristics(BluetoothGatt gatt);

        UUID[] getRequiredServices();
    }

    /**
     * The device-information side: before a protocol is bound, BleDevice passes every read to
     * checkUpgrade and keeps the result as the hardware revision.
     */
    interface BaseBinder extends Binder {
        int checkUpgrade(BluetoothGattCharacteristic characteristic);

        int getBatteryLevel();

        String getSerialNumber();

        String getModelNumber();

        boolean isBatteryNotificationCharacteristic(BluetoothGattCharacteristic characteristic);
    }

    /**
     * The thermometer side: sensor readings, the display unit and device notifications.
     */
    interface ProtocolBinder extends Binder {
        boolean isDeviceNotificationCharacteristic(BluetoothGattCharacteristic characteristic);

        int getDeviceNotificationType(BluetoothGattCharacteristic characteristic);

        byte[] getDeviceNotificationData(BluetoothGattCharacteristic characteristic);

        int getMaxSensorCount();

        Device.Unit getTemperatureDisplayUnit();

        boolean isSensorEnabled(int sensorIndex);

        float getSensorReading(int sensorIndex);

        Sensor.Type getType(int sensorIndex);

        void setTemperatureDisplayUnit(Device.Unit unit);

        boolean isReadingCharacteristicForSensor(BluetoothGattCharacteristic characteristic, int sensorIndex);
    }

    interface RefreshTarget {
        /**
         * Reads the device's settings again.
         */
        void refresh();
    }

    private final GattNameFormatter formatter;
    /**
     * Both collections keep definition order, which is the order names reach the formatter.
     */
    private final Map<UUID, String> serviceNames = new LinkedHashMap<>();
    private final List<CharacteristicInfo> definitions = new ArrayList<>();
    /**
     * Keyed by the characteristic objects of the current gatt, so a delegate belongs to one
     * connection.
     */
    private final Map<BluetoothGattCharacteristic, CharacteristicInfo> found = new LinkedHashMap<>();
    private List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();

    /**
     * The thermometer service of the two-sensor protocols.
     */
    protected final UUID serviceUuid = defineService("Thermometer Service", "45544942-4c55-4554-4845-524db87ad700");

    /**
     * Set by the device: what a settings-changed notification refreshes, and where writes go.
     */
    protected RefreshTarget refreshTarget;
    /**
     * Null until BleDevice sets it; writeCharacteristic does nothing until then.
     */
    BLEAsyncIO io;

    /**
     * Only stores the formatter; subclass fields are initialized after this returns, so the
     * subclass must call initialize() itself once its definitions exist.
     */
    BLEProtocolDelegate(GattNameFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * Gives the formatter the names of everything defined.
     */
    protected void initialize() {
        for (Map.Entry<UUID, String> e : serviceNames.entrySet()) formatter.addName(e.getKey(), e.getValue());
        for (CharacteristicInfo info : definitions) formatter.addName(info.uuid, info.name);
    }

    protected UUID defineService(String name, String uuid) {
        UUID serviceId = UUID.fromString(uuid);
        // Defining the same UUID twice keeps the later name.
        serviceNames.put(serviceId, name);
        return serviceId;
    }

    protected CharacteristicInfo defineCharacteristic(String name, UUID service, String uuid, int properties) {
        CharacteristicInfo info = new CharacteristicInfo(name, service, UUID.fromString(uuid), properties);
        definitions.add(info);
        return info;
    }

    protected BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, CharacteristicInfo info) {
        // A missing service or characteristic gives null and records nothing.
        BluetoothGattService service = gatt.getService(info.service);
        BluetoothGattCharacteristic characteristic = (service == null) ? null : service.getCharacteristic(info.uuid);
        // Recording the match is what later lets hasProperty and onCharacteristicsBound see this
        // characteristic.
        if (characteristic != null) found.put(characteristic, info);
        return characteristic;
    }

    /**
     * Takes the characteristics found since construction as this delegate's set.
     */
    protected void onCharacteristicsBound() {
        // A copy: characteristics found after this call are not included until it is called again.
        characteristics = new ArrayList<>(found.keySet());
        if (ThermaLib.VERBOSE_BLE_LOGGING_ENABLED) {
            for (CharacteristicInfo info : definitions) {
                // Logs only; characteristics absent from the device are simply left out of the
                // set.
                if (!found.containsValue(info)) Log.d("BLEProtocolDelegate", "Not on device: " + info.name);
            }
        }
    }

    public Collection<BluetoothGattCharacteristic> getCharacteristics() {
        return characteristics;
    }

    /**
     * Whether the definition of a bound characteristic carries the given PROPERTY_ flag.
     */
    boolean hasProperty(BluetoothGattCharacteristic characteristic, int property) {
        CharacteristicInfo info = found.get(characteristic);
        // An unfound characteristic gives false; for a definition with READ and NOTIFY, asking for
        // NOTIFY gives true.
        return info != null && (info.properties & property) != 0;
    }

    protected boolean hasValueOfLength(BluetoothGattCharacteristic characteristic, int length) {
        // At least length bytes, so longer values also pass; null characteristics and unread
        // values fail.
        return characteristic != null && characteristic.getValue() != null && characteristic.getValue().length >= length;
    }

    /**
     * IEEE 754 single precision, little-endian like all GATT values.
     */
    protected float getFloatValue(BluetoothGattCharacteristic characteristic, int offset) {
        // wrap throws IndexOutOfBoundsException when fewer than offset + 4 bytes exist, and a null
        // value throws NullPointerException.
        return ByteBuffer.wrap(characteristic.getValue(), offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /**
     * Null until the characteristic has been read.
     */
    protected String getStringValue(BluetoothGattCharacteristic characteristic) {
        // Decodes the whole value from byte 0.
        return (characteristic == null) ? null : characteristic.getStringValue(0);
    }

    protected void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Dropped while no io is set.
        if (io != null) io.writeCharacteristic(characteristic);
    }

    /**
     * The leading number of a revision string: "2.1" and "HW2" give 2; no digits give 0.
     */
    static int parseRevision(String revision) {
        // Skips everything before the first digit, then reads digits until any other character:
        // "HW2" skips H and W and gives 2; "2.1" stops at the dot.
        int i = 0;
        while (i < revision.length() && !Character.isDigit(revision.charAt(i))) i++;
        int value = 0;
        while (i < revision.length() && Character.isDigit(revision.charAt(i))) {
            value = value * 10 + (revision.charAt(i++) - '0');
        }
        return value;
    }
}

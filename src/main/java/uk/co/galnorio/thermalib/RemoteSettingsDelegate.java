/*
 * Reads a two-sensor remote device over one custom GATT service, binding its instrument settings,
 * command notification and per-sensor settings and reading characteristics, then decoding their
 * cached values on request. The display unit and the second sensor's enable flag come from bytes 0
 * and 5 of the instrument settings, while each sensor's type comes from byte 15 of that sensor's
 * own settings characteristic. Readings come straight from getFloatValue with no enable or range
 * check, and -9999 only when the value is too short or all 0xFF. Notification codes 1 to 3 pass
 * through and every other code gives 0.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class RemoteSettingsDelegate extends BLEProtocolDelegate implements BLEProtocolDelegate.ProtocolBinder {

    RemoteSettingsDelegate(GattNameFormatter formatter) {
        super(formatter);
        initialize();
    }

    /**
     * A sensor is added only when its settings characteristic is found, and its reading
     * characteristic, possibly null, goes in at the same position, so positions follow the order
     * sensors are found rather than sensor numbers.
     */
    public void bindCharacteristics(BluetoothGatt gatt) {
        this.instrumentSettingsCharacteristic = findCharacteristic(gatt, instrumentSettingsInfo);
        this.notificationCharacteristic = findCharacteristic(gatt, commandsNotificationsInfo);
        for (int i = 0; i < sensorSettingsInfos.length; i++) {
            BluetoothGattCharacteristic sensorSettings = findCharacteristic(gatt, sensorSettingsInfos[i]);
            if (sensorSettings != null) { // may not be present
                sensorSettingsCharacteristics.add(sensorSettings);
                readingCharacteristics.add(findCharacteristic(gatt, sensorReadingInfos[i]));
            }
        }
    }

    /**
     * Binds first, then calls onCharacteristicsBound, so that call sees the fields already set.
     */
    @Override
    public void setCharacteristics(BluetoothGatt gatt) {
        bindCharacteristics(gatt);
        onCharacteristicsBound();
    }

    @Override
    public UUID[] getRequiredServices() {
        return requiredServiceUuids;
    }

    @Override
    public boolean isDeviceNotificationCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic == notificationCharacteristic;
    }

    /**
     * Reads an unsigned 16-bit code from the first two bytes, so the value needs at least two
     * bytes. Example: code 5 gives 0, the same answer as code 0 or a characteristic that is not
     * the bound notification one.
     */
    @Override
    public int getDeviceNotificationType(BluetoothGattCharacteristic characteristic) {
        int intValue = 0;
        if (characteristic == notificationCharacteristic) {
            intValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                switch (intValue) {
                    case 1: return 1;
                    case 2: return 2;
                    case 3: return 3;
                    default: break;
                }
            return 0;
        }
        return 0;
    }

    @Override
    public byte[] getDeviceNotificationData(BluetoothGattCharacteristic characteristic) {
        return ByteConstants.NOTIFICATION_DATA;
    }

    @Override
    public int getMaxSensorCount() {
        return sensorSettingsCharacteristics.size();
    }

    /**
     * Only a first byte of exactly 1 means Fahrenheit; any other byte, or a value failing the
     * one-byte check, gives Celsius.
     */
    @Override
    public Device.Unit getTemperatureDisplayUnit() {
        Device.Unit unit = Device.Unit.CELSIUS;
        if (hasValueOfLength(instrumentSettingsCharacteristic, 1)) {
            final byte[] value = instrumentSettingsCharacteristic.getValue();
            unit = (value[0] == 1) ? Device.Unit.FAHRENHEIT : Device.Unit.CELSIUS;
        }
        return unit;
    }

    /*
     * Sensor 1 is always enabled if available;
     * Sensor 2 could be independently enabled/disabled
     */
    @Override
    public boolean isSensorEnabled(int sensorIndex) {
        // Index 0 is true without reading anything. Index 1, and any negative index, is enabled
        // only when the settings pass the six-byte check and byte 5 equals 1; indexes above 1 are
        // false.
        if (sensorIndex == 0)
            return true;
        if (sensorIndex <= 1 && hasValueOfLength(instrumentSettingsCharacteristic, 6))
            return (instrumentSettingsCharacteristic.getValue()[5] == 1);
        return false;
    }

    /**
     * sensorIndex must be below the number of sensors bound, or List.get throws
     * IndexOutOfBoundsException. A disabled sensor still returns its cached value here.
     */
    @Override
    public float getSensorReading(int sensorIndex) {
        final BluetoothGattCharacteristic readingCharacteristic = readingCharacteristics.get(sensorIndex);
        if (hasValueOfLength(readingCharacteristic, 4)) {
            final byte[] readingValue = readingCharacteristic.getValue();
            // an all-0xFF value carries no reading
            if (!ThermaUtils.regionMatches(readingValue, 0, emptyMarkerB, 0, emptyMarkerB.length))
                return getFloatValue(readingCharacteristic, 0);
        }
        return -9999.0F;
    }


    /**
     * The whole of byte 15 of the sensor's settings is compared, not a nibble, so only 0x01 gives
     * K thermocouple and a byte such as 0x11 gives unknown. The size check keeps the lookup inside
     * the list when fewer sensors were bound, and a value failing the 16-byte check also gives
     * unknown.
     */
    @Override
    public Sensor.Type getType(int sensorIndex) {
        Sensor.Type type = Sensor.Type.INPUT_TYPE_UNKNOWN;
        if (isValidSensorIndex(sensorIndex) && sensorSettingsCharacteristics.size() > sensorIndex) {
            final BluetoothGattCharacteristic settingsCharacteristic = sensorSettingsCharacteristics.get(sensorIndex);
            if (hasValueOfLength(settingsCharacteristic, 16)) {
                int iTempType = settingsCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 15);
                switch (iTempType) {
                    case 0x01:
                        type = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE;
                        break;
                    default:
                        type = Sensor.Type.INPUT_TYPE_UNKNOWN;
                }
            }
        }
        return type;
    }

    /**
     * Celsius maps to 0 and Fahrenheit to 1; any other unit maps to 255 and is dropped below.
     */
    @Override
    public void setTemperatureDisplayUnit(Device.Unit unit) {
        int unitValue;
        switch (unit) {
            case CELSIUS: unitValue = 0; break;
            case FAHRENHEIT: unitValue = 1; break;
            default: unitValue = 255; break;
        }
        // Nothing is written while the cached value fails the one-byte check, so a write always
        // carries the device's other settings bytes back unchanged with only byte 0 replaced.
        if (unitValue > 1 || !hasValueOfLength(instrumentSettingsCharacteristic, 1))
            return;
        byte[] value = instrumentSettingsCharacteristic.getValue();
        value[0] = (byte) unitValue;
        instrumentSettingsCharacteristic.setValue(value);
        writeCharacteristic(instrumentSettingsCharacteristic);
    }

    @Override
    public boolean isReadingCharacteristicForSensor(BluetoothGattCharacteristic characteristic, int sensorIndex) {
        // indexOf gives the first position holding the characteristic, or -1 when absent, so the
        // answer depends on the order sensors were bound.
        int index = readingCharacteristics.indexOf(characteristic);
        return index == sensorIndex;
    }



    private boolean isValidSensorIndex(int sensorIndex) {
        return (sensorIndex >= 0) && (sensorIndex < 2);
    }

    /**
     * -1 is the signed byte form of 0xFF; emptyMarkerB is the one compared against the start of
     * each reading.
     */
    private static final byte[] emptyMarkerA = {-1, -1, -1, -1};
    private static final byte[] emptyMarkerB = {-1, -1, -1, -1};


    private BluetoothGattCharacteristic notificationCharacteristic;
    /**
     * Grows in step with sensorSettingsCharacteristics and may hold null where a reading
     * characteristic was not found.
     */
    private List<BluetoothGattCharacteristic> readingCharacteristics = new ArrayList<>();
    private List<BluetoothGattCharacteristic> sensorSettingsCharacteristics = new ArrayList<>();

    private BluetoothGattCharacteristic instrumentSettingsCharacteristic;

    private final CharacteristicInfo sensor1ReadingInfo = defineCharacteristic("Sensor 1 Reading", serviceUuid, "45544942-4c55-4554-4845-524db87ad701", CharacteristicInfo.PROPERTY_READ | CharacteristicInfo.PROPERTY_NOTIFY);
    private final CharacteristicInfo sensor2ReadingInfo = defineCharacteristic("Sensor 2 Reading", serviceUuid, "45544942-4c55-4554-4845-524db87ad703", CharacteristicInfo.PROPERTY_READ | CharacteristicInfo.PROPERTY_NOTIFY);

    private final CharacteristicInfo commandsNotificationsInfo = defineCharacteristic("Commands+Notifications", serviceUuid, "45544942-4c55-4554-4845-524db87ad705", CharacteristicInfo.PROPERTY_READ | CharacteristicInfo.PROPERTY_WRITE | CharacteristicInfo.PROPERTY_NOTIFY);
    private final CharacteristicInfo sensor1SettingsInfo = defineCharacteristic("Sensor 1 User RemoteSettings", serviceUuid, "45544942-4c55-4554-4845-524db87ad707", CharacteristicInfo.PROPERTY_READ | CharacteristicInfo.PROPERTY_WRITE);
    private final CharacteristicInfo sensor2SettingsInfo = defineCharacteristic("Sensor 2 User RemoteSettings", serviceUuid, "45544942-4c55-4554-4845-524db87ad708", CharacteristicInfo.PROPERTY_READ | CharacteristicInfo.PROPERTY_WRITE);
    private final CharacteristicInfo instrumentSettingsInfo = defineCharacteristic("Instrument RemoteSettings", serviceUuid, "45544942-4c55-4554-4845-524db87ad709", CharacteristicInfo.PROPERTY_READ | CharacteristicInfo.PROPERTY_WRITE);

    /**
     * Index i of both arrays describes the same sensor; bindCharacteristics walks them together.
     */
    private final CharacteristicInfo[] sensorSettingsInfos = new CharacteristicInfo[] { sensor1SettingsInfo, sensor2SettingsInfo };
    private final CharacteristicInfo[] sensorReadingInfos = new CharacteristicInfo[] { sensor1ReadingInfo, sensor2ReadingInfo };

    private final UUID[] requiredServiceUuids = new UUID[] { serviceUuid };
}

/*
 * Drives a two-sensor thermometer protocol over one custom GATT service, decoding the cached
 * values of its instrument settings, command notification and per-sensor characteristics. Byte 0
 * of the instrument settings holds the display unit, byte 5 enables the second sensor, and the
 * nibbles of byte 6 give each sensor's type, with an infrared code recognised besides the two
 * thermocouple codes. The reading list always gets one slot per sensor number, which
 * getSensorReading relies on when it indexes it. Readings pass through isSensorEnabled and
 * validateReading, with -9999 for anything missing, disabled, blank or out of range, and
 * setTemperatureDisplayUnit writes byte 0 back to the device.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class DualSensorDelegateV2 extends BLEProtocolDelegate implements BLEProtocolDelegate.ProtocolBinder {

    /**
     * The field initialisers, which define the characteristics from serviceUuid, run between super
     * and initialize.
     */
    DualSensorDelegateV2(GattNameFormatter formatter) {
        super(formatter);
        initialize();
    }

    /**
     * A sensor is bound only when its settings characteristic is found. Its reading takes the list
     * position of its sensor number, left null when the settings characteristic is missing.
     */
    public void bindCharacteristics(BluetoothGatt gatt) {
        this.instrumentSettingsCharacteristic = findCharacteristic(gatt, instrumentSettingsInfo);
        this.trimSettingsCharacteristic = findCharacteristic(gatt, trimSettingsInfo);

        this.notificationCharacteristic = findCharacteristic(gatt, commandsNotificationsInfo);
        for (int i = 0; i < sensorSettingsInfos.length; i++) {
            BluetoothGattCharacteristic sensorSettings = findCharacteristic(gatt, sensorSettingsInfos[i]);
            if (sensorSettings != null) { // may not be present
                sensorSettingsCharacteristics.add(sensorSettings);
                // Added even if null, keeping one slot per sensor.
                readingCharacteristics.add(findCharacteristic(gatt, sensorReadingInfos[i]));
            } else {
                readingCharacteristics.add(null);
            }
        }
    }

    @Override
    public void setCharacteristics(BluetoothGatt gatt) {
        // Binds first, then calls onCharacteristicsBound, so that call sees the fields already
        // set.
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
     * The value is read as an unsigned 16-bit code from the first two bytes, so it needs at least
     * two bytes. Codes 0 to 4 pass through, code 5 first asks refreshTarget to refresh and then
     * gives 8, and any other code gives 6; a characteristic other than the bound notification one
     * gives 0. Example: code 9 returns 6.
     */
    @Override
    public int getDeviceNotificationType(BluetoothGattCharacteristic characteristic) {
        int intValue = 0;
        if (characteristic == notificationCharacteristic) {
            intValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                switch (intValue) {
                    case 0: return 0;
                    case 1: return 1;
                    case 2: return 2;
                    case 3: return 3;
                    case 4: return 4;
                    case 5: refreshTarget.refresh(); return 8;
                    default: break;
                }
            return 6;
        }
        return 0;
    }

    @Override
    public byte[] getDeviceNotificationData(BluetoothGattCharacteristic characteristic) {
        return ByteConstants.NOTIFICATION_DATA;
    }

    /**
     * Counts only sensors whose settings were found, so it can be lower than the two reading slots
     * added per bind.
     */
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

    /**
     * Index 0 is true without reading anything. Index 1, and any negative index, is enabled only
     * when the settings pass the six-byte check and byte 5 equals 1; indexes above 1 are false.
     */
    @Override
    public boolean isSensorEnabled(int sensorIndex) {
        if (sensorIndex == 0)
            return true;
        if (sensorIndex <= 1 && hasValueOfLength(instrumentSettingsCharacteristic, 6))
            return (instrumentSettingsCharacteristic.getValue()[5] == 1);
        return false;
    }

    /**
     * Gives -9999 when the index is outside 0 to 1, the sensor is disabled, the value fails the
     * four-byte check, or all four bytes are 0xFF; otherwise the float at offset 0 goes through
     * validateReading.
     */
    @Override
    public float getSensorReading(int sensorIndex) {
        if ((!isValidSensorIndex(sensorIndex)) || (!isSensorEnabled(sensorIndex)))
            return -9999.0F;
        // bindCharacteristics adds a slot for both sensors, so indexes 0 and 1 stay inside the
        // list once setCharacteristics has run; before any bind the list is empty and get throws
        // IndexOutOfBoundsException.
        final BluetoothGattCharacteristic readingCharacteristic = readingCharacteristics.get(sensorIndex);
        if (hasValueOfLength(readingCharacteristic, 4)) {
            final byte[] readingValue = readingCharacteristic.getValue();
            // an all-0xFF value carries no reading
            if (!ThermaUtils.regionMatches(readingValue, 0, emptyMarkerB, 0, emptyMarkerB.length))
                return validateReading(getFloatValue(readingCharacteristic, 0), "Reading", sensorIndex);
        }
        return -9999.0F;
    }

    // -9999 marks an invalid reading
    private float validateReading(float reading, String dataName, int sensorIndex) {

        // The range comes from the type getType decodes for this sensor. If that range were 0 to
        // 100, a reading of 150 would become -9999 and 100 would pass.
        final Sensor.Range typeRange = getType(sensorIndex).getRange();

        if ((reading < typeRange.low || reading > typeRange.high) && reading != -9999.0F) {
            return -9999.0F;
        }
        return reading;
    }

    /**
     * Byte 6 holds sensor 0's type in its low nibble and sensor 1's in its high nibble; the shift
     * brings the high nibble down before the mask. Example: 0x31 gives K thermocouple for sensor 0
     * and infrared for sensor 1. An invalid index, a value failing the seven-byte check, or any
     * other nibble gives unknown.
     */
    @Override
    public Sensor.Type getType(int sensorIndex) {
        Sensor.Type type = Sensor.Type.INPUT_TYPE_UNKNOWN;
        if (isValidSensorIndex(sensorIndex)) {
            if (hasValueOfLength(instrumentSettingsCharacteristic, 7)) {
                int iTempType = instrumentSettingsCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
                if (sensorIndex == 1)
                    iTempType = iTempType >> 4;
                switch (iTempType & 0x0f) {
                    case 0x01:
                        type = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE;
                        break;
                    case 0x02:
                        type = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE_FIXED;
                        break;
                    case 0x03:
                        type = Sensor.Type.INPUT_TYPE_INFRARED_TYPE_1;
                        break;
                    default:
                        type = Sensor.Type.INPUT_TYPE_UNKNOWN;
                }
            }
        }
        return type;
    }

    /**
     * Celsius maps to 0 and Fahrenheit to 1; any other unit maps to 255 and is dropped below, as
     * is an unbound characteristic.
     */
    @Override
    public void setTemperatureDisplayUnit(Device.Unit unit) {
        int unitValue;
        switch (unit) {
            case CELSIUS: unitValue = 0; break;
            case FAHRENHEIT: unitValue = 1; break;
            default: unitValue = 255; break;
        }
        if (unitValue > 1 || instrumentSettingsCharacteristic == null)
            return;
        // Reusing the cached value sends the other settings bytes back as they were; with no
        // cached value a single-byte array is written instead.
        byte[] value = instrumentSettingsCharacteristic.getValue();
        if (value == null || value.length < 1)
            value = new byte[1];
        value[0] = (byte) unitValue;
        instrumentSettingsCharacteristic.setValue(value);
        writeCharacteristic(instrumentSettingsCharacteristic);
    }

    /**
     * Because missing sensors leave null slots, passing null matches the first such slot, so null
     * with index 0 is true when sensor 1 was not found.
     */
    @Override
    public boolean isReadingCharacteristicForSensor(BluetoothGattCharacteristic characteristic, int sensorIndex) {
        // -1 when the characteristic is not bound. The position is the sensor number.
        int index = readingCharacteristics.indexOf(characteristic);
        return index == sensorIndex;
    }



    /**
     * Accepts only 0 and 1, matching the two slots bindCharacteristics adds.
     */
    private boolean isValidSensorIndex(int sensorIndex) {
        return (sensorIndex >= 0) && (sensorIndex < 2);
    }

    /**
     * Four 0xFF bytes; emptyMarkerB is the one compared against the start of each reading.
     */
    private static final byte[] emptyMarkerA = { (byte) 255, (byte) 255, (byte) 255, (byte) 255 };
    private static final byte[] emptyMarkerB = { (byte) 255, (byte) 255, (byte) 255, (byte) 255 };

    private static final java.nio.charset.Charset utf8 = java.nio.charset.StandardCharsets.UTF_8;

    private BluetoothGattCharacteristic notificationCharacteristic;
    /**
     * Holds exactly two entries per bind, indexed by sensor number, with null where a sensor or
     * its reading characteristic is missing.
     */
    private List<BluetoothGattCharacteristic> readingCharacteristics = new ArrayList<>();
    private List<BluetoothGattCharacteristic> sensorSettingsCharacteristics = new ArrayList<>();

    private BluetoothGattCharacteristic trimSettingsCharacteristic;
    private BluetoothGattCharacteristic instrumentSettingsCharacteristic;

    final CharacteristicInfo sensor1ReadingInfo = defineCharacteristic("Sensor 1 Reading", serviceUuid, "45544942-4c55-4554-4845-524db87ad701", CharacteristicInfo.PROPERTY_READ | CharacteristicInfo.PROPERTY_NOTIFY);
    final CharacteristicInfo sensor2ReadingInfo = defineCharacteristic("Sensor 2 Reading", serviceUuid, "45544942-4c55-4554-4845-524db87ad703", CharacteristicInfo.PROPERTY_READ | CharacteristicInfo.PROPERTY_NOTIFY);

    final CharacteristicInfo commandsNotificationsInfo = defineCharacteristic("Commands+Notifications", serviceUuid, "45544942-4c55-4554-4845-524db87ad705", CharacteristicInfo.PROPERTY_READ | CharacteristicInfo.PROPERTY_WRITE | CharacteristicInfo.PROPERTY_NOTIFY);
    final CharacteristicInfo sensor1SettingsInfo = defineCharacteristic("Sensor 1 User Settings", serviceUuid, "45544942-4c55-4554-4845-524db87ad707", CharacteristicInfo.PROPERTY_READ | CharacteristicInfo.PROPERTY_WRITE);
    final CharacteristicInfo sensor2SettingsInfo = defineCharacteristic("Sensor 2 User Settings", serviceUuid, "45544942-4c55-4554-4845-524db87ad708", CharacteristicInfo.PROPERTY_READ | CharacteristicInfo.PROPERTY_WRITE);
    final CharacteristicInfo instrumentSettingsInfo = defineCharacteristic("Instrument Settings", serviceUuid, "45544942-4c55-4554-4845-524db87ad709", CharacteristicInfo.PROPERTY_READ | CharacteristicInfo.PROPERTY_WRITE);
    final CharacteristicInfo trimSettingsInfo = defineCharacteristic("TrimSettings", serviceUuid, "45544942-4c55-4554-4845-524db87ad70a", CharacteristicInfo.PROPERTY_READ | CharacteristicInfo.PROPERTY_WRITE);

    /**
     * Index i of both arrays describes the same sensor; bindCharacteristics walks them together.
     */
    final CharacteristicInfo[] sensorSettingsInfos = new CharacteristicInfo[] { sensor1SettingsInfo, sensor2SettingsInfo };
    final CharacteristicInfo[] sensorReadingInfos = new CharacteristicInfo[] { sensor1ReadingInfo, sensor2ReadingInfo };

    private final UUID[] requiredServiceUuids = new UUID[] { serviceUuid };
}

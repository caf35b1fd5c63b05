/*
 * Binds the device information and battery characteristics of a connected GATT device and answers
 * serial number, model, revision and battery queries from the values those characteristics hold.
 * setCharacteristics finds each characteristic through findCharacteristic, using the
 * CharacteristicInfo definitions built in the field initialisers, and then calls
 * onCharacteristicsBound. checkUpgrade is fed characteristics one at a time and keeps the hardware
 * and software revision strings, yielding a parsed hardware version only once both have been
 * cached since the last bind. The service UUIDs are declared before the characteristic definitions
 * that use them, because field initialisers run from top to bottom.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Collection;
import java.util.UUID;

class DeviceInfoDelegate extends BLEProtocolDelegate implements BLEProtocolDelegate.BaseBinder, BLEProtocolDelegate.Binder
{
    protected static String TAG = BLEProtocolDelegate.class.getSimpleName();

    /**
     * super runs first, then every field initialiser below, then initialize, so all the service
     * and characteristic definitions exist by the time initialize is called.
     */
    DeviceInfoDelegate(GattNameFormatter formatter) {
        super(formatter);
        initialize();
    }

    /**
     * Only the very object bound for the hardware or software revision refreshes that cached
     * string; any other characteristic just re-checks the cache. The software string only gates
     * the result, which is parseRevision of the hardware string. Example: the hardware read
     * arrives first and gives -1, then the software read arrives and the parsed hardware revision
     * comes back.
     */
    @Override
    public int checkUpgrade(BluetoothGattCharacteristic characteristic) {
        if (characteristic == hardwareRevisionCharacteristic)
            hardwareRevision = getHardwareRevision();
        else if (characteristic == softwareRevisionCharacteristic)
            softwareRevision = getSoftwareRevision();

        // -1 until both revisions have been read
        if ((hardwareRevision == null) | (softwareRevision == null))
            return -1;
        int hwVersion = BLEProtocolDelegate.parseRevision(hardwareRevision);
        return hwVersion;
    }

    /**
     * findCharacteristic may leave any field null when the device lacks it; getBatteryLevel checks
     * for that, while the string getters hand the field to getStringValue. Clearing both revisions
     * makes checkUpgrade wait for fresh reads after every bind.
     */
    public void bindCharacteristics(BluetoothGatt gatt) {
        serialNumberCharacteristic = findCharacteristic(gatt, serialNumberInfo);
        modelNumberCharacteristic = findCharacteristic(gatt, modelNumberInfo);
        manufacturerCharacteristic = findCharacteristic(gatt, manufacturerNameInfo);
        hardwareRevisionCharacteristic = findCharacteristic(gatt, hardwareRevisionInfo);
        firmwareRevisionCharacteristic = findCharacteristic(gatt, firmwareRevisionInfo);
        softwareRevisionCharacteristic = findCharacteristic(gatt, softwareRevisionInfo);
        batteryLevelCharacteristic = findCharacteristic(gatt, batteryLevelInfo);
        softwareRevision = null;
        hardwareRevision = null;
    }

    /**
     * Binds first, then calls onCharacteristicsBound, so that call runs with the fields already
     * set.
     */
    @Override
    public void setCharacteristics(BluetoothGatt gatt) {
        bindCharacteristics(gatt);
        onCharacteristicsBound();
    }

    @Override
    public Collection<BluetoothGattCharacteristic> getCharacteristics()
    {
        return super.getCharacteristics();
    }

    /**
     * Gives 0 when the characteristic is unbound or its value fails hasValueOfLength for one byte,
     * so 0 also covers an unknown level. Otherwise byte 0 is read unsigned, so a raw 0x64 gives
     * 100.
     */
    @Override
    public int getBatteryLevel() {
        if (batteryLevelCharacteristic == null || !hasValueOfLength(batteryLevelCharacteristic, 1))
            return 0;
        return batteryLevelCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    @Override
    public String getSerialNumber() {
        return getStringValue(serialNumberCharacteristic);
    }

    @Override
    public String getModelNumber() {
        return getStringValue(modelNumberCharacteristic);
    }

    public String getHardwareRevision() {
        return getStringValue(hardwareRevisionCharacteristic);
    }

    public String getSoftwareRevision() {
        return getStringValue(softwareRevisionCharacteristic);
    }

    /**
     * Returns the field's own array, so a caller that changes it changes what this delegate
     * reports.
     */
    @Override
    public UUID[] getRequiredServices() {
        return requiredServiceUuids;
    }

    /**
     * Compares object identity with the characteristic found at binding, not UUIDs.
     */
    @Override
    public boolean isBatteryNotificationCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic == batteryLevelCharacteristic;
    }

    /**
     * Set by bindCharacteristics; each stays null while the device has no matching characteristic.
     */
    private BluetoothGattCharacteristic serialNumberCharacteristic;
    private BluetoothGattCharacteristic modelNumberCharacteristic;
    private BluetoothGattCharacteristic manufacturerCharacteristic;
    private BluetoothGattCharacteristic hardwareRevisionCharacteristic;
    private BluetoothGattCharacteristic firmwareRevisionCharacteristic;
    private BluetoothGattCharacteristic softwareRevisionCharacteristic;
    private BluetoothGattCharacteristic batteryLevelCharacteristic;

    /**
     * Stays null until checkUpgrade sees the matching characteristic. Rebinding resets it to null.
     */
    private String softwareRevision = null;
    private String hardwareRevision = null;

    private final UUID genericAccessServiceUuid = defineService("Generic Access Service", "00001800-0000-1000-8000-00805f9b34fb");
    private final UUID genericAttributeServiceUuid = defineService("Generic Attribute Service", "00001801-0000-1000-8000-00805f9b34fb");
    private final UUID batteryServiceUuid = defineService("Battery Service", "0000180f-0000-1000-8000-00805f9b34fb");
    private final UUID deviceInformationServiceUuid = defineService("Device Information Service", "0000180a-0000-1000-8000-00805f9b34fb");

    private final CharacteristicInfo serialNumberInfo = defineCharacteristic("Serial Number", deviceInformationServiceUuid, "00002a25-0000-1000-8000-00805f9b34fb", CharacteristicInfo.PROPERTY_READ);
    private final CharacteristicInfo modelNumberInfo = defineCharacteristic("Model Number", deviceInformationServiceUuid, "00002a24-0000-1000-8000-00805f9b34fb", CharacteristicInfo.PROPERTY_READ);
    private final CharacteristicInfo manufacturerNameInfo = defineCharacteristic("Manufacturer name", deviceInformationServiceUuid, "00002a29-0000-1000-8000-00805f9b34fb", CharacteristicInfo.PROPERTY_READ);
    private final CharacteristicInfo hardwareRevisionInfo = defineCharacteristic("Hardware Revision", deviceInformationServiceUuid, "00002a27-0000-1000-8000-00805f9b34fb", CharacteristicInfo.PROPERTY_READ);
    private final CharacteristicInfo firmwareRevisionInfo = defineCharacteristic("Firmware Revision", deviceInformationServiceUuid, "00002a26-0000-1000-8000-00805f9b34fb", CharacteristicInfo.PROPERTY_READ);
    private final CharacteristicInfo softwareRevisionInfo = defineCharacteristic("Software Revision", deviceInformationServiceUuid, "00002a28-0000-1000-8000-00805f9b34fb", CharacteristicInfo.PROPERTY_READ);

    /**
     * Battery level is the one characteristic here defined with notify as well as read.
     */
    private final CharacteristicInfo batteryLevelInfo = defineCharacteristic("Battery Level", batteryServiceUuid, "00002a19-0000-1000-8000-00805f9b34fb", CharacteristicInfo.PROPERTY_READ | CharacteristicInfo.PROPERTY_NOTIFY);

    /**
     * All four services are reported together by getRequiredServices.
     */
    private final UUID[] requiredServiceUuids = { genericAccessServiceUuid, genericAttributeServiceUuid, batteryServiceUuid, deviceInformationServiceUuid};
}

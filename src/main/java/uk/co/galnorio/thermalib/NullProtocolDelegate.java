/*
 * Implements both binder interfaces with fixed answers and no state: binding and setting the unit
 * do nothing, no characteristic ever matches, counts, battery, upgrade check and readings are 0,
 * strings are empty, the unit is Celsius and every type is unknown. getRequiredServices and
 * getDeviceNotificationData build a new empty array on each call.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

class NullProtocolDelegate implements BLEProtocolDelegate.BaseBinder, BLEProtocolDelegate.ProtocolBinder {

    @Override
    public int checkUpgrade(BluetoothGattCharacteristic characteristic) { return 0; }
    @Override
    public int getBatteryLevel() { return 0; }
    @Override
    public UUID[] getRequiredServices() { return new UUID[0]; }
    @Override
    public String getSerialNumber() { return ""; }
    @Override
    public String getModelNumber() { return ""; }
    @Override
    public boolean isBatteryNotificationCharacteristic(BluetoothGattCharacteristic characteristic) { return false; }

    @Override
    public void setCharacteristics(BluetoothGatt gatt) { }

    @Override
    public boolean isDeviceNotificationCharacteristic(BluetoothGattCharacteristic characteristic) { return false; }
    @Override
    public int getDeviceNotificationType(BluetoothGattCharacteristic characteristic) { return 0; }
    @Override
    public byte[] getDeviceNotificationData(BluetoothGattCharacteristic characteristic) { return new byte[0]; }
    @Override
    public int getMaxSensorCount() { return 0; }
    @Override
    public Device.Unit getTemperatureDisplayUnit() { return Device.Unit.CELSIUS; } // default
    @Override
    public boolean isSensorEnabled(int sensorIndex) { return false; }
    /**
     * Returns 0.0 rather than the -9999 that the other delegates in this package use for a missing
     * reading.
     */
    @Override
    public float getSensorReading(int sensorIndex) { return 0.0F; }
    @Override
    public Sensor.Type getType(int sensorIndex) { return Sensor.Type.INPUT_TYPE_UNKNOWN; }
    @Override
    public void setTemperatureDisplayUnit(Device.Unit unit) { }
    @Override
    public boolean isReadingCharacteristicForSensor(BluetoothGattCharacteristic characteristic, int sensorIndex) { return false; }
}

/*
 * The asynchronous GATT operations that protocol delegates issue; BleDevice gives them its command
 * queue through this type.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

interface BLEAsyncIO {

    void writeCharacteristic(BluetoothGattCharacteristic characteristic);

    void writeDescriptor(BluetoothGattDescriptor descriptor);

    void readCharacteristic(BluetoothGattCharacteristic characteristic);
}

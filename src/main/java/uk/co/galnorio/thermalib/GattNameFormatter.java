/*
 * Builds log labels for GATT characteristics and descriptors from a UUID-to-name table that
 * addName fills.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names GATT attributes for log lines, from the names the protocol delegates define.
 */
class GattNameFormatter {

    private final Map<UUID, String> names = new ConcurrentHashMap<>();

    void addName(UUID uuid, String name) {
        names.put(uuid, name);
    }

    private String formatUuid(UUID uuid) {
        String name = names.get(uuid);
        // A known UUID shows as its name with the UUID in parentheses; an unknown one shows as the
        // bare UUID.
        return (name == null) ? uuid.toString() : name + " (" + uuid + ")";
    }

    public String formatCharacteristic(BluetoothGattCharacteristic characteristic) {
        return formatUuid(characteristic.getUuid());
    }

    public String formatDescriptor(BluetoothGattDescriptor descriptor) {
        // A descriptor is labelled by its own UUID, which is not looked up, followed by the label
        // of its characteristic.
        return descriptor.getUuid() + " of " + formatCharacteristic(descriptor.getCharacteristic());
    }
}

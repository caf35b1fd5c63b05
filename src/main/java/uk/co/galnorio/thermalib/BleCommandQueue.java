/*
 * Turns GATT read and write requests into command objects handed to the inherited submit, each
 * command making the actual BluetoothGatt call in execute and logging the outcome it is given in
 * reportStatus. All commands share the one BluetoothGatt and name formatter passed at
 * construction. Every instance gets its own id from a class-wide counter, so log lines from
 * several queues can be told apart. A characteristic write snapshots the value at request time,
 * while reads and descriptor writes use the object as it stands when execute runs.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.Arrays;

import uk.co.galnorio.thermalib.util.CommandQueue;

class BleCommandQueue extends CommandQueue implements BLEAsyncIO {

    private final BluetoothGatt gatt;
    private final GattNameFormatter gattNames;
    private final int queueId;
    /**
     * Shared across all instances; read and advanced only inside nextId.
     */
    private static int idCounter;

    /**
     * Synchronized on the class so two queues built at once never receive the same id; ids start
     * at 0 and rise by one per construction.
     */
    private static synchronized int nextId() {
        int id = idCounter;
        idCounter = idCounter + 1;
        return id;
    }

    BleCommandQueue(BluetoothGatt gatt, GattNameFormatter gattNames) {
        this.gatt = gatt;
        this.gattNames = gattNames;
        queueId = nextId();
    }

    private void logCharacteristicStatus(String name, BluetoothGattCharacteristic chara, CommandQueue.Status st) {
        logStatus("characteristic " + name, formatCharacteristic(chara), st);
    }

    private String formatCharacteristic(BluetoothGattCharacteristic chara) {
        return gattNames.formatCharacteristic(chara);
    }

    private void logDescriptorStatus(String name, BluetoothGattDescriptor desc, Status st) {
        logStatus("descriptor " + name, formatDescriptor(desc), st);
    }

    private String formatDescriptor(BluetoothGattDescriptor desc) {
        return gattNames.formatDescriptor(desc);
    }

    /**
     * Does nothing unless verbose BLE logging is on. Example: a queued characteristic write on
     * queue 0 holding two commands logs at debug level as qid=0, qsiz=2, characteristic
     * write:QUEUED: followed by the formatted characteristic. FAILED and QUEUE_REJECTED are logged
     * at error level instead.
     */
    private void logStatus(String opname, String gattdesc, CommandQueue.Status st) {
        if (ThermaLib.VERBOSE_BLE_LOGGING_ENABLED) {
            boolean iserr = false;
            // Kept if the status matches none of the four cases.
            String code = "NONE STATUS";

            switch (st) {
                case SUCCEEDED:
                    code = "ACCEPTED";
                    break;
                case FAILED:
                    code = "REJECTED";
                    iserr = true;
                    break;
                case QUEUE_ACCEPTED:
                    code = "QUEUED";
                    break;
                case QUEUE_REJECTED:
                    code = "Q REJECTED";
                    iserr = true;
                    break;
            }
            String fulldesc = String.format("qid=%d, qsiz=%d, %s:%s:%s", queueId, size(), opname, code, gattdesc);
            if (iserr) {
                Log.e("BLECommandQueue", fulldesc);
            } else {
                Log.d("BLECommandQueue", fulldesc);
            }
        }
    }

    @Override
    public void writeCharacteristic(final BluetoothGattCharacteristic chara) {
        submit(new WriteCharacteristicCommand(chara));
    }

    private class WriteCharacteristicCommand extends AsyncCommand {

        private final BluetoothGattCharacteristic characteristic;
        private final byte[] value;

        WriteCharacteristicCommand(BluetoothGattCharacteristic chara) {
            characteristic = chara;
            // Take a copy of the value at submit time; it is set back on the characteristic when executed
            final byte[] originalValue = characteristic.getValue();
            value = Arrays.copyOf(originalValue, originalValue.length);
        }

        @Override
        public boolean execute() {
            characteristic.setValue(value);
            // The return value only tells whether the request was accepted for sending, not that
            // the remote write completed.
            boolean accepted = gatt.writeCharacteristic(characteristic);
            if (!accepted) Log.e("BLECommandQueue", "Gatt.writeCharacteristic failed");
            return accepted;
        }

        @Override
        public void reportStatus(Status st) {
            logCharacteristicStatus("write", characteristic, st);
        }
    }

    @Override
    public void writeDescriptor(final BluetoothGattDescriptor desc) {
        submit(new WriteDescriptorCommand(desc));
    }

    private class WriteDescriptorCommand extends AsyncCommand {

        private final BluetoothGattDescriptor descriptor;

        WriteDescriptorCommand(BluetoothGattDescriptor desc) {
            descriptor = desc;
        }

        @Override
        public boolean execute() {
            // No copy of the descriptor value is taken, so whatever value it holds when this runs
            // is what gets written.
            return gatt.writeDescriptor(descriptor);
        }

        @Override
        public void reportStatus(Status st) {
            logDescriptorStatus("write", descriptor, st);
        }
    }

    @Override
    public void readCharacteristic(final BluetoothGattCharacteristic chara) {
        submit(new ReadCharacteristicCommand(chara));
    }

    private class ReadCharacteristicCommand extends AsyncCommand {

        private final BluetoothGattCharacteristic characteristic;

        ReadCharacteristicCommand(BluetoothGattCharacteristic chara) {
            characteristic = chara;
        }

        @Override
        public boolean execute() {
            return gatt.readCharacteristic(characteristic);
        }

        @Override
        public void reportStatus(Status st) {
            logCharacteristicStatus("read", characteristic, st);
        }
    }
}

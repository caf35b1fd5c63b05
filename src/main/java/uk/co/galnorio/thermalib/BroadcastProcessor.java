/*
 * Takes one received broadcast buffer, counts the decoded readings for each sensor, and sends one
 * cache-update broadcast through the session for each sensor that had readings.
 */
package uk.co.galnorio.thermalib;

import android.util.Log;

import java.text.ParseException;

class BroadcastProcessor {

    static void processBroadcast(byte[] value, ThermaSession session) {
        // The reading count comes from the buffer at offset 5. Each reading is then decoded by its
        // position i.
        int sensorCount = SoapClient.readInt(value, 5);
        // Sized by the session's current sensor list, so a reading's sensor index must fall within
        // it.
        int[] counts = new int[session.getSensors().size()];
        int index = 0;
        for (int i = 0; i < sensorCount; i++) {
            try {
                Readings.SensorReading reading = SoapClient.decodeReading(value, i, 61);
                if (reading != null) {
                    // A value of 8888 on sensor 0 marks a checkpoint rather than a reading
                    if (reading.getValue() == 8888F && reading.getSensorIndex() == 0) {
                        session.broadcastNotification(7, null, reading.getTimeStamp());
                        Log.e("handleBroadcast()", "Checkpoint added for " + reading.getTimeStamp());
                    } else {
                        ThermaSession.SensorDevice sensorDevice = (ThermaSession.SensorDevice) session.getSensor(reading.getSensorIndex());
                        if (sensorDevice != null) {
                            counts[reading.getSensorIndex()]++;
                        }
                    }
                }
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
        }
        for (index = 0; index < counts.length; index++) {
            // Sensors with no readings get no broadcast. Each broadcast carries update type 4 and
            // that sensor's count.
            if (counts[index] > 0)
                session.broadcastCacheUpdate(session.getSensor(index), (byte) 4, counts[index], System.currentTimeMillis());
        }
    }
}

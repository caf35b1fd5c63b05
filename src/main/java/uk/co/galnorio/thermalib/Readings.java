/*
 * Namespace for the reading type; it holds no state of its own.
 */
package uk.co.galnorio.thermalib;

final class Readings {

    private Readings() {
    }

    /**
     * One sample from one sensor. All its fields are final, so SensorSettings copies can share the
     * same instance without changes passing between them.
     */
    static class SensorReading {

        private final int sensorIndex;
        private final float value;
        private final long timeStamp;

        SensorReading(int sensorIndex, float value, long timeStamp) {
            this.sensorIndex = sensorIndex;
            this.value = value;
            this.timeStamp = timeStamp;
        }

        int getSensorIndex() {
            return sensorIndex;
        }

        float getValue() {
            return value;
        }

        long getTimeStamp() {
            return timeStamp;
        }
    }
}

/*
 * Public view of one sensor input: its index, display unit, current reading and conversion from
 * Celsius. Each Type carries the span of values it covers as a Range.
 */
package uk.co.galnorio.thermalib;

/**
 * One probe input of a Device. Readings are in Celsius; -9999 means no reading.
 */
public interface Sensor {

    enum GenericType { TEMPERATURE }

    class Range {
        public final float low;
        public final float high;

        Range(float low, float high) {
            this.low = low;
            this.high = high;
        }
    }

    enum Type {
        /**
         * The unknown and infrared types span the whole float range, so they put no limit on
         * values.
         */
        INPUT_TYPE_UNKNOWN(-Float.MAX_VALUE, Float.MAX_VALUE),
        // Type K thermocouple span
        INPUT_TYPE_K_THERMOCOUPLE(-270F, 1372F),
        INPUT_TYPE_K_THERMOCOUPLE_FIXED(-270F, 1372F),
        INPUT_TYPE_INFRARED_TYPE_1(-Float.MAX_VALUE, Float.MAX_VALUE);

        private final Range range;

        Type(float low, float high) {
            range = new Range(low, high);
        }

        public Range getRange() {
            return range;
        }
    }

    int getIndex();

    Device.Unit getDisplayUnit();

    float getReading();

    float inCurrentUnits(float celsius);
}

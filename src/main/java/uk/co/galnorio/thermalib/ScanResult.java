/*
 * Outcome of a Bluetooth scan, passed to ClientCallbacks; getDesc gives a readable description.
 */
package uk.co.galnorio.thermalib;

public enum ScanResult {
    SUCCESS("Success"), FAILED("Bluetooth scan could not run");

    private final String desc;

    ScanResult(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}

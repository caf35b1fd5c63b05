/*
 * Passes a device and a method name on to ThermaUtils.logUnimplemented.
 */
package uk.co.galnorio.thermalib;

final class Diagnostics {

    private Diagnostics() {
    }

    static void logUnimplemented(Device source, String method) {
        ThermaUtils.logUnimplemented(source, method);
    }
}

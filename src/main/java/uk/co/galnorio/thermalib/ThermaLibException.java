/*
 * Checked exception thrown by the public API; it carries only a message.
 */
package uk.co.galnorio.thermalib;

public class ThermaLibException extends Exception {

    public ThermaLibException(String message) {
        super(message);
    }
}

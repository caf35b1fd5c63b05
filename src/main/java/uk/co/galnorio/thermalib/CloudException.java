/*
 * Checked exception for cloud service calls; it keeps a response code together with either a
 * message or a wrapped cause.
 */
package uk.co.galnorio.thermalib;

class CloudException extends Exception {

    private final int responseCode;

    CloudException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    CloudException(int responseCode, Throwable cause) {
        super(cause);
        this.responseCode = responseCode;
    }

    int getResponseCode() {
        return responseCode;
    }
}

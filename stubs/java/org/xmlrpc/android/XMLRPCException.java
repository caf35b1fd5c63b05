// Stand-in for android-xmlrpc's XMLRPCException (unchecked, as its callers need).
package org.xmlrpc.android;

public class XMLRPCException extends RuntimeException {

    public XMLRPCException(String message) {
        super(message);
    }

    public XMLRPCException(Throwable cause) {
        super(cause);
    }
}

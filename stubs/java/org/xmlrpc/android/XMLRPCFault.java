// Stand-in for android-xmlrpc's XMLRPCFault: a fault answered by the server.
package org.xmlrpc.android;

public class XMLRPCFault extends XMLRPCException {

    private final String mFaultString;
    private final int mFaultCode;

    public XMLRPCFault(String faultString, int faultCode) {
        super("XMLRPC Fault: " + faultString + " [code " + faultCode + "]");
        mFaultString = faultString;
        mFaultCode = faultCode;
    }

    public String getFaultString() {
        return mFaultString;
    }

    public int getFaultCode() {
        return mFaultCode;
    }
}

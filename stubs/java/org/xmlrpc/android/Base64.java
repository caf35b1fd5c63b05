// Stand-in for android-xmlrpc's Base64 helper: standard base64 of a byte array.
package org.xmlrpc.android;

public class Base64 {

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}

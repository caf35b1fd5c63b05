package uk.co.galnorio.thermalib;

final class ByteConstants {

    // Device notifications carry no payload
    static final byte[] NOTIFICATION_DATA = new byte[0];

    private ByteConstants() {
    }
}

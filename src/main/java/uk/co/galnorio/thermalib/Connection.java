package uk.co.galnorio.thermalib;

import java.util.UUID;

/**
 * The cloud service connection; its id goes with every SOAP request.
 */
final class Connection {

    static UUID id;

    private Connection() {
    }
}

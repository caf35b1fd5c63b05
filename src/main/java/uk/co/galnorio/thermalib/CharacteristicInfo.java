package uk.co.galnorio.thermalib;

import java.util.UUID;

/**
 * A characteristic a protocol delegate expects, with what the library does with it.
 */
class CharacteristicInfo {

    static final int PROPERTY_READ = 1;
    static final int PROPERTY_WRITE = 2;
    static final int PROPERTY_NOTIFY = 4;

    final String name;
    final UUID service;
    final UUID uuid;
    final int properties;

    CharacteristicInfo(String name, UUID service, UUID uuid, int properties) {
        this.name = name;
        this.service = service;
        this.uuid = uuid;
        this.properties = properties;
    }
}

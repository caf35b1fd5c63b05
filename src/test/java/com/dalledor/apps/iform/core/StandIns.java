package com.dalledor.apps.iform.core;

import stub.server.StubServer;

/** Starts the company server stand-in once per test JVM and makes this JVM trust its certificate. */
public final class StandIns {
    private static StubServer sServer;

    private StandIns() {
    }

    public static synchronized StubServer startServer() throws Exception {
        if (sServer == null) {
            sServer = StubServer.start(0);
            sServer.useTrustStore();
            System.out.println("Company server stand-in at localhost:" + sServer.getPort());
        }
        return sServer;
    }
}

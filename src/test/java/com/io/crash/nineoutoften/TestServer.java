package com.io.crash.nineoutoften;

import server.ServerStandIn;

/** The server stand-in, started once for a test JVM. */
class TestServer {
    static ServerStandIn standIn;

    static ServerStandIn start() throws Exception {
        if (standIn == null) {
            standIn = new ServerStandIn("1.0", "DESKTOP1");
            standIn.start("stubs/server.p12");
        }
        return standIn;
    }
}

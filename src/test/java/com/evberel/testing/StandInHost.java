package com.evberel.testing;

import org.junit.After;
import org.junit.BeforeClass;

import standin.server.StandInServer;

/**
 * A test that talks to the stand-in server: the host's key store before the Application starts, and
 * the server a test started stopped after it.
 */
public abstract class StandInHost {

    protected StandInServer server;

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @After
    public void stopStandInServer() {
        if (server != null) {
            server.stop();
        }
    }
}

package com.zalveno.ztteacher;

import com.zalveno.ztteacher.server.StubServer;

import org.junit.After;
import org.junit.Before;

/** A fresh backend stand-in for each test, and every screen closed after it. */
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void backend() {
        server = AppDriver.startServer();
    }

    @After
    public void close() {
        AppDriver.finishAll();
    }
}

/*
 * Shares one lazily started stub HTTP server among the tests. It also offers a polling wait that
 * runs Robolectric's main looper, so results the app posts back from background threads get
 * delivered while the test thread waits.
 */
package com.cyvovia.pennystocks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/** Starts the stub server once for all tests, and waits for the app's background tasks. */
final class StubServerSupport {

    private static HttpServer server;

    /**
     * The method is synchronized so that concurrent first calls start only one server. Port 0 lets
     * the system pick a free port, and the real port is then read back from the server's address.
     */
    static synchronized String baseUrl() throws IOException {
        if (server == null)
            server = StubServer.start(0);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the main looper until condition holds, for ten seconds at most. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // idle runs every task queued on the main looper, including callbacks posted by
            // background downloads since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // Once ten seconds pass without the condition holding, the test fails with "timed out"
            // instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives background threads time to progress between looper passes.
            Thread.sleep(20);
        }
    }
}

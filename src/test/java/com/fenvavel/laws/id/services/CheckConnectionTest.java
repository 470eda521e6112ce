/*
 * Tests the CheckConnection service by reading the last toast after each run. One test replaces
 * the laws server with one that returns a chosen body, to check the message for each ping code and
 * then the message when no server is reachable. The other takes the network away, so the service
 * reports that before any ping.
 */
package com.fenvavel.laws.id.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenvavel.host.Device;
import com.fenvavel.laws.id.LawsTestCase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lawsserver.LawsServer;

public class CheckConnectionTest extends LawsTestCase {

    /**
     * Runs the service directly, runs everything it queued, and returns the newest toast; it
     * throws if no toast has been shown.
     */
    private static String lastToastOfCheck() {
        Context app = RuntimeEnvironment.getApplication();
        Device.runService(new Intent(app, CheckConnection.class));
        runUntilIdle();
        List<String> toasts = toasts();
        return toasts.get(toasts.size() - 1);
    }

    @Test
    public void answersEachPingCodeOfTheServer() throws Exception {
        // The laws server always answers "0"; a server of this test answers what it is told.
        LawsServer.stop();
        // A one-element array lets the handler, which can only capture effectively final
        // variables, read the answer each case sets.
        final String[] answer = new String[1];
        // The backlog argument 0 lets the system choose its default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        server.createContext("/ping", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // Each pair is a reply body and its expected toast: 0, 1 and 2 have their own
            // messages, 7 gives the unknown error, "10" is rejected by its length of 2, and "x"
            // cannot be read as a number.
            String[][] cases = {
                    {"0", "success. server can be contacted."},
                    {"1", "Connection Error :parameter not sent."},
                    {"2", "Connection Error :invalid key."},
                    {"7", "Connection Error :unknown error."},
                    {"10", "Invalid Server Response. Response length:2"},
                    {"x", "cannot convert result :x"},
            };
            for (String[] c : cases) {
                answer[0] = c[0];
                // The reply is passed as the failure message, so a failing assert names its case.
                assertEquals(c[0], c[1], lastToastOfCheck());
            }
        } finally {
            server.stop(0);
        }
        // No server at all: the error listener reports the failed connection.
        String failed = lastToastOfCheck();
        assertTrue(failed, failed.startsWith("Download failed\nNo connection to the server"));
    }

    @Test
    public void reportsNoNetworkBeforeContactingTheServer() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("No active network device", lastToastOfCheck());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("The network is not connected", lastToastOfCheck());
        // Exactly two toasts in all shows that neither run went on to contact the server.
        assertEquals(2, toasts().size());
    }
}

/*
 * Checks two services of the PrefrenceApplication class. Its crash handler must record a failed
 * state in the "app" preferences, and its request queue must deliver a response from a local HTTP
 * server back to the listener. Both tests reach the application through getInstance.
 */
package com.video.allvideodownloader;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PrefrenceApplicationTest {

    @Test
    public void crashHandlerRecordsTheFailure() {
        // Robolectric creates the manifest's application before the test runs, so getInstance
        // already returns it.
        PrefrenceApplication app = PrefrenceApplication.getInstance();
        try {
            // The installed handler is called directly instead of throwing on a real thread, so
            // the test process keeps running.
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        } catch (NullPointerException noPlatformHandler) {
            // Robolectric has no default handler for the crash handler to hand on to.
        }

        SharedPreferences state = app.getSharedPreferences("app", 0);
        assertEquals("failed", state.getString("state", null));
        // The default of -1 tells a missing "percent" apart from one stored as 0.
        assertEquals(0, state.getInt("percent", -1));
    }

    @Test
    public void requestQueueDeliversTheResponse() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello", exchange -> {
            byte[] body = "hello from the server".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            AtomicReference<String> received = new AtomicReference<>();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hello";
            // Volley does the network work on its own threads and posts results to the main
            // looper. The error listener also fills received, so a failure ends the wait and shows
            // up in the assertion.
            PrefrenceApplication.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET, url,
                    (Response.Listener<String>) received::set, error -> received.set("error: " + error)));

            // Up to 200 rounds of 50 ms, about 10 seconds. Each round idles the main looper so a
            // posted response is delivered.
            for (int i = 0; i < 200 && received.get() == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("hello from the server", received.get());
        } finally {
            // Stopped in finally so the server closes even when the assertion fails.
            server.stop(0);
        }
    }
}

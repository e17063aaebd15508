/*
 * Runs an in-process HTTP server for tests on the JDK's com.sun.net.httpserver. Each request
 * records its method and body, then gets 200 with the body mapped to its path, or 404 when none is
 * mapped. rss and item build feeds in the RSS 2.0 shape the parser reads, and waitFor polls
 * background work while running the main looper.
 */
package com.ixlebex.topchretienumcj;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** Serves the tests' feeds and APIs on this machine (127.0.0.1, a free port); unknown paths answer 404. */
final class LocalServer implements AutoCloseable {
    /**
     * Keyed by path without any query string; concurrent because the server thread reads it while
     * tests write it.
     */
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    /**
     * Volatile so the test thread sees values written by the server's handler thread.
     */
    volatile String lastMethod;
    volatile String lastBody;
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 asks the system for a free port; url reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastMethod = exchange.getRequestMethod();
            lastBody = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
            // A length of -1 tells HttpServer that no body follows, used both for 404 and for an
            // empty mapped body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static String rss(String... items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>t</title>"
                + String.join("", items) + "</channel></rss>";
    }

    static String item(String guid, String title, Date pubDate) {
        // Locale.US keeps day and month names in English whatever the JVM's default locale.
        String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(pubDate);
        return "<item><title>" + title + "</title><link>https://feed.example/" + guid + "</link><guid>" + guid
                + "</guid><description>d</description><content:encoded><![CDATA[<p>Mon ami(e), " + title
                + "</p><a href=\"https://forward-to-friend.com/x\">f</a>]]></content:encoded><pubDate>" + date
                + "</pubDate></item>";
    }

    /** Waits for background work, running what it posts to the main looper, up to five seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give the five-second limit; returning on timeout is silent, so
        // callers must assert the result themselves.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

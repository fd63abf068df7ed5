/*
 * Runs a JDK HttpServer on a loopback port that the system picks, with a single handler for every
 * path. The handler counts each request, then chooses the status, content type, length and body by
 * path. The slow path writes all but its last 1000 bytes, then blocks on release, which lets a
 * test act while the transfer is under way. close counts release down before stopping, so a
 * blocked handler is let go rather than left waiting.
 */
package com.dorveto.lagudjviraloffline;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on this machine's loopback for the tests: /song.ogg, /page.html, /slow.ogg, else 404. */
final class LocalServer implements AutoCloseable {
    /**
     * Filled in the constructor with each index cast to a byte, so the values wrap every 256
     * bytes: index 300 holds 44.
     */
    static final byte[] SONG = new byte[3000];
    /**
     * 3 << 20 is 3,145,728 bytes.
     */
    static final int SLOW_SIZE = 3 << 20;
    final CountDownLatch release = new CountDownLatch(1);
    final AtomicInteger hits = new AtomicInteger();
    private final HttpServer server;

    LocalServer() throws Exception {
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        // Port 0 asks the system for a free port, which url later reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean found = path.equals("/song.ogg") || path.equals("/page.html") || path.equals("/slow.ogg");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
            // A length of -1 tells HttpServer to send no body, which suits the 404; every other
            // path declares its exact length.
            exchange.sendResponseHeaders(found ? 200 : 404, path.equals("/slow.ogg") ? SLOW_SIZE : found ? SONG.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow.ogg")) {
                    out.write(new byte[SLOW_SIZE - 1000]); // then waits for the test to let it finish
                    out.flush();
                    // Waits 10 seconds at most, so a test that never releases the latch still
                    // finishes.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[1000]);
                } else if (found) {
                    out.write(SONG);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        release.countDown();
        server.stop(0);
    }
}

/*
 * Drives HttpClient over an HttpConnectionManager against local servers. It checks connection
 * reuse, the per-thread counters, a retry after the server resets a pooled connection, and that a
 * manager takes a new configuration only after release. Each test gets a fresh manager, which is
 * released afterwards.
 */
package com.quateren.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.quateren.core.exception.QuaterenException;
import com.quateren.core.httpclient.HttpClient;
import com.quateren.core.httpclient.HttpConnectionManager;
import com.quateren.core.util.PerfCountersPerThread;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.After;
import org.junit.Test;

public class HttpClientTest {

    /**
     * JUnit makes a new instance for each test method, so every test starts with an uninitialized
     * manager.
     */
    private final HttpConnectionManager manager = new HttpConnectionManager();
    /**
     * Filled by the test server. The reuse test reads a single entry here as one connection
     * serving both requests.
     */
    private final Set<InetSocketAddress> seen = new CopyOnWriteArraySet<>();
    private HttpServer server;

    @After
    public void stop() throws Exception {
        manager.release();
        if (server != null) {
            server.stop(0);
        }
    }

    static Map<String, String> config(int port) {
        Map<String, String> map = new HashMap<>();
        map.put("web.host.1", "127.0.0.1");
        map.put("web.port.1", String.valueOf(port));
        return map;
    }

    /** Sends GET / and gives back the body; fails on a status other than 200. */
    static String get(HttpConnectionManager manager) throws Exception {
        GetMethod get = new GetMethod("/");
        try {
            assertEquals(200, new HttpClient(manager).executeMethod(get));
            return get.getResponseBodyAsString();
        } finally {
            get.releaseConnection();
        }
    }

    @Test
    public void requestsReuseThePooledConnection() throws Exception {
        server = TestServers.http(0, "hello", seen);
        manager.init(config(server.getAddress().getPort()), "web.");

        assertEquals("hello", get(manager));
        assertEquals("hello", get(manager));
        // Two requests but one entry in seen, as the second request took the pooled connection.
        assertEquals(1, seen.size());
    }

    @Test
    public void countersHoldWhatTheRequestRecorded() throws Exception {
        server = TestServers.http(0, "hello", seen);
        manager.init(config(server.getAddress().getPort()), "web.");
        // The counters are per thread and can hold totals from earlier tests run on this thread,
        // so they start again from -1 and 0.
        PerfCountersPerThread.getCounters().resetCounters();

        get(manager);

        // After one request the create time is no longer -1, since a connection was made and
        // timed, and exactly one borrow was counted.
        assertNotEquals(-1L, PerfCountersPerThread.getCounters().getTmToCreateObj());
        assertEquals(1, PerfCountersPerThread.getCounters().getNumBorrowed());
    }

    @Test
    public void brokenPooledConnectionIsRetriedOnANewOne() throws Exception {
        // Bound to loopback on a free port. This server speaks just enough HTTP to answer and then
        // breaks the connection.
        final ServerSocket resetting = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        final AtomicInteger accepted = new AtomicInteger();
        final Semaphore reset = new Semaphore(0);
        Thread thread = new Thread(() -> {
            // Answers one request per connection, then resets it.
            try {
                while (true) {
                    try (Socket socket = resetting.accept()) {
                        accepted.incrementAndGet();
                        InputStream in = socket.getInputStream();
                        // Keeps the last four bytes read in an int. Once they are CR LF CR LF, the
                        // blank line that ends the request headers, the request is fully read.
                        for (int last = 0, b; (b = in.read()) != -1;) {
                            last = (last << 8 | b) & 0xFFFFFFFF;
                            if (last == 0x0D0A0D0A) {
                                break;
                            }
                        }
                        OutputStream out = socket.getOutputStream();
                        out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                        // The pause lets the reply reach the client. A linger of 0 makes the close
                        // at the end of the try send a reset instead of a normal close.
                        Thread.sleep(200);
                        socket.setSoLinger(true, 0);
                    }
                    // Released only after the reset, so the test's acquire waits until the pooled
                    // connection is broken.
                    reset.release();
                }
            } catch (Exception closed) {
                // the test closed the server
            }
        });
        thread.setDaemon(true);
        thread.start();
        try {
            manager.init(config(resetting.getLocalPort()), "web.");
            assertEquals("ok", get(manager));
            reset.acquire();

            // The second request meets the reset pooled connection and should succeed on a new
            // one, so the server accepts twice in all.
            assertEquals("ok", get(manager));
            assertEquals(2, accepted.get());
        } finally {
            resetting.close();
        }
    }

    @Test
    public void releaseAllowsANewConfiguration() throws Exception {
        server = TestServers.http(0, "first", seen);
        HttpServer second = TestServers.http(0, "second", seen);
        try {
            manager.init(config(server.getAddress().getPort()), "web.");
            assertEquals("first", get(manager));
            try {
                // A second init without release must throw QuaterenException with error code 3.
                manager.init(config(second.getAddress().getPort()), "web.");
                fail("a new configuration was taken without a release");
            } catch (QuaterenException e) {
                assertEquals(3, e.getErrorCode());
            }

            manager.release();
            // After release the manager reports itself uninitialized and takes the second server's
            // configuration.
            assertFalse(manager.isInitialized());

            manager.init(config(second.getAddress().getPort()), "web.");
            assertEquals("second", get(manager));
        } finally {
            second.stop(0);
        }
    }
}

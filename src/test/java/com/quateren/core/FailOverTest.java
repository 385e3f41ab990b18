/*
 * Runs two local servers behind one set of pools and stops or starts them to check fail-over.
 * Requests should move to the server that is up and fail once both are down. A socket borrowed
 * before its pool failed should not count against that pool later.
 */
package com.quateren.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quateren.core.httpclient.HttpConnectionManager;
import com.quateren.core.pool.ObjectHolder;
import com.quateren.core.pool.PoolManager;
import com.quateren.core.pool.config.ConfigParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.httpclient.HttpException;
import org.junit.Test;

public class FailOverTest {

    static Map<String, String> twoServers(String prefix, int port1, int port2) {
        Map<String, String> map = new HashMap<>();
        map.put(prefix + "host.1", "127.0.0.1");
        map.put(prefix + "port.1", String.valueOf(port1));
        map.put(prefix + "host.2", "127.0.0.1");
        map.put(prefix + "port.2", String.valueOf(port2));
        return map;
    }

    @Test
    public void requestsFailOverBetweenServersUntilAllAreDown() throws Exception {
        Set<InetSocketAddress> seen = new CopyOnWriteArraySet<>();
        // A free port with nothing listening yet, so at init the first server is down.
        int port1 = TestServers.freePort();
        HttpServer second = TestServers.http(0, "second", seen);
        Map<String, String> map = twoServers("web.", port1, second.getAddress().getPort());
        // With test-on-borrow set, a pooled connection is checked before use, so a stopped server
        // is noticed.
        map.put("pool.testonborrow", "true");
        HttpConnectionManager manager = new HttpConnectionManager();
        manager.init(map, "web.");
        HttpServer first = null;
        try {
            // The first server is down, so the second is expected to answer.
            assertEquals("second", HttpClientTest.get(manager));

            // The first server now starts on the reserved port, and the second stops, which
            // reverses the roles.
            first = TestServers.http(port1, "first", seen);
            second.stop(0);
            assertEquals("first", HttpClientTest.get(manager));

            first.stop(0);
            try {
                HttpClientTest.get(manager);
                fail("a request was served with both servers down");
            } catch (HttpException e) {
                // With both servers down the client is expected to throw HttpException with
                // exactly this message.
                assertEquals("No active pool was found", e.getMessage());
            }
        } finally {
            manager.release();
            second.stop(0);
            if (first != null) {
                first.stop(0);
            }
        }
    }

    @Test
    public void objectsOutAtFailOverNoLongerCountAgainstTheirPool() throws Exception {
        List<Socket> accepted = new CopyOnWriteArrayList<>();
        ServerSocket server1 = TestServers.echo(0, accepted);
        ServerSocket server2 = TestServers.echo(0, accepted);
        int port1 = server1.getLocalPort();
        Map<String, String> map = twoServers("tcp.", port1, server2.getLocalPort());
        // Two objects at most per pool, and a borrow beyond that fails at once instead of waiting.
        map.put("pool.maxactive", "2");
        map.put("pool.whenexhaustedaction", "fail");
        PoolManager manager = new PoolManager();
        manager.init(ConfigParser.parseSocketPoolConfig(map, "tcp."));
        try {
            ObjectHolder fromFirst = manager.borrowObject();
            // Closing the first server after one borrow makes the next borrow come from the second
            // pool.
            server1.close();
            ObjectHolder fromSecond = manager.borrowObject();
            assertEquals("127.0.0.1:" + server2.getLocalPort(), fromSecond.getPoolid());
            // Given back only after fail-over has happened.
            manager.returnObject(fromFirst);

            // The first server comes back on its old port and the second goes down, so its socket
            // is invalidated rather than returned.
            server1 = TestServers.echo(port1, accepted);
            server2.close();
            manager.invalidateObject(fromSecond);

            // Both borrows must come from the first pool even with a limit of two and
            // fail-when-exhausted.
            assertEquals("127.0.0.1:" + port1, manager.borrowObject().getPoolid());
            assertEquals("127.0.0.1:" + port1, manager.borrowObject().getPoolid());
        } finally {
            manager.clearPools();
            server1.close();
            server2.close();
            for (Socket socket : accepted) {
                socket.close();
            }
        }
    }
}

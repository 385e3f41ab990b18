/*
 * Checks PoolManager over plain sockets against a local echo server. The pool allows one object,
 * fails at once when exhausted and tests each object on borrow. The tests cover reuse, the limit,
 * replacing a socket the peer closed, closing a socket returned after the pools were cleared, and
 * retrying init after a duplicate entry.
 */
package com.quateren.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quateren.core.exception.ConfigurationException;
import com.quateren.core.exception.QuaterenRunTimeException;
import com.quateren.core.pool.ObjectHolder;
import com.quateren.core.pool.PoolManager;
import com.quateren.core.pool.config.ConfigParser;
import com.quateren.core.pool.config.SocketPoolConfig;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SocketPoolTest {

    private final List<Socket> accepted = new CopyOnWriteArrayList<>();
    private final PoolManager manager = new PoolManager();
    private ServerSocket server;

    /**
     * One echo server and a single pool entry. A limit of one makes a second borrow exceed it.
     */
    @Before
    public void start() throws Exception {
        server = TestServers.echo(0, accepted);
        Map<String, String> map = new HashMap<>();
        map.put("tcp.host.1", "127.0.0.1");
        map.put("tcp.port.1", String.valueOf(server.getLocalPort()));
        map.put("pool.maxactive", "1");
        map.put("pool.whenexhaustedaction", "fail");
        map.put("pool.testonborrow", "true");
        manager.init(ConfigParser.parseSocketPoolConfig(map, "tcp."));
    }

    @After
    public void stop() throws Exception {
        // The server-side sockets are closed too, as the echo server keeps them open.
        manager.clearPools();
        server.close();
        for (Socket socket : accepted) {
            socket.close();
        }
    }

    /**
     * Writes the text and reads back as many bytes as it has. read may return fewer bytes than
     * asked, so the loop adds up what it got.
     */
    private static String echo(Socket socket, String text) throws Exception {
        socket.getOutputStream().write(text.getBytes("US-ASCII"));
        byte[] answer = new byte[text.length()];
        for (int read = 0; read < answer.length;) {
            read += socket.getInputStream().read(answer, read, answer.length - read);
        }
        return new String(answer, "US-ASCII");
    }

    @Test
    public void borrowedSocketTalksAndIsReused() throws Exception {
        ObjectHolder holder = manager.borrowObject();
        Socket socket = (Socket) holder.getObject();
        assertEquals("ping", echo(socket, "ping"));
        manager.returnObject(holder);

        holder = manager.borrowObject();
        // With one slot, the same socket object comes back after it was returned.
        assertSame(socket, holder.getObject());
        assertEquals("pong", echo(socket, "pong"));
    }

    @Test
    public void borrowBeyondMaxActiveFails() throws Exception {
        manager.borrowObject();
        try {
            // The first borrow holds the only slot, so this one should throw
            // QuaterenRunTimeException with error code 9.
            manager.borrowObject();
            fail("borrowed beyond pool.maxactive");
        } catch (QuaterenRunTimeException e) {
            assertEquals(9, e.getErrorCode());
        }
    }

    @Test
    public void socketClosedByPeerIsReplaced() throws Exception {
        ObjectHolder holder = manager.borrowObject();
        Socket stale = (Socket) holder.getObject();
        assertEquals("ping", echo(stale, "ping"));
        manager.returnObject(holder);
        // Closes the server side of the pooled connection. The sleep gives the close time to reach
        // the client before the next borrow.
        accepted.get(0).close();
        Thread.sleep(100);

        Socket fresh = (Socket) manager.borrowObject().getObject();
        // Test-on-borrow should drop the stale socket and hand out a new one that still echoes.
        assertNotSame(stale, fresh);
        assertEquals("ping", echo(fresh, "ping"));
    }

    @Test
    public void socketReturnedAfterClearPoolsIsClosed() throws Exception {
        ObjectHolder holder = manager.borrowObject();
        manager.clearPools();
        // Returned after the pools were cleared, the socket is expected to be closed rather than
        // pooled.
        manager.returnObject(holder);
        assertTrue(((Socket) holder.getObject()).isClosed());
    }

    @Test
    public void initFailingOnADuplicateCanBeRetried() throws Exception {
        int port = server.getLocalPort();
        // The same host and port twice gives two entries with one pool key.
        SocketPoolConfig[] configs = ConfigParser.parseSocketPoolConfig(FailOverTest.twoServers("tcp.", port, port), "tcp.");
        PoolManager other = new PoolManager();
        try {
            other.init(configs);
            fail("two pools for the same host and port were taken");
        } catch (ConfigurationException expected) {
            // the second entry repeats the first
        }

        // The same manager that failed init accepts the first entry alone, so a failed init leaves
        // it usable.
        other.init(Arrays.copyOf(configs, 1));
        assertEquals("ping", echo((Socket) other.borrowObject().getObject(), "ping"));
        other.clearPools();
    }
}

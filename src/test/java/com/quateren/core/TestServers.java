package com.quateren.core;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

/**
 * Servers on 127.0.0.1 for the tests: HTTP servers of the JDK and plain TCP acceptors.
 */
public final class TestServers {

    private TestServers() {
    }

    /** A port that was free a moment ago. */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Answers every request with the body and records the client's address in seen. */
    public static HttpHandler handler(final String body, final Set<InetSocketAddress> seen) {
        return exchange -> {
            seen.add(exchange.getRemoteAddress());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    /** Starts an HTTP/1.1 server on 127.0.0.1 and the port (0 for any) that serves body. */
    public static HttpServer http(int port, String body, Set<InetSocketAddress> seen) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler(body, seen));
        server.start();
        return server;
    }

    /**
     * Starts a TCP server on 127.0.0.1 and the port (0 for any) that keeps each accepted socket in
     * accepted and echoes what it reads. Its close() returns once the port refuses connections.
     */
    public static ServerSocket echo(int port, final List<Socket> accepted) throws IOException {
        final Thread[] acceptor = new Thread[1];
        final ServerSocket server = new ServerSocket() {
            public void close() throws IOException {
                super.close();
                try {
                    // A listener is closed only when the thread blocked in accept() leaves it.
                    acceptor[0].join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        acceptor[0] = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket socket = server.accept();
                    accepted.add(socket);
                    Thread echo = new Thread(() -> {
                        try (InputStream in = socket.getInputStream()) {
                            OutputStream out = socket.getOutputStream();
                            byte[] buffer = new byte[1024];
                            for (int n; (n = in.read(buffer)) > 0;) {
                                out.write(buffer, 0, n);
                            }
                        } catch (IOException closed) {
                            // the test closed it
                        }
                    });
                    echo.setDaemon(true);
                    echo.start();
                } catch (IOException closed) {
                    // the server was closed
                }
            }
        });
        acceptor[0].setDaemon(true);
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        acceptor[0].start();
        return server;
    }
}

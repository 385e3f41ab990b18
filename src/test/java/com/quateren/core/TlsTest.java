/*
 * Checks that HttpConnectionManager, set up through init with a map of web.-prefixed settings,
 * speaks TLS to a local JDK HTTPS server. It covers trusting the CA given by path or as inline
 * PEM, sending a client certificate when the server requires one, and rejecting bad TLS material
 * at init. Each test starts at most one server through startServer, which stores it in the shared
 * server field. stop() releases the manager and stops that server after every test. The server
 * answers with the client's peer principal, so the body shows which identity the handshake
 * carried.
 */
package com.quateren.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quateren.core.exception.ConfigurationException;
import com.quateren.core.httpclient.HttpConnectionManager;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;

/**
 * The test data in src/test/resources/tls was made once with the JDK's keytool: a CA (EC P-256,
 * CN=Test CA, -ext bc:c, 7300 days) exported as ca.pem; server.p12 (password serverpass) holds a
 * key for CN=localhost with -ext san=dns:localhost and the CA as trusted entry; client.p12
 * (password clientpass) holds a key for CN=test-client,O=Quateren Test; both certificates were
 * signed with keytool -gencert by the CA for 7300 days.
 */
public class TlsTest {

    /**
     * Set by startServer; stays null in tests that start no server, which is why stop() checks it.
     */
    private HttpsServer server;
    private final HttpConnectionManager manager = new HttpConnectionManager();

    @After
    public void stop() throws Exception {
        // Runs after each test, even a failing one, so no manager state or listener carries into
        // the next test.
        manager.release();
        if (server != null) {
            server.stop(0);
        }
    }

    private static String resource(String name) throws Exception {
        // Turns a file under the tls test resources into a file-system path, because the settings
        // under test take paths; if the resource is absent, getResource returns null and toURI
        // throws.
        return new File(TlsTest.class.getResource("/tls/" + name).toURI()).getPath();
    }

    /** Starts an HTTPS server on 127.0.0.1 that answers with the subject of the client's certificate. */
    private int startServer(final boolean needClientAuth) throws Exception {
        char[] password = "serverpass".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(resource("server.p12"))) {
            keyStore.load(in, password);
        }
        // One store supplies both the server's key and, as trust anchors, its trusted CA entry;
        // those trust managers judge a client certificate when client authentication is required.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        // Port 0 lets the system pick a free port, which startServer reads back from getAddress
        // after start.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            public void configure(HttpsParameters params) {
                // configure runs for each new connection, so every handshake gets the context's
                // default parameters with client authentication required or not, as the caller
                // chose.
                SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                parameters.setNeedClientAuth(needClientAuth);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", exchange -> {
            String subject;
            try {
                // getPeerPrincipal throws SSLPeerUnverifiedException when the client sent no
                // certificate, the expected case with needClientAuth false, so the body becomes
                // anonymous.
                subject = ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName();
            } catch (SSLPeerUnverifiedException none) {
                subject = "anonymous";
            }
            byte[] body = subject.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    private static Map<String, String> config(int port) {
        Map<String, String> map = new HashMap<>();
        map.put("web.host.1", "localhost");
        map.put("web.port.1", String.valueOf(port));
        map.put("web.transport", "ssl");
        return map;
    }

    @Test
    public void getOverTlsWithTheCaInlineOrByPath() throws Exception {
        int port = startServer(false);
        Map<String, String> byPath = config(port);
        byPath.put("web.servercacertpempath", resource("ca.pem"));
        Map<String, String> inline = config(port);
        inline.put("web.servercacertpem",
                new String(Files.readAllBytes(new File(resource("ca.pem")).toPath()), StandardCharsets.US_ASCII));

        // Each map gets its own init and release on the same manager, so both ways of supplying
        // the CA build a fresh TLS setup.
        for (Map<String, String> map : new Map[] {byPath, inline}) {
            manager.init(map, "web.");
            assertEquals("anonymous", HttpClientTest.get(manager));
            manager.release();
        }
    }

    @Test
    public void clientCertificateIsSentWhenTheServerAsks() throws Exception {
        Map<String, String> map = config(startServer(true));
        map.put("web.servercacertpempath", resource("ca.pem"));
        map.put("web.clientcertkeyp12path", resource("client.p12"));
        map.put("web.clientcertkeypassword", "clientpass");
        manager.init(map, "web.");

        // The expected body is the distinguished name of the client.p12 certificate, showing the
        // manager presented that key.
        assertEquals("CN=test-client,O=Quateren Test", HttpClientTest.get(manager));
    }

    @Test
    public void badTlsMaterialFailsInit() throws Exception {
        // Port 443 is never contacted; each map must fail inside init, before any request.
        Map<String, String> noCa = config(443);
        Map<String, String> wrongPassword = config(443);
        wrongPassword.put("web.servercacertpempath", resource("ca.pem"));
        wrongPassword.put("web.clientcertkeyp12path", resource("client.p12"));
        wrongPassword.put("web.clientcertkeypassword", "wrong");
        Map<String, String> missingFile = config(443);
        missingFile.put("web.servercacertpempath", resource("ca.pem") + ".missing");

        for (Map<String, String> map : new Map[] {noCa, wrongPassword, missingFile}) {
            try {
                manager.init(map, "web.");
                fail("init accepted " + map);
            } catch (ConfigurationException e) {
                // Only the no-CA case checks the message; != compares references, picking out the
                // noCa map itself.
                assertTrue(map != noCa || "Server CA certificate is not found".equals(e.getMessage()));
            }
        }
    }
}

package com.quateren.core.httpclient;

import com.quateren.core.socket.SocketConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.httpclient.params.HttpConnectionParams;

/**
 * Makes the sockets of pooled HTTP connections through the SocketFactory of the pool's
 * SocketConfig, so that they get its timeouts and, for transport ssl, TLS. The local address is
 * not bound.
 */
public class ProtocolSocketFactory implements org.apache.commons.httpclient.protocol.ProtocolSocketFactory {

    private SocketConfig socketConfig;

    /**
     * @param socketConfig
     *            the configuration whose SocketFactory makes the sockets
     */
    public void setSocketConfig(SocketConfig socketConfig) {
        this.socketConfig = socketConfig;
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException {
        return createSocket(host, port);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return socketConfig.getSocketFactory().createSocket(new InetSocketAddress(host, port));
    }
}

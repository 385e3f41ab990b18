package com.quateren.core.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates sockets connected as a SocketConfig says: within its connection timeout, with its read
 * timeout and keep-alive, and over TLS when the config is secure.
 */
public class SocketFactory {

	private static Logger logger = LogManager.getLogger(SocketFactory.class);

	private SocketConfig config;

	/**
	 * @param config the configuration of the sockets to create
	 */
	public void init(SocketConfig config) {
		this.config = config;
	}

	/**
	 * Connects a new socket to the address. A secure socket has completed its TLS handshake.
	 * @param address
	 * @return the connected socket
	 * @throws IOException when the socket cannot be connected
	 */
	public Socket createSocket(InetSocketAddress address) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(address, config.getConnectionTimeout());
			socket.setSoTimeout(config.getReadTimeout());
			socket.setKeepAlive(config.isKeepAlive());
			if (config.isSecure()) {
				// The TLS layer reads through this socket, so its read timeout bounds the handshake.
				SSLSocket sslSocket = (SSLSocket) config.getSslSocketFactory().createSocket(socket,
						address.getHostString(), address.getPort(), true);
				sslSocket.startHandshake();
				socket = sslSocket;
			}
			logger.debug("Connected socket to [" + address + "]");
			return socket;
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}
}

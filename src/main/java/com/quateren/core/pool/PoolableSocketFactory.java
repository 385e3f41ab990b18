/*
 * Creates, checks and closes pooled raw sockets for one remote address, each wrapped in an
 * ObjectHolder. init must run first with a SocketPoolConfig; it stores the socket settings and
 * initialises the SocketFactory that makeObject connects through. makeObject times the connect in
 * the holder's counters, validateObject rejects sockets that are closed or whose peer has closed,
 * and destroyObject closes a socket that is still open. Staleness is probed with a one-millisecond
 * read, after which the configured read timeout is restored.
 */
package com.quateren.core.pool;

import com.quateren.core.pool.config.PoolConfig;
import com.quateren.core.pool.config.SocketPoolConfig;
import com.quateren.core.socket.SocketConfig;
import com.quateren.core.socket.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PoolableSocketFactory extends ObjectFactory {

    /**
     * Logger
     */
    final static Logger logger = LogManager.getLogger(PoolableSocketFactory.class);

    private SocketConfig config;
    private SocketPoolConfig poolConfig;

    private SocketFactory sockFactory = new SocketFactory();

    /**
     * @see com.quateren.core.pool.ObjectFactory#init(com.quateren.core.pool.config.PoolConfig)
     */
    @Override
    public void init(PoolConfig aPoolConfig) {
        // A null config leaves every field unset, so init must get a real config before the pool
        // creates any object.
        if (aPoolConfig != null) {
            // The cast requires a SocketPoolConfig; any other PoolConfig type throws
            // ClassCastException here.
            poolConfig = (SocketPoolConfig) aPoolConfig;
            config = poolConfig.getSocketConfig();
            sockFactory.init(config);
        }
    }

    private Socket createSocket(final SocketConfig aconfig) throws IOException {
        return sockFactory.createSocket(aconfig.getSocketAddress());
    }

    public Object makeObject() throws IOException {

        logger.info("Attempting to create a new socket to[" + poolConfig.getConfigKey() + "]");

        ObjectHolder objHolder = new ObjectHolder();
        try {
            // The timer starts right before the connect, so the creation time covers only socket
            // creation. The socket is stored only after a successful connect.
            objHolder.perfCounters.reStartTimer();
            Socket sock = createSocket(config);
            objHolder.perfCounters.setTmToCreateObj();
            objHolder.setObject(sock);

            return objHolder;
        } catch (final IOException ex) {
            logger.warn("Unable to connect to RemoteHost [" + config.getConfigKey() + "]", ex);
            // Rethrowing lets the pool's borrow fail with the IOException, which PoolManager
            // counts toward fail-over.
            throw ex;
        }
    }

    public void destroyObject(Object obj) throws IOException {
        Socket sock = getSocket(obj);
        if (sock != null && !sock.isClosed()) {
            logger.info("Attempting to close socket [" + sock.getInetAddress().getHostName() + ":" + sock.getPort()
                    + "]");
            sock.close();
        }
    }

    public boolean validateObject(Object obj) {
        Socket sock = getSocket(obj);
        // A socket fails validation when it is closed or when isStale finds the peer has shut its
        // side.
        if (sock == null || sock.isClosed() || isStale(sock)) {
            logger.info("Validation failed for [" + sock.getInetAddress().getHostName() + ":" + sock.getPort() + "]");
            return false;
        }

        return true;
    }

    public void activateObject(Object obj) {
    }

    public void passivateObject(Object obj) {
    }

    private Socket getSocket(Object obj) {
        return (Socket) getObjectHolder(obj).getObject();
    }

    private boolean isStale(Socket sock) {
        boolean isStale = true;
        if (!sock.isClosed()) {
            isStale = false;
            try {
                InputStream is = sock.getInputStream();
                // When bytes are already waiting, the socket counts as live and no probe read is
                // made.
                if (is.available() <= 0) {
                    try {
                        // A 1 ms timeout keeps the probe from blocking. With no data the read
                        // throws SocketTimeoutException, handled below as not stale, while a
                        // result of -1 means the peer closed the stream.
                        sock.setSoTimeout(1);
                        // mark and reset try to put the probed byte back so that later readers of
                        // the stream still get it.
                        is.mark(1);
                        int byteRead = is.read();
                        if (byteRead == -1) {
                            isStale = true;
                        } else {
                            is.reset();
                        }
                    } finally {
                        // The configured read timeout is restored in finally, whether the probe
                        // read returned or threw.
                        sock.setSoTimeout(config.getReadTimeout());
                    }
                }
            } catch (final InterruptedIOException e) {
                // A timeout means nothing arrived within 1 ms, so the socket is live. Any other
                // InterruptedIOException also leaves isStale false, as set above.
                if (e instanceof SocketTimeoutException) {
                    // We have received no data
                    isStale = false;
                }
            } catch (final IOException ignore) {
                // We assume that the socket is stale
                isStale = true;
            }
        }
        return isStale;
    }
}

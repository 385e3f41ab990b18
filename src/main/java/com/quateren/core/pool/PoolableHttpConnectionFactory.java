/*
 * Creates, checks and closes pooled HTTP connections for one host, each wrapped in an ObjectHolder
 * that the pool hands out. init must run first: it stores the HttpConnectionPoolConfig and its
 * socket settings, which makeObject, validateObject and destroyObject all read. makeObject opens
 * the connection with the configured connect and read timeouts and records how long opening took.
 * validateObject rejects closed or stale connections, and destroyObject closes an open one without
 * going through the connection manager's invalidation.
 */
package com.quateren.core.pool;

import com.quateren.core.pool.config.HttpConnectionPoolConfig;
import com.quateren.core.pool.config.PoolConfig;
import com.quateren.core.socket.SocketConfig;
import com.quateren.core.socket.SocketFactory;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PoolableHttpConnectionFactory extends ObjectFactory {

    /**
     * Logger
     */
    final static Logger logger = LogManager.getLogger(PoolableHttpConnectionFactory.class);

    private HttpConnectionPoolConfig poolConfig;
    private SocketConfig config;
    private SocketFactory sockFactory = new SocketFactory();

    /**
     * @see com.quateren.core.pool.ObjectFactory#init(com.quateren.core.pool.config.PoolConfig)
     */
    public void init(final PoolConfig aPoolConfig) {
        // A null config leaves every field unset, so init must get a real config before the pool
        // creates any object.
        if (aPoolConfig != null) {
            // The cast requires an HttpConnectionPoolConfig; any other PoolConfig type throws
            // ClassCastException here.
            poolConfig = (HttpConnectionPoolConfig) aPoolConfig;
            config = poolConfig.getSocketConfig();
            sockFactory.init(config);
        }
    }

    public Object makeObject() throws IOException {

        logger.info("Attempting to make a new HttpConnection to[" + poolConfig.getConfigKey() + "]");

        HttpConnectionParams params = new HttpConnectionParams();
        params.setConnectionTimeout(config.getConnectionTimeout());
        params.setSoTimeout(config.getReadTimeout());
        // The library's automatic stale check is turned off; staleness is instead tested in
        // validateObject through closeIfStale.
        params.setStaleCheckingEnabled(false);

        HttpConnection httpCon = new HttpConnection(poolConfig.getHostConfig());
        httpCon.setParams(params);

        ObjectHolder objHolder = new ObjectHolder();
        try {
            objHolder.setObject(httpCon);
            // The timer restarts just before open, so the recorded creation time covers only the
            // connect and not the setup above.
            objHolder.perfCounters.reStartTimer();
            httpCon.open();
            objHolder.perfCounters.setTmToCreateObj();
            return objHolder;
        } catch (final IOException ex) {
            logger.warn("Unable to connect to RemoteHost [" + config.getConfigKey() + "]", ex);
            // The IOException is rethrown so the pool's borrow fails with it, which PoolManager
            // counts toward fail-over.
            throw ex;
        }
    }

    public void destroyObject(Object obj) throws IOException {
        HttpConnection httpCon = getHttpConnection(obj);
        if (httpCon.isOpen()) {
            logger.info("Attempting to close HttpConnection [" + httpCon.getHost() + ":" + httpCon.getPort() + "]");
            // closeWithOutMarkingPoolAsBad drops the connection's holder reference before closing,
            // so this close does not call back into the connection manager to invalidate it.
            httpCon.closeWithOutMarkingPoolAsBad(); // This will be called from PoolManager.
        }
    }

    public boolean validateObject(Object obj) {
        boolean bRet = true;

        HttpConnection httpCon = getHttpConnection(obj);
        try {
            // closeIfStale closes a stale connection and returns true, which fails validation. A
            // connection already shut by close or closeSocketAndStreams fails through isClosed.
            if (httpCon == null || httpCon.isClosed() || httpCon.closeIfStale()) {
                logger.info("Validation failed for [" + httpCon.getHost() + ":" + httpCon.getPort() + "]");
                bRet = false;
            }
        } catch (final IOException ex) {
            /*
             * Getting timeout exception from closeIfStale() means socket is active but not data is sent from
             * the other side. So we can safely ignore this and return TRUE.
             */
            if (ex instanceof SocketTimeoutException) {
                // A timeout while probing means the socket is open but the peer has sent nothing,
                // so the connection is kept.
                bRet = true;
            } else {
                bRet = false;
            }
        }
        return bRet;
    }

    public void activateObject(Object obj) {
    }

    public void passivateObject(Object obj) {
    }

    /**
     * HTTPConnection has a dependency on HTTPConnectionManager which requires the objHolder in HTTPConnection
     * 
     * @param obj
     * @return
     */
    private HttpConnection getHttpConnection(Object obj) {
        return (HttpConnection) getObjectHolder(obj).getObject();
    }
}

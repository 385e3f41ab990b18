/*
 * Adapts a PoolManager of pooled HttpConnection objects to the commons-httpclient connection
 * manager interface. init parses pool configs from a property map and starts the pools;
 * getConnection borrows an ObjectHolder, ties its connection to this manager and starts a
 * PerfTimer; releaseConnection or invalidateConnection then adds per-thread perf counters and
 * returns the holder to the pool or has it invalidated. The borrowed connection keeps its holder,
 * which is how the release paths find the pool entry, and host configuration and timeouts play no
 * part in which connection is handed out.
 */
package com.quateren.core.httpclient;

import com.quateren.core.exception.QuaterenException;
import com.quateren.core.exception.QuaterenRunTimeException;
import com.quateren.core.exception.ConfigurationException;
import com.quateren.core.exception.InternalErrorException;
import com.quateren.core.pool.HttpConnection;
import com.quateren.core.pool.ObjectHolder;
import com.quateren.core.pool.PoolManager;
import com.quateren.core.pool.config.ConfigParser;
import com.quateren.core.pool.config.HttpConnectionPoolConfig;
import com.quateren.core.util.PerfCountersPerThread;
import com.quateren.core.util.PerfTimer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.httpclient.ConnectionPoolTimeoutException;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpConnectionManager implements org.apache.commons.httpclient.HttpConnectionManager {
    final static Logger logger = LogManager.getLogger(HttpConnectionManager.class);

    private PoolManager poolManager = new PoolManager();
    /**
     * Set as defaults on each connection as it is borrowed; setParams only affects connections
     * borrowed afterwards.
     */
    private HttpConnectionManagerParams params = new HttpConnectionManagerParams();

    /**
     * Builds pool configs from the properties under socketConfigPrefix and starts the pools. A
     * ConfigurationException is rethrown as is, and other QuaterenExceptions are wrapped with their
     * code kept. Parse errors propagate without the warning log.
     */
    public void init(
            Map propertyMap,
            String socketConfigPrefix) throws ConfigurationException, QuaterenException {
        HttpConnectionPoolConfig httpConnPoolConfigs[] = ConfigParser.parseHttpConnectionPoolConfig(
                propertyMap, socketConfigPrefix);

        try {
            poolManager.init(httpConnPoolConfigs);
        } catch (ConfigurationException e) {
            logger.warn("Initialization failed", e);
            throw e;
        } catch (QuaterenException e) {
            logger.warn("Initialization failed", e);
            // The new exception's message is the inner one's toString, so code 2 with message x
            // becomes ErrCode:2::Message:x.
            throw new QuaterenException(e);
        }
    }

    /**
     * Ensures that any previous response is finished properly, so that the next request can be transmitted.
     */
    static void finishLastResponse(HttpConnection conn) {
        InputStream lastResponse = conn.getLastResponseInputStream();
        if (lastResponse != null) {
            // Cleared before close so a repeat call finds null and does nothing, even when close
            // has thrown.
            conn.setLastResponseInputStream(null);
            try {
                // ensure that the response stream is properly closed
                lastResponse.close();
            } catch (IOException ioe) {
                // the connection should be discarded.
                conn.close();
            }
        }
    }

    /**
     * This manager keeps no list of handed-out connections, so it has none to scan.
     */
    public void closeIdleConnections(long idleTimeout) {
        // nothing to do
    }

    public org.apache.commons.httpclient.HttpConnection getConnection(
            HostConfiguration hostConfig) {
        try {
            // hostConfig is not consulted; the pool manager alone picks the connection.
            ObjectHolder objHolder = poolManager.borrowObject();
            HttpConnection conn = (HttpConnection) objHolder.getObject();
            // Storing the holder on the connection lets the release and invalidate paths find its
            // pool entry.
            conn.setObjHolder(objHolder);
            conn.setHttpConnectionManager(this);
            conn.getParams().setDefaults(params);
            // Initialize counter related data points
            objHolder.perfCounters.setPerfTimer(new PerfTimer());
            return conn;
        } catch (QuaterenRunTimeException e) {
            // Passed through unchanged so HttpClient can read its code; any other Exception is
            // wrapped with code -1, which HttpClient treats as a request to fail over once.
            throw e;
        } catch (Exception e) {
            throw new QuaterenRunTimeException(e);
        }
    }

    public org.apache.commons.httpclient.HttpConnection getConnection(
            HostConfiguration hostConfig,
            long timeOut) throws HttpException {

        // Both timed forms use the untimed borrow, so the timeout never limits the wait.
        return getConnection(hostConfig);
    }

    public org.apache.commons.httpclient.HttpConnection getConnectionWithTimeout(
            HostConfiguration hostConfig,
            long timeOut) throws ConnectionPoolTimeoutException {
        // The timeout is not applied
        return getConnection(hostConfig);
    }

    public void releaseConnection(org.apache.commons.httpclient.HttpConnection httpConn) {
        HttpConnection conn = (HttpConnection) httpConn;

        // A null or already closed connection is skipped: no counters are added and the holder is
        // not returned.
        if (conn != null && !conn.isClosed()) {
            try {
                ObjectHolder objHolder = conn.getObjHolder();
                // If the TimeToWrite is not done properly we would not proceed
                if (objHolder.perfCounters.getPerfTimer() != null) {
                    // Read time is elapsed time minus write time; 120 elapsed with 30 spent
                    // writing records 90.
                    objHolder.perfCounters
                            .setTmToRead(objHolder.perfCounters.getPerfTimer().elapsedTime()
                                    - objHolder.perfCounters.getTmToWrite());
                }
                // Add the counters at the end of read operation
                PerfCountersPerThread.addCounters(objHolder.perfCounters);
                // Closes the leftover response before returning the holder, so the next borrower
                // does not inherit an unread stream.
                finishLastResponse(conn);
                returnObject(objHolder);
            } catch (Exception e) {
                logger.warn("Failed to release HttpConnection back to the pool", e);
            }
        }
    }

    public void invalidateConnection(org.apache.commons.httpclient.HttpConnection httpConn) {
        HttpConnection conn = (HttpConnection) httpConn;

        if (conn != null && !conn.isClosed()) {
            try {
                ObjectHolder objHolder = conn.getObjHolder();
                // Add the perf counters
                PerfCountersPerThread.addCounters(objHolder.perfCounters);
                invalidateObject(objHolder);
            } catch (Exception e) {
                logger.warn("Failed to invalidate HttpConnection back to the pool", e);
            }
        }
    }

    public HttpConnectionManagerParams getParams() {
        return params;
    }

    public void setParams(HttpConnectionManagerParams params) {
        this.params = params;
    }

    public void release() throws InternalErrorException {
        try {
            if (poolManager != null) {
                poolManager.clearPools();
            }
        } catch (Exception e) {
            logger.error("Exception while releasing the pool manager.", e);
            // Wrapped through the Throwable constructor, so the resulting InternalErrorException
            // carries code -1.
            throw new InternalErrorException(e);
        }

    }

    public boolean isInitialized() {
        return poolManager != null && poolManager.isInitialized();
    }

    private void returnObject(ObjectHolder objHolder) {
        // A null holder is skipped, and return failures are logged with the pool id and swallowed.
        if (objHolder != null) {
            try {
                poolManager.returnObject(objHolder);
            } catch (Exception e) {
                logger.warn("Exception occurred " + e.getMessage() + " while returning socket ["
                        + objHolder.getPoolid() + "]", e);
            }
        }
    }

    private void invalidateObject(ObjectHolder objHolder) {
        // Same handling as returnObject, but the pool is asked to invalidate the holder instead of
        // taking it back.
        if (objHolder != null) {
            try {
                poolManager.invalidateObject(objHolder);
            } catch (Exception e) {
                logger.warn("Exception occurred " + e.getMessage() + " while invalidating HttpConnection ["
                        + objHolder.getPoolid() + "]", e);
            }
        }
    }
}

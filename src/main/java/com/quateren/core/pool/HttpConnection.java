package com.quateren.core.pool;

import com.quateren.core.httpclient.HttpConnectionManager;

import java.io.IOException;

import org.apache.commons.httpclient.HostConfiguration;

/**
 * @(#)HttpConnection.java
 *
 *                         Extends Commons HttpClient HttpConnection to keep a reference of ObjectHolder
 *                         to find the active pool to invalidate the object
 */

public class HttpConnection extends org.apache.commons.httpclient.HttpConnection {

    private ObjectHolder objHolder;

    /**
     * @param host
     *            Remote host the connection will connect to.
     * @param port
     *            Remote port the connection will connect to.
     */
    public HttpConnection(final String host, final int port) {
        super(host, port);
    }

    /**
     * @param hostConfiguration
     *            configuration used to connect
     */
    public HttpConnection(final HostConfiguration hostConfiguration) {
        super(hostConfiguration);
    }

    private boolean isClosed = false;

    /**
     * Releases the connection's pool entry once, then marks it closed; invalidate() clears
     * objHolder, so a later close() on the same connection does not invalidate again.
     */
    protected void closeSocketAndStreams() {
        super.closeSocketAndStreams();
        invalidate();
        isClosed = true;
    }

    /**
     * Close the connection to the HTTP server.
     */
    public void close() {
        // Same steps as closeSocketAndStreams(): the pool entry is invalidated only while
        // objHolder is still set.
        super.close();
        invalidate();
        isClosed = true;
    }

    /**
     * @see org.apache.commons.httpclient.HttpConnection#write(byte[], int, int)
     */
    public void write(final byte[] data, final int offset, final int length)
            throws IOException, IllegalStateException {

        // objHolder is null when no holder was set or after a close path cleared it; timing is
        // then skipped.
        if (objHolder != null) {
            objHolder.perfCounters.reStartTimer();
        }
        try {
            super.write(data, offset, length);
        } finally {
            // Runs in finally, so the write time is added even when the write throws.
            if (objHolder != null) {
                objHolder.perfCounters.addTmToWrite();
            }
        }
    }

    /**
     * Resets objHolder as null - so that objHolder is not invalidated by super class when close is called
     * Close the connection to the HTTP server.
     */
    public void closeWithOutMarkingPoolAsBad() {
        // Clearing objHolder before super.close() turns invalidate() into a no-op during the
        // close, so the pool is not told about this connection.
        objHolder = null;
        super.close();
        isClosed = true;
    }

    /**
     * @return the objHolder
     */
    public ObjectHolder getObjHolder() {
        return objHolder;
    }

    /**
     * @param objHolder
     *            the objHolder to set
     */
    public void setObjHolder(final ObjectHolder objHolder) {
        this.objHolder = objHolder;
    }

    public boolean isClosed() {
        return this.isClosed;
    }

    /**
     * If this connection was created using a pool, then it will invalidate that pool.
     */
    private void invalidate() {
        // The manager returned by getHttpConnectionManager() must be
        // com.quateren.core.httpclient.HttpConnectionManager, or the cast throws ClassCastException.
        if (objHolder != null) {
            final HttpConnectionManager httpConnectionManager = (HttpConnectionManager) getHttpConnectionManager();
            httpConnectionManager.invalidateConnection(this);
            // Cleared after invalidating so each connection invalidates its pool entry at most
            // once.
            objHolder = null;
        }
    }
}

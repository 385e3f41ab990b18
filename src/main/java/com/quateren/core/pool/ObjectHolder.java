package com.quateren.core.pool;

import com.quateren.core.util.PerfCounters;

import org.apache.commons.pool.PoolableObjectFactory;

/**
 * One holder wraps one pooled object and carries the pool id and pool state stamped at borrow
 * time, which PoolManager uses to route it back.
 */
public class ObjectHolder {

    private String poolid;

    /**
     * Compared with ObjectPool.getCurrentState(); a mismatch makes PoolManager destroy the object
     * instead of returning it.
     */
    private byte poolState;

    private Object obj;

    private PoolableObjectFactory objectFactory;

    /**
     * One counters object per holder; it is reset whenever the holder is returned or invalidated.
     */
    public PerfCounters perfCounters = new PerfCounters();

    /**
     * This is the unique key to identify the pool to invalidate the object
     *
     * @return
     */
    public String getPoolid() {
        return poolid;
    }

    /**
     * Set the unique key from Configuration object to identify the pool to invalidate the object
     *
     * @param key
     */
    public void setPoolid(final String key) {
        this.poolid = key;
    }

    /**
     * Get the actual object this can be cast with the corresponding object to use
     *
     * @return instance of corresponding object
     */
    public Object getObject() {
        return obj;
    }

    /**
     * @param obj
     *            the obj to set
     */
    public void setObject(final Object obj) {
        this.obj = obj;
    }

    /**
     * Each pool will be maintained a state. This indicates to which state this object belongs.
     * Every time pool is garbage collected/evicted, we increment the state of pool.
     *
     * @return
     */
    public byte getPoolState() {
        return poolState;
    }

    public void setPoolState(final byte poolState) {
        this.poolState = poolState;
    }

    /**
     * The factory of the pool the object was borrowed from; it destroys the object once that pool
     * is gone.
     *
     * @return the objectFactory
     */
    public PoolableObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public void setObjectFactory(final PoolableObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }
}

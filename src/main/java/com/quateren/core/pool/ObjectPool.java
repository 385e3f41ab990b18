package com.quateren.core.pool;

import com.quateren.core.pool.config.PoolConfig;
import com.quateren.core.util.AtomicInteger;
import com.quateren.core.util.PerfCounters;
import com.quateren.core.util.PerfCountersPerThread;
import com.quateren.core.util.PerfTimer;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectPool extends GenericObjectPool {

    /**
     * Logger
     */
    final static Logger logger = LogManager.getLogger(ObjectPool.class);

    /**
     * A byte, so incrementState() wraps 127 to -128, and 256 bumps bring a value back.
     */
    private byte currState = 0;

    private String poolid;

    private PoolableObjectFactory objectFactory;

    /**
     * Number of connections to be pre create when initialized this is to reduce 1st call to take pax time
     */
    public int numPreCreate = 0;

    /**
     * Number of continuous failure to get connection
     */
    public int numConnFailsForFailOvers = 1;
    private AtomicInteger numConnFails = new AtomicInteger();

    public ObjectPool(final PoolableObjectFactory factory, final PoolConfig config) {
        super(factory, config);
        this.poolid = config.getConfigKey();
        this.objectFactory = factory; // storing this in this class as GenericObjectPool doesn't provide to get
        // the objectFactory
        this.numPreCreate = config.numPreCreate;
        // A value of 0 or less disables fail-over in isFailOverRequired().
        this.numConnFailsForFailOvers = config.numConnFailsForFailOver;
    }

    public Object borrowObject() throws Exception {

        final PerfTimer perfTimer = new PerfTimer();
        try {
            final ObjectHolder objHolder = (ObjectHolder) super.borrowObject();
            objHolder.perfCounters.setTmToGetObjFromPool(perfTimer.elapsedTime());
            // Only a value other than -1 resets the consecutive-failure count and records the
            // active and idle counts.
            if (objHolder.perfCounters.getTmToCreateObj() != -1L) {
                resetNumConnFails();
                objHolder.perfCounters.setNumBorrowed(super.getNumActive());
                objHolder.perfCounters.setNumAvailable(super.getNumIdle());
            }
            return objHolder;
        } catch (final Exception exception) {
            // On failure a fresh counters object is recorded for the thread, since no holder
            // exists; the exception is then rethrown unchanged.
            final PerfCounters failedCounter = new PerfCounters();
            failedCounter.setNumBorrowed(super.getNumActive());
            failedCounter.setNumAvailable(super.getNumIdle());
            failedCounter.setTmToGetObjFromPool(perfTimer.elapsedTime());
            PerfCountersPerThread.addCounters(failedCounter);
            throw exception;
        }
    }

    public void returnObject(final Object object) throws Exception {

        final ObjectHolder objHolder = (ObjectHolder) object;
        // Counters are reset before the holder goes back, so the next borrower starts from zero.
        objHolder.perfCounters.resetCounters();

        final PerfTimer perfTimer = new PerfTimer();
        try {
            super.returnObject(object);
        } finally {
            // Release time goes to the calling thread's counters, not the holder's, and is
            // recorded even if the return throws.
            PerfCountersPerThread.getCounters().addTmToReleaseObjToPool(perfTimer.elapsedTime());
        }
    }

    public void invalidateObject(final Object object) throws Exception {

        final ObjectHolder objHolder = (ObjectHolder) object;
        if (objHolder != null) {
            objHolder.perfCounters.resetCounters();
        }
        super.invalidateObject(object);
    }

    /**
     * Clears the pool and invalidate all the objects
     */
    public synchronized void clearPool() {
        // Counts are taken before clear(), which discards idle objects and would change them.
        final int activeCount = getNumActive();
        final int idleCount = getNumIdle();
        // An empty pool keeps its state, so holders stamped with it still match.
        if (activeCount == 0 && idleCount == 0) {
            // No need to bump the pool state if pool is not active.
            return;
        }

        clear(); // See if we have to call clear or close

        // Invalidate all the active connections
        // When clear is called from ObjectPool.close then this will be taken care by close
        for (int i = 0; i < activeCount; i++) {
            try {
                // One invalidation per object active before the clear; any failure is ignored.
                invalidateObject(null);
            } catch (final Exception ignore) {
                // Ignore the exception fired during invalidating the connection as we will destroy all of them
            }
        }

        // Bump the current pool state
        numConnFails.reSetVal();
        // After the bump, holders borrowed earlier no longer match, so PoolManager destroys them
        // on return or invalidation.
        incrementState();
    }

    public String getPoolid() {
        return poolid;
    }

    public void setPoolid(final String poolid) {
        this.poolid = poolid;
    }

    public byte getCurrentState() {
        return currState;
    }

    public void incrementState() {
        currState++;
    }

    /**
     * @return the objectFactory
     */
    public PoolableObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public int getNumConnFails() {
        return this.numConnFails.getVal();
    }

    /**
     * Call this when pool fails to get connection
     */
    public void incrementNumConnFails() {
        this.numConnFails.incrementAndGet();
    }

    /**
     * Call this when connection is successfully borrowed
     */
    public void resetNumConnFails() {
        this.numConnFails.reSetVal();
    }

    /**
     * Example: with a threshold of 3, the third consecutive failure without a reset requires
     * fail-over.
     */
    public boolean isFailOverRequired() {
        boolean bRet = false;
        if (this.numConnFailsForFailOvers > 0) {
            bRet = (this.numConnFails.getVal() >= this.numConnFailsForFailOvers);
        }
        return bRet;
    }
}

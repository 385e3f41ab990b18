package com.quateren.core.pool;

import com.quateren.core.exception.QuaterenException;
import com.quateren.core.exception.QuaterenRunTimeException;
import com.quateren.core.exception.ConfigurationException;
import com.quateren.core.pool.config.PoolConfig;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.pool.PoolUtils;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @(#) PoolManager.java
 *
 *      Maintains pool of apache commons ObjectPool and in turn will create the pools for
 *      Socket <br>
 *      HttpConnection <br>
 *      Class will automatically switch to next server provided when primary fails.
 */
public class PoolManager {

    /**
     * Logger
     */
    static Logger logger = LogManager.getLogger(PoolManager.class);

    /*
     * Status of the pool Manager
     */
    private Map indexToPoolID = Collections.synchronizedMap(new HashMap());

    private final Map objectPools = Collections.synchronizedMap(new HashMap());
    private final Map poolConfigs = Collections.synchronizedMap(new HashMap());

    private boolean isInited = false;
    /**
     * Index into indexToPoolID of the pool currently used for borrowing; it always starts at 0.
     */
    private Integer activeSet = new Integer(0);

    /**
     * Guards fail-over; activeSet itself is replaced, so it cannot serve as the lock.
     */
    private final Object activeSetLock = new Object();

    /**
     * Array order sets the fail-over order, and index 0 is the first active pool.
     */
    public synchronized void init(final PoolConfig[] configs) throws ConfigurationException, QuaterenException {

        if (configs == null || configs.length < 1) {
            logger.debug("Configuration is not found for building the pool");
            throw new ConfigurationException("Configuration is not found for building the pool");
        }

        if (!isInited) {
            // Pools left by an init that failed part way are cleared, so a retry starts empty.
            removePools();
            logger.info("\n");
            logger.info("PoolManager is attempting to initialize with the following configuration : ");

            for (int i = 0; i < configs.length; i++) {

                final String key = configs[i].getConfigKey();
                logger.info("------- Start Configuration for Pool with Index[" + (i + 1) + "] and Id[" + key
                        + "] -------");
                configs[i].dump();
                // Keys must be unique; a duplicate throws ConfigurationException.
                if (this.poolConfigs.containsKey(key)) {
                    logger.warn("Cannot have two pools with same host and port [" + key + "]");
                    throw new ConfigurationException("Cannot have two pools with same host and port [" + key
                            + "]");
                }
                this.poolConfigs.put(configs[i].getConfigKey(), configs[i]);
                indexToPoolID.put(new Integer(i), key);

                ObjectFactory poolObjFactory = configs[i].createPoolableObjectFactory();
                poolObjFactory.init(configs[i]);

                final ObjectPool op = new ObjectPool(poolObjFactory, configs[i]);
                objectPools.put(configs[i].getConfigKey(), op);

                // Precreate connections for active pool
                if (i == 0 && configs[i].numPreCreate > 0) {
                    try {
                        PoolUtils.prefill(op, configs[i].numPreCreate);

                    } catch (final Exception exception) {
                        // A prefill failure is only logged; init still succeeds.
                        logger.info("Unable to precreate pool because " + exception.getMessage());
                        // Ignoring as its part of optimization
                    }
                }

                logger.info("------- End Configuration for Pool with Index[" + (i + 1) + "] Id[" + key + "] -------");
            }

            logger.info("PoolManager initialized successfully.");
            logger.info("\n");
            isInited = true;
        } else {
            /*
             * compare the new one with the existing one if they are same return else throw exception
             */
            if (isNewConfigurationSet(configs)) {
                throw new QuaterenException(QuaterenException.RESPONSECODE_ALREADY_INITIALIZED,
                        "Release the pool before rebuilding with new configuration");
            }
            return;
        }
    }

    /**
     * True only if some key is not registered, so a subset of the existing keys counts as the same
     * configuration.
     */
    private boolean isNewConfigurationSet(final PoolConfig[] configs) {

        boolean ret = false;

        for (int i = 0; i < configs.length; i++) {
            final String key = configs[i].getConfigKey();
            if (!poolConfigs.containsKey(key)) {
                // could not find one entry.
                ret = true;
            }
        }

        return ret;
    }

    public boolean isInitialized() {
        return isInited;
    }

    /**
     * @return ObjectHolder
     * @throws Exception
     */
    public ObjectHolder borrowObject() throws Exception {
        try {
            final ObjectHolder objHolder = getObjectFromActivePool();
            if (objHolder == null) {
                throw new QuaterenRunTimeException(QuaterenRunTimeException.RESPONSECODE_NO_ACTIVE_OBJ_FOUND,
                        "No idle connection was found to get from pool");
            }
            logger.debug("Successfully borrowed object from [" + objHolder.getPoolid() + "]");
            return objHolder;
        } catch (final NoSuchElementException exception) {
            logger.warn("Exception occurred while borrowing object", exception);
            throw new QuaterenRunTimeException(QuaterenRunTimeException.RESPONSECODE_NO_ACTIVE_OBJ_FOUND, exception);
        } catch (final QuaterenRunTimeException quaterenRunTimeException) {
            logger.warn("Exception occurred while borrowing object", quaterenRunTimeException);
            throw quaterenRunTimeException;
        } catch (final Throwable throwable) {
            logger.warn("Exception occurred while borrowing object", throwable);
            throw new QuaterenRunTimeException(QuaterenRunTimeException.RESPONSECODE_NO_ACTIVE_OBJ_FOUND, throwable);
        }
    }

    /**
     * Returns connection to the pool identified by objHolder.poolid
     *
     * @param objHolder
     * @throws Exception
     */
    public void returnObject(final ObjectHolder objHolder) throws Exception {
        if (objHolder != null) {
            final String key = objHolder.getPoolid();
            final ObjectPool op = (ObjectPool) objectPools.get(key);
            if (op != null) {
                // A state mismatch means the pool was cleared after this holder was borrowed, so
                // it is destroyed rather than pooled.
                if (op.getCurrentState() == objHolder.getPoolState()) {
                    op.returnObject(objHolder);
                    logger.debug("Successfully returned the object to the pool [" + key + "]. CPS "
                            + op.getCurrentState());
                } else if (destroy(objHolder, op.getObjectFactory())) {
                    // Destroy the object and dont return to the pool
                    logger.info("Successfully destroyed the object to the pool [" + key + "]. CPS "
                            + op.getCurrentState() + " OPS " + objHolder.getPoolState());
                }
            } else {
                // With an unknown pool id, as after clearPools(), the object is destroyed by the
                // factory that made it.
                logger.error("No pool was found to return the object " + objHolder.getPoolid());
                destroy(objHolder, objHolder.getObjectFactory());
            }
        }
    }

    /**
     * @param objHolder
     * @throws Exception
     */
    public void invalidateObject(final ObjectHolder objHolder) throws Exception {
        if (objHolder != null) {
            final String key = objHolder.getPoolid();
            final ObjectPool op = (ObjectPool) objectPools.get(key);
            if (op != null) {
                // Same generation check as returnObject: only holders from the current pool state
                // are invalidated through the pool.
                if (op.getCurrentState() == objHolder.getPoolState()) {
                    op.invalidateObject(objHolder);
                    logger.info("Successfully invalidated the object of the pool [" + key + "]. CPS "
                            + op.getCurrentState());
                } else if (destroy(objHolder, op.getObjectFactory())) {
                    // Destroy the object and dont return to the pool
                    logger.info("Successfully destroyed the object of the pool [" + key + "]. CPS "
                            + op.getCurrentState() + " OPS " + objHolder.getPoolState());
                }
            } else {
                logger.warn("No pool was found to invalidate the object " + objHolder.getPoolid());
                destroy(objHolder, objHolder.getObjectFactory());
            }
        }
    }

    /**
     * Method to clean up the pools maintained by the PoolManager,
     *
     * This will need to be called only in the case it is required to change the configuration.
     *
     */
    public synchronized void clearPools() throws Exception {

        if (!isInited) {
            return;
        }
        logger.debug("About to clean the pools.");
        removePools();
        // After this, init must run again before borrowing; activeSet restarts at the first pool.
        isInited = false;
        activeSet = new Integer(0);
        logger.info("All the pools were successfully cleaned up.");
    }

    /**
     * Clears every pool and forgets the pools and their configs.
     */
    private void removePools() {
        final Iterator it = objectPools.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry pairs = (Map.Entry) it.next();
            final ObjectPool op = (ObjectPool) pairs.getValue();
            logger.info("Destroying the pool with id [" + op.getPoolid() + "]");
            // clearPool() also bumps each pool's state, so outstanding holders are destroyed when
            // they come back.
            op.clearPool();
        }

        // We no longer want to service the existing config which stands destroyed
        poolConfigs.clear();
        indexToPoolID.clear();
        objectPools.clear();
    }

    /**
     * Resets the holder's counters and has the factory destroy its object.
     *
     * @return false when destroying failed, which is ignored as the object is closed already
     */
    private boolean destroy(final ObjectHolder objHolder, final PoolableObjectFactory factory) {
        try {
            objHolder.perfCounters.resetCounters();
            factory.destroyObject(objHolder);
            return true;
        } catch (final Exception ignored) {
            // Ignore the exception fired during destroying the connection as it due to closed already
            return false;
        }
    }

    private Integer getNextId(final Integer currHostSet) {
        // Wraps round the configured pools; example: with 3 pools, 2 becomes 0.
        return new Integer((currHostSet.intValue() + 1) % indexToPoolID.size());
    }

    /**
     * @param op
     *            ObjectPool
     * @return
     */
    private Object borrowObjectFromPool(final ObjectPool op) throws Exception {
        // Returns null only when op is null or an IOException reached the fail-over threshold; the
        // caller then switches pools.
        Object object = null;
        if (op != null) {
            try {
                object = op.borrowObject();
            } catch (final NoSuchElementException exception) {
                // No connection available in the pool.
                throw exception;
            } catch (final IOException exception) {
                // Either no connection is available in the pool or no connection can be created
                op.incrementNumConnFails();
                if (!op.isFailOverRequired()) {
                    // Throw this exception as fail over is not configured
                    throw exception;
                }
                logger.info("Detected fail over scenario! (Num of connectionfailures : " + op.getNumConnFails()
                        + ")");
            } catch (final Exception exception) {
                throw new QuaterenRunTimeException(exception);
            }
        }
        return object;
    }

    /**
     * Returns a copy so callers keep a stable index while activeSet is replaced.
     */
    private Integer getActiveSet() {
        synchronized (activeSetLock) {
            return new Integer(activeSet.intValue());
        }
    }

    /**
     * Method is used to set the poolid and the poolState on the objectHolder
     *
     * @param objHolder
     * @param op
     */
    private void setPoolStateOnObjectHolder(ObjectHolder objHolder, ObjectPool op) {
        // Stamps the pool id, current state and factory at borrow time; return and invalidate use
        // them later.
        if (objHolder != null) {
            objHolder.setPoolid(op.getPoolid());
            objHolder.setPoolState(op.getCurrentState());
            objHolder.setObjectFactory(op.getObjectFactory());
        }
    }

    /**
     * Get an object from active pool. In case if current pool is bad then switches to next available pool
     *
     * @return Object Instance of Object
     */
    private ObjectHolder getObjectFromActivePool() throws Exception {
        ObjectHolder objHolder;
        Object object = null;
        ObjectPool op = null;
        Integer currHostSet = getActiveSet();
        String id = (String) indexToPoolID.get(currHostSet);

        // Get the active pool and borrow a connection from it. If connection is not available in the pool
        // then try to see if new pool is detected return null otherwise
        // Else do fail over to other pool.
        //
        op = getPool(id);
        // First attempt runs without the lock; only a fail-over signal (null) takes the locked
        // path.
        object = borrowObjectFromPool(op);

        // Since number of time connections are failed to create above given threshold, so its time to switch to
        // other pool.
        if (object == null) {
            synchronized (activeSetLock) {
                Integer startSet = currHostSet;
                // Another thread already switched pools while this one waited; borrow once from
                // the new active pool instead of switching again.
                if (activeSet.intValue() != currHostSet.intValue()) {
                    // Some one must have reset the value so return from here by getting obj from active pool
                    id = (String) indexToPoolID.get(activeSet);
                    op = getPool(id);
                    object = borrowObjectFromPool(op);
                    objHolder = (ObjectHolder) object;
                    setPoolStateOnObjectHolder(objHolder, op);
                    // May return null here, which PoolManager.borrowObject turns into code 9.
                    return objHolder;
                }

                // Tries each other pool once in round-robin order; example: with 3 pools starting
                // at 1, it tries 2, then 0, and stops when it returns to 1.
                do {
                    // Clear all the active connections and increment pool state.
                    op.clearPool();

                    // Get the next set to switch
                    currHostSet = getNextId(currHostSet);

                    // We have done all the pools and not best of luck
                    if (startSet.intValue() == currHostSet.intValue()) {
                        break;
                    }

                    // Now get the next pool to use and borrow from this poo
                    logger.info("The pool with index [" + activeSet
                            + "] is found to be bad, so attempting to switch to next available pool with index ["
                            + currHostSet + "]");

                    id = (String) indexToPoolID.get(currHostSet);
                    op = getPool(id);

                    // Check if we have any objects available in the pool, otherwise switch to next pool
                    object = borrowObjectFromPool(op);
                } while (object == null);

                if (object != null) {
                    logger.info("The pool with index [" + currHostSet
                            + "] is found to be good, so setting this as active pool");
                    // activeSet changes only on success; if every pool fails it keeps its old
                    // value.
                    activeSet = currHostSet;
                }
            }

            // if all the pool are bad then return NO ACTIVE SET error message
            if (object == null) {
                // Code 8 reaches callers unchanged, because borrowObject rethrows
                // QuaterenRunTimeException as is.
                throw new QuaterenRunTimeException(QuaterenRunTimeException.RESPONSECODE_NO_ACTIVE_POOL_FOUND,
                        "No active pool was found");
            }
        }

        objHolder = (ObjectHolder) object;
        setPoolStateOnObjectHolder(objHolder, op);
        return objHolder;
    }

    private ObjectPool getPool(final String key) throws Exception {
        final ObjectPool pool = (ObjectPool) objectPools.get(key);
        if (pool == null) {
            // An unknown key, such as one looked up after clearPools(), surfaces as code 9.
            throw new QuaterenRunTimeException(QuaterenRunTimeException.RESPONSECODE_NO_ACTIVE_OBJ_FOUND,
                    "No idle connection was found to get from pool");
        }
        return pool;
    }
}

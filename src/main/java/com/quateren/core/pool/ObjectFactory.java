package com.quateren.core.pool;

import com.quateren.core.pool.config.PoolConfig;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * @(#)ObjectFactory.java
 *
 *                        Extends PoolableObjectFactory and and adds init method and encapsulates ObjectHolder to
 *                        set the PerfCounters
 *
 */
public abstract class ObjectFactory implements PoolableObjectFactory {

    static Logger logger = LogManager.getLogger(ObjectFactory.class);

    /**
     * Initialize the objects with poolConfig
     * 
     * @param poolConfig
     */
    public abstract void init(final PoolConfig poolConfig);

    /**
     * Every object this pool hands to a factory must be an ObjectHolder; anything else throws
     * ClassCastException here.
     */
    protected ObjectHolder getObjectHolder(final Object object) {
        return (ObjectHolder) object;
    }
}

/*
 * Pool configuration for sockets, pairing the pool.* settings inherited from PoolConfig with one
 * SocketConfig and supplying the factory that creates the pooled sockets.
 */
package com.quateren.core.pool.config;

import com.quateren.core.exception.ConfigurationException;
import com.quateren.core.pool.ObjectFactory;
import com.quateren.core.pool.PoolableSocketFactory;
import com.quateren.core.socket.SocketConfig;

import java.util.Map;

/**
 * Class that encapsulates the configurable properties of a 
 * pool of Socket objects.
 * 
 * @see ObjectPool
 */
public class SocketPoolConfig extends PoolConfig {
    
    protected SocketConfig socketConfig;

    public SocketPoolConfig(Map propertyMap) throws ConfigurationException {
        // Assigned before init so that a config holds a SocketConfig from the start; ConfigParser
        // replaces this default through setSocketConfig.
        socketConfig = new SocketConfig();
        
        // Null prefix and suffix mean keys such as pool.maxactive, the same for every instance.
        super.init(propertyMap, null, null);
    }

    public String getConfigKey() {
        return socketConfig.getConfigKey();
    }
    
    public SocketConfig getSocketConfig() {
        return socketConfig;
    }

    public void setSocketConfig(SocketConfig socketConfig) {
        this.socketConfig = socketConfig;
    }
    
    public ObjectFactory createPoolableObjectFactory() {
        PoolableSocketFactory factory = new PoolableSocketFactory();
        factory.init(this);
        return factory;
    }

    public void dump() {
        this.socketConfig.dump();
        
        super.dump();
    }
    
}

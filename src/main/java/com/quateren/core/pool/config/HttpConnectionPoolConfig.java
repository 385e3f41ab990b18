/*
 * Extends the socket pool configuration with a commons-httpclient HostConfiguration and a
 * ProtocolSocketFactory for HTTP or HTTPS connections. Setting a socket config passes it on to the
 * socket factory. setHostConfig then builds the target host from a URL, choosing https or http by
 * the socket config's secure flag and placing the shared factory inside the Protocol.
 * createPoolableObjectFactory hands the finished config to a PoolableHttpConnectionFactory.
 */
package com.quateren.core.pool.config;

import com.quateren.core.exception.ConfigurationException;
import com.quateren.core.httpclient.ProtocolSocketFactory;
import com.quateren.core.pool.ObjectFactory;
import com.quateren.core.pool.PoolableHttpConnectionFactory;
import com.quateren.core.socket.SocketConfig;

import java.util.Map;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pool configuration for HTTP connections.
 *
 * @see PoolConfig
 *
 */
public class HttpConnectionPoolConfig extends SocketPoolConfig {
    static Logger logger = LogManager.getLogger (HttpConnectionPoolConfig.class);

    private HostConfiguration hostConfig;
    private ProtocolSocketFactory protocolSocketFactory;
    
    /**
     * Default ports given to each Protocol; they apply when the URL names no port, since
     * URI.getPort then returns -1.
     */
    static final int DEFAULT_HTTP_PORT = 80;
    static final int DEFAULT_HTTPS_PORT = 443;
    
    public HttpConnectionPoolConfig(Map propertyMap) throws ConfigurationException {
        // The super constructor reads the pool.* settings before hostConfig and the factory exist;
        // this works because SocketPoolConfig's constructor assigns its socketConfig field
        // directly, so the override below never runs while protocolSocketFactory is still null.
        super(propertyMap);

        hostConfig = new HostConfiguration();            
        protocolSocketFactory = new ProtocolSocketFactory();
    }

    public ObjectFactory createPoolableObjectFactory() {
        PoolableHttpConnectionFactory factory = new PoolableHttpConnectionFactory();
        factory.init(this);
        return factory;
    }
    
    public void setSocketConfig(SocketConfig socketConfig) {
        // The new config is stored first so the factory receives it; any Protocol built later by
        // setHostConfig holds this same factory object.
        super.setSocketConfig(socketConfig);
        // Keeps the protocol socket factory in sync with the socket config
        protocolSocketFactory.setSocketConfig(getSocketConfig());
    }   


    /**
     * @return Returns the hostConfig.
     */
    public HostConfiguration getHostConfig() {
        return hostConfig;
    }
    
    
    /**
     * @param url The URL from which the hostconfig is set.
     * Takes URL as input and sets the hostconfig 
     */
    public void setHostConfig(String url) throws ConfigurationException {
        try {
            URI uri = new URI(url, false);                
            if(this.getSocketConfig().isSecure()) {                              
                hostConfig.setHost(uri.getHost(),uri.getPort(),new Protocol ("https", protocolSocketFactory, DEFAULT_HTTPS_PORT));
            } else {
                hostConfig.setHost(uri.getHost(),uri.getPort(),new Protocol ("http", protocolSocketFactory, DEFAULT_HTTP_PORT));
            }
        } catch (URIException ue) {            
            // A null URL or an unset socket config shows up as a NullPointerException, and every
            // failure becomes a ConfigurationException with code 0.
            logger.warn("Invali URI Format",ue);
            throw new ConfigurationException(0, "URL is not correct");                
        }
        catch (NullPointerException npe) {
            logger.warn("Invali URI Format",npe);
            throw new ConfigurationException(0, "URL is not correct");
        }
        catch (Throwable t){
            logger.warn("Invali URI Format",t);
            throw new ConfigurationException(0, "URL is not correct");                
        }            
    }


   /**
    * @return Returns the protocolSocketFactory. 
    */
    public ProtocolSocketFactory getProtocolSocketFactory() {
        return protocolSocketFactory;
    }

   /**
    * @param protocolSocketFactory The protocolSocketFactory to set.
    */
    public void setProtocolSocketFactory(
            ProtocolSocketFactory protocolSocketFactory) {
        // A Protocol already built by setHostConfig keeps the old factory, and the new factory
        // only gets a socket config through a later setSocketConfig call.
        this.protocolSocketFactory = protocolSocketFactory;
    }
    
    public void dump() {
        super.dump();
    }   
}

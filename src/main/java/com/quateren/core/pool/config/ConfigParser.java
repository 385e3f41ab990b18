/*
 * Turns a flat property map into an array of pool configurations, one for each numbered host/port
 * pair found under a prefix. Both public methods first copy the map with lower-cased keys. They
 * then set up one SocketConfig from the prefixed keys with no suffix. Next they walk the suffixes
 * .1, .2 and onward up to MAX_CONFIGS, building a pool config plus a SocketConfig from
 * sockConfig.parse for each index. The HTTP variant also derives the host configuration from the
 * parsed socket URL, and finding no entry at all ends in a ConfigurationException.
 */
package com.quateren.core.pool.config;

import com.quateren.core.exception.ConfigurationException;
import com.quateren.core.socket.SocketConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigParser {

    private static Logger logger = LogManager.getLogger(ConfigParser.class);
    /**
     * Upper bound on the numbered suffix, so at most the entries .1 to .100 are read and a .101
     * pair is never looked at.
     */
    private static final int MAX_CONFIGS = 100;

    /**
     * Makes all keys to lower case
     * @param propertyMap
     * @return
     */
    private static Map makeKeysLowerCase(Map propertyMap) {
        // Builds a new map and leaves the caller's untouched; keys are cast to String, so a
        // non-String key fails with ClassCastException, null keys are dropped, and keys equal
        // apart from case collapse into one, keeping whichever value the iteration visits last.
        Map lowerCaseMap = new HashMap();
        Iterator it = propertyMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            if(pairs.getKey() != null) {
                lowerCaseMap.put(((String) pairs.getKey()).toLowerCase(), pairs.getValue());
            }
        }
        return lowerCaseMap;
    }

    /**
     * To parse SocketPoolConfig from properties
     * @param propertyMap
     * @param socketConfigPrefix - Prefix for socket config properties
     * @return - Array of SocketPoolConfigs
     * @throws ConfigurationException
     */
    public static SocketPoolConfig[] parseSocketPoolConfig(Map propertyMap, String socketConfigPrefix) throws ConfigurationException {

        // Changes all keys to lower case
        propertyMap = makeKeysLowerCase(propertyMap);
        String suffix;
        SocketPoolConfig sockPoolConfig;
        SocketConfig config;

        SocketConfig sockConfig = new SocketConfig();
        sockConfig.setDefaults(propertyMap, socketConfigPrefix, null);

        String hostKey;
        String portKey;
        ArrayList sockPoolConfigs = new ArrayList();

        int index = 1;
        do {
            suffix = "." + index;
            // Lookups go to the lower-cased map while socketConfigPrefix is used as given, so only
            // a prefix already in lower case can match; with prefix "sock." the first keys are
            // sock.host.1 and sock.port.1.
            hostKey = socketConfigPrefix + "host" + suffix;
            portKey = socketConfigPrefix + "port" + suffix;
            String host = (String)propertyMap.get(hostKey);
            String port = (String)propertyMap.get(portKey);
            // An index counts when either host or port is non-empty, and the first index with both
            // missing or empty ends the scan; with host.1, host.2 and host.4 set, two configs are
            // returned and .4 is never reached.
            if ((host == null || host.length() == 0) && (port == null || port.length() == 0)) {
                if (sockPoolConfigs.size() > 0) {
                    logger.info("Either of the configuration keys " + hostKey + " or " + portKey + "was not found, so stopping processing of configuration here");
                }
                break;
            }

            // Every pool config gets the whole map and reads the pool.* keys without a suffix, so
            // all entries share the same pool settings and only the socket settings vary by index.
            sockPoolConfig = new SocketPoolConfig(propertyMap);

            // Creates Socket Config
            config = sockConfig.parse(propertyMap, socketConfigPrefix, suffix);
            // Sets Socket Config
            sockPoolConfig.setSocketConfig(config);

            sockPoolConfigs.add(sockPoolConfig);

            index++;

        }while (index <= MAX_CONFIGS);

        if (sockPoolConfigs.size() <= 0) {
            logger.warn("No configuration is found to load");
            throw new ConfigurationException("No configuration is found to load");
        }

        SocketPoolConfig[] array = new SocketPoolConfig[sockPoolConfigs.size()];
        sockPoolConfigs.toArray(array);

        return array;
    }

    /**
     * To parse HttpConnectionPoolConfig from properties
     * @param propertyMap
     * @param socketConfigPrefix - Prefix for socket config properties
     * @return - Array of HttpConnectionPoolConfigs
     * @throws ConfigurationException
     */
    public static HttpConnectionPoolConfig[] parseHttpConnectionPoolConfig(Map propertyMap, String socketConfigPrefix) throws ConfigurationException {

        // Changes all keys to lower case
        propertyMap = makeKeysLowerCase(propertyMap);
        String suffix;
        HttpConnectionPoolConfig httpPoolConfig;
        SocketConfig config;

        SocketConfig sockConfig = new SocketConfig();
        sockConfig.setDefaults(propertyMap, socketConfigPrefix, null);
        String hostKey;
        String portKey;
        ArrayList httpPoolConfigs = new ArrayList();

        int index = 1;
        do {
            suffix = "." + index;
            hostKey = socketConfigPrefix + "host" + suffix;
            portKey = socketConfigPrefix + "port" + suffix;
            String host = (String)propertyMap.get(hostKey);
            String port = (String)propertyMap.get(portKey);
            if ((host == null || host.length() == 0) && (port == null || port.length() == 0)) {
                if (httpPoolConfigs.size() > 0) {
                    logger.info("Either of the configuration keys " + hostKey + " or " + portKey + "was not found, so stopping processing of configuration here");
                }
                break;
            }

            // setSocketConfig must run before setHostConfig, because setHostConfig reads isSecure
            // from the stored socket config and wraps the socket factory that setSocketConfig just
            // updated; a bad URL aborts the whole parse with a ConfigurationException.
            httpPoolConfig = new HttpConnectionPoolConfig(propertyMap);
            
            // Creates Socket Config
            config = sockConfig.parse(propertyMap, socketConfigPrefix, suffix);
            // Sets Socket Config
            httpPoolConfig.setSocketConfig(config);
            // Sets Host Config
            httpPoolConfig.setHostConfig(config.getURL());

            httpPoolConfigs.add(httpPoolConfig);

            index++;

        }while (index <= MAX_CONFIGS);

        if (httpPoolConfigs.size() <= 0) {
            logger.warn("No configuration is found to load");
            throw new ConfigurationException("No configuration is found to load");
        }

        HttpConnectionPoolConfig[] array = new HttpConnectionPoolConfig[httpPoolConfigs.size()];
        httpPoolConfigs.toArray(array);
        return array;
    }

}

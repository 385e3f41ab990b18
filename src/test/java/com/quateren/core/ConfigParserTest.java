/*
 * Checks how ConfigParser turns a flat key and value map into pool configs. It covers numbered
 * host and port entries that share timeouts and pool settings, and bad maps that must fail with a
 * ConfigurationException naming the problem.
 */
package com.quateren.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quateren.core.exception.ConfigurationException;
import com.quateren.core.pool.config.ConfigParser;
import com.quateren.core.pool.config.HttpConnectionPoolConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.junit.Test;

public class ConfigParserTest {

    /**
     * Server entries sit under the "web." prefix with a number suffix, while timeouts have no
     * number and pool settings use "pool." without the prefix.
     */
    private static Map<String, String> twoServers() {
        Map<String, String> map = new HashMap<>();
        map.put("web.host.1", "alpha.example");
        map.put("web.port.1", "8081");
        map.put("web.host.2", "beta.example");
        map.put("web.port.2", "8082");
        map.put("web.connectiontimeout", "1500");
        map.put("web.readtimeout", "2500");
        map.put("pool.maxactive", "5");
        map.put("pool.whenexhaustedaction", "fail");
        map.put("pool.testonborrow", "true");
        return map;
    }

    @Test
    public void numberedEntriesShareDefaultsAndPoolSettings() throws Exception {
        HttpConnectionPoolConfig[] configs = ConfigParser.parseHttpConnectionPoolConfig(twoServers(), "web.");

        assertEquals(2, configs.length);
        // The config key is the host and the port joined by a colon.
        assertEquals("alpha.example:8081", configs[0].getConfigKey());
        assertEquals("beta.example:8082", configs[1].getConfigKey());
        assertEquals("beta.example", configs[1].getHostConfig().getHost());
        assertEquals(8082, configs[1].getHostConfig().getPort());
        for (HttpConnectionPoolConfig config : configs) {
            assertEquals(1500, config.getSocketConfig().getConnectionTimeout());
            assertEquals(2500, config.getSocketConfig().getReadTimeout());
            // Settings given once under "pool." are expected on every parsed entry, and the text
            // "fail" maps to the pool's fail constant.
            assertEquals(5, config.maxActive);
            assertEquals(GenericObjectPool.WHEN_EXHAUSTED_FAIL, config.whenExhaustedAction);
            assertTrue(config.testOnBorrow);
        }
    }

    /** Each case: the message expected, then key and value pairs to change; a null value removes the key. */
    @Test
    public void badConfigurationIsRejected() {
        // The first case removes both keys of entry 1, which leaves no numbered server at all.
        String[][] cases = {
            {"No configuration", "web.host.1", null, "web.port.1", null},
            {"host cannot be empty", "web.host.1", ""},
            {"port cannot be empty", "web.port.1", null},
            {"Transport should be", "web.transport", "udp"},
            {"MaxActive should be", "pool.maxactive", "0"},
            {"web.readtimeout", "web.readtimeout", "soon"},
        };
        for (String[] c : cases) {
            Map<String, String> map = twoServers();
            // Dropping server 2 leaves each case acting on a single entry, so the one change it
            // makes decides the error.
            map.remove("web.host.2");
            map.remove("web.port.2");
            // The keys and values come in pairs after the message, at indexes 1 and 2, then 3 and
            // 4.
            for (int i = 1; i < c.length; i += 2) {
                if (c[i + 1] == null) {
                    map.remove(c[i]);
                } else {
                    map.put(c[i], c[i + 1]);
                }
            }
            try {
                ConfigParser.parseSocketPoolConfig(map, "web.");
                fail("accepted a configuration that should fail with " + c[0]);
            } catch (ConfigurationException e) {
                // Only part of the message is matched, and the full message is shown as the label
                // when the check fails.
                assertTrue(e.getMessage(), e.getMessage().contains(c[0]));
            }
        }
    }
}

package com.quateren.core.util;

import com.quateren.core.exception.ConfigurationException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Typed reads from a property map. Each getter returns the value under the key, or the default
 * when the key is absent. Values of a property map are Strings; a value that is not a number
 * where a number is read fails with a ConfigurationException naming the key.
 */
public class MapUtils {

    private MapUtils() {
    }

    /**
     * @return the value under key as a String, or defaultValue when the key is absent
     */
    public static String getString(Map map, String key, String defaultValue) {
        Object value = map.get(key);
        return value == null ? defaultValue : value.toString();
    }

    /**
     * @return the value under key as an int, or defaultValue when the key is absent
     * @throws ConfigurationException when the value is not an int
     */
    public static int getInt(Map map, String key, int defaultValue) throws ConfigurationException {
        String value = getString(map, key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ConfigurationException("Value [" + value + "] of key [" + key + "] is not a number");
        }
    }

    /**
     * @return the value under key as a long, or defaultValue when the key is absent
     * @throws ConfigurationException when the value is not a long
     */
    public static long getLong(Map map, String key, long defaultValue) throws ConfigurationException {
        String value = getString(map, key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new ConfigurationException("Value [" + value + "] of key [" + key + "] is not a number");
        }
    }

    /**
     * @return true when the value under key is "true" in any case, defaultValue when the key is
     *         absent, and false otherwise
     */
    public static boolean getBoolean(Map map, String key, boolean defaultValue) {
        String value = getString(map, key, null);
        return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }

    /**
     * @return a byte[] value as it is, a String value as its UTF-8 bytes, or defaultValue when the
     *         key is absent
     */
    public static byte[] getByteArray(Map map, String key, byte[] defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }
}

package com.quateren.core.util;

import com.quateren.core.exception.ConfigurationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Small helpers shared by the configuration classes.
 */
public class CommonUtils {

    private static final String NOT_SET = "[Not Set]";

    private CommonUtils() {
    }

    /**
     * Reads a whole file.
     *
     * @param path
     *            path of the file
     * @return the file's bytes, or null for a null or empty path
     * @throws ConfigurationException
     *             when the file cannot be read
     */
    public static byte[] getDataFromFile(String path) throws ConfigurationException {
        if (path == null || path.length() == 0) {
            return null;
        }
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new ConfigurationException("Unable to read the file [" + path + "]", e);
        }
    }

    /**
     * @return the text for a log line, or a placeholder when it is unset
     */
    public static String getDisplayString(String value) {
        return (value == null || value.length() == 0) ? NOT_SET : value;
    }

    /**
     * Shows only the length of the bytes, never their content, as they may hold key material.
     *
     * @return the length for a log line, or a placeholder when unset
     */
    public static String getDisplayString(byte[] value) {
        return value == null ? NOT_SET : "[" + value.length + " bytes]";
    }
}

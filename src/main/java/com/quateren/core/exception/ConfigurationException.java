/*
 * Signals configuration problems as a checked QuaterenException; every constructor passes straight
 * to the matching parent constructor, which sets the message, cause and error code.
 */
package com.quateren.core.exception;

public class ConfigurationException extends QuaterenException {
    private static final long serialVersionUID = -4485759745760220504L;

    /**
     * The message-only form defaults to RESPONSECODE_INVALID_CONFIGURATION (7). Cause-only forms
     * keep -1 unless given an QuaterenException.
     */
    public ConfigurationException(String errMsg) {
        super(QuaterenException.RESPONSECODE_INVALID_CONFIGURATION, errMsg);
    }

    public ConfigurationException(int code, String errMsg) {
        super(code, errMsg);
    }

    public ConfigurationException(QuaterenException e) {
        super(e);
    }

    public ConfigurationException(Throwable t) {
        super(t);
    }

    /**
     * The parent's message-and-cause constructor sets no code, so this form also leaves the code
     * at -1.
     */
    public ConfigurationException(String msg, Throwable t) {
        super(msg, t);
    }

    public ConfigurationException(int code, String msg, Throwable t) {
        super(code, msg, t);
    }
}

/*
 * Signals internal failures as a checked QuaterenException; every constructor passes straight to
 * the matching parent constructor, which sets the message, cause and error code.
 */
package com.quateren.core.exception;

public class InternalErrorException extends QuaterenException {
    private static final long serialVersionUID = -3642830098609880986L;

    /**
     * The message-only form defaults to RESPONSECODE_INTERNAL_ERROR (999). Cause-only forms keep
     * -1 unless given an QuaterenException.
     */
    public InternalErrorException(String errMsg) {
        super(QuaterenException.RESPONSECODE_INTERNAL_ERROR, errMsg);
    }

    public InternalErrorException(int code, String errMsg) {
        super(code, errMsg);
    }

    public InternalErrorException(QuaterenException e) {
        super(e);
    }

    public InternalErrorException(Throwable t) {
        super(t);
    }

    /**
     * Like the cause-only forms, this one leaves the code at -1; use the last constructor to set
     * one.
     */
    public InternalErrorException(String msg, Throwable t) {
        super(msg, t);
    }

    public InternalErrorException(int code, String msg, Throwable t) {
        super(code, msg, t);
    }
}

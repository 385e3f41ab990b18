/*
 * Base checked exception that carries an integer error code beside the message and optional cause,
 * with -1 standing for no code. The subclasses build on these constructors, and callers read the
 * code with getErrorCode.
 */
package com.quateren.core.exception;

public class QuaterenException extends Exception {

    private static final long serialVersionUID = -1798699062564102463L;

    public static final int RESPONSECODE_NOT_INITIALIZED = 2;
    public static final int RESPONSECODE_INVALID_CONFIGURATION = 7;
    public static final int RESPONSECODE_ALREADY_INITIALIZED = 3;
    public static final int RESPONSECODE_SERVER_UNREACHABLE = 5;
    public static final int RESPONSECODE_INTERNAL_ERROR = 999;

    /**
     * Only the constructors taking an int, or a QuaterenException to copy from, change this
     * default.
     */
    private int errCode = -1;

    public QuaterenException(
        int code,
        String errMsg) {
        super(errMsg);
        errCode = code;
    }

    public QuaterenException(
        int code,
        Throwable t) {
        super(t);
        errCode = code;
    }

    public QuaterenException(int code) {
        super("Unknown message");
        errCode = code;
    }

    public QuaterenException(QuaterenException e) {
        // The cause's toString becomes the message, so wrapping code 7 with message "bad" gives
        // message ErrCode:7::Message:bad and code 7.
        super(e);
        errCode = e.getErrorCode();
    }

    public QuaterenException(Exception e) {
        super(e);
    }

    public QuaterenException(Throwable t) {
        super(t);
    }

    public QuaterenException(String msg, Throwable t) {
        super(msg, t);
    }

    public QuaterenException(
        int code,
        String msg,
        Throwable t) {
        super(msg, t);
        errCode = code;
    }

    public int getErrorCode() {
        return errCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    public String toString() {
        return "ErrCode:" + getErrorCode() + "::" + "Message:" + getMessage();
    }
}

/*
 * Checked exception for transport failures; the code-less forms chain to the coded ones with -1,
 * so only callers passing a code such as RESPONSECODE_TIME_OUT set one.
 */
package com.quateren.core.exception;

public class TransportException extends QuaterenException {

    private static final long serialVersionUID = -2160728478856697287L;
    public static final int RESPONSECODE_TIME_OUT = 9;

    public TransportException(String msg) {
        this(-1, msg);
    }

    public TransportException(int code, String msg) {
        super(code, msg);
    }

    public TransportException(String msg, Throwable cause) {
        this(-1, msg, cause);
    }

    public TransportException(int code, String msg, Throwable cause) {
        super(code, msg, cause);

    }

}

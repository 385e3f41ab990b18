/*
 * Unchecked counterpart of QuaterenException with the same code, message and toString scheme; the
 * retry handler and the connection manager's borrow path throw it up through commons-httpclient.
 */
package com.quateren.core.exception;

public class QuaterenRunTimeException extends RuntimeException{
    
    private static final long serialVersionUID = 5654775765675142394L;

    public static final int RESPONSECODE_NO_ACTIVE_POOL_FOUND = 8;

    public static final int RESPONSECODE_NO_ACTIVE_OBJ_FOUND =  9;
    
    /**
     * Equal to the default errCode, so any instance built without a code, such as one wrapping a
     * plain Exception, reads as a fail-over request to HttpClient.
     */
    public static final int RESPONSECODE_TRY_FAIL_OVER =  -1;

    private int errCode = -1;

    public QuaterenRunTimeException(int code, String errMsg) {
        super(errMsg);
        errCode = code;
    }

    public QuaterenRunTimeException(int code, Throwable t) {
        super(t);
        errCode = code;
    }

    public QuaterenRunTimeException(int code) {
        super("Unknown message");
        errCode = code;
    }

    /**
     * Copies the wrapped exception's code so it survives the move to an unchecked type.
     */
    public QuaterenRunTimeException(QuaterenException e) {
        super(e);
        errCode = e.getErrorCode();
    }

    public QuaterenRunTimeException(Exception e) {
        super(e);
    }

    public QuaterenRunTimeException(Throwable t) {
        super(t);
    }

    public QuaterenRunTimeException(String msg, Throwable t) {
        super(msg, t);
    }

    public QuaterenRunTimeException(int code, String msg, Throwable t) {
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

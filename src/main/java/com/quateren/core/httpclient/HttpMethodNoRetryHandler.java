package com.quateren.core.httpclient;

import com.quateren.core.exception.QuaterenRunTimeException;

import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of <tt>HttpMethodRetryHandler<tt> that never retry a method
 * but instead throws a new <tt>QuaterenRunTimeException</tt> with a predefined
 * error code RESPONSECODE_TRY_FAIL_OVER so that the upper layer can
 * backoff and instead use a new pool.
 * 
 * @note This implementation is used by the Quateren HttpClient as a default.
 */
public class HttpMethodNoRetryHandler implements HttpMethodRetryHandler {

    private Logger logger = LogManager.getLogger(HttpMethodNoRetryHandler.class);
    /**
     * Fail-over is signalled only while executionCount is at most 1. The count restarts with each
     * executeMethod call, so a failure on HttpClient's second attempt throws again and becomes an
     * HttpException there.
     */
    private static final int numFailOver = 1;

    /**
     * Default constructor
     */
    HttpMethodNoRetryHandler() {
    }

    /**
     * Do we think it is possible to retry this exception?
     * 
     * @param exception
     *            Exception
     * @return true if the exception could be retried.
     */
    private boolean canRetry(IOException exception) {
        boolean retry = false;

        // Searches the whole cause chain, so a wrapped SocketException or NoHttpResponseException
        // also qualifies.
        if (ExceptionUtils.indexOfThrowable(exception, SocketException.class) != -1) {
            retry = true;
        } else if (ExceptionUtils.indexOfThrowable(exception, NoHttpResponseException.class) != -1) {
            retry = true;
        }

        return retry;
    }

    /**
     * Never returns true. It either throws the fail-over signal or declines. Only failures before
     * the request was sent qualify, so a sent request is never repeated.
     */
    public boolean retryMethod(HttpMethod method, IOException exception, int executionCount) {

        logger.warn(exception.getMessage(), exception);

        if (!method.isRequestSent() && canRetry(exception) && (executionCount <= numFailOver)) {
            /*
             * Hand the request back to HttpClient.executeMethod, which
             * fails over once to a new connection or pool.
             */
            throw new QuaterenRunTimeException(QuaterenRunTimeException.RESPONSECODE_TRY_FAIL_OVER,
                    exception);
        }
        return false;
    }

}

package com.quateren.core.httpclient;

import com.quateren.core.exception.QuaterenRunTimeException;

import java.io.IOException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * HttpClient wrapper to support custom HttpConnectionManager and also to handle Pool Fail over as part of the retry mechanism.
 * 
 */
public class HttpClient extends org.apache.commons.httpclient.HttpClient {
    static private Logger logger = LogManager.getLogger(HttpClient.class);

    public HttpClient(HttpConnectionManager connManager) {
        super(connManager);
    }

    /**
     * Runs the method once. If the retry handler signals fail-over (code -1), it runs the method
     * exactly once more on a newly borrowed connection. Any other QuaterenRunTimeException, or one
     * from the second attempt, becomes an HttpException holding only the message, with no cause or
     * code.
     */
    public int executeMethod(HostConfiguration hostconfig, HttpMethod method, HttpState state) throws IOException,
            HttpException {
        try {
            // Overrides any caller-set retry handler, so a failure before sending comes back here
            // as a fail-over signal instead of being retried inside the base class.
            method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                    new HttpMethodNoRetryHandler());
            return super.executeMethod(hostconfig, method, state);
        } catch (QuaterenRunTimeException e) {
            // Frame a new Http Exception and instruct super class not to retry
            if (e.getErrorCode() == QuaterenRunTimeException.RESPONSECODE_TRY_FAIL_OVER) {
                logger
                        .info("The current connection is found to be bad, so trying to create a new connection from the same pool / fail over to the next available pool.");
                try {
                    method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                            new HttpMethodNoRetryHandler());
                    return super.executeMethod(hostconfig, method, state);
                } catch (QuaterenRunTimeException exc) {
                    throw new HttpException(exc.getMessage());
                }
            } else {
                throw new HttpException(e.getMessage());
            }

        }
    }

    /**
     * Same single fail-over attempt as the three-argument form.
     */
    public int executeMethod(HttpMethod method) throws IOException, HttpException {
        try {
            method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                    new HttpMethodNoRetryHandler());
            return super.executeMethod(method);
        } catch (QuaterenRunTimeException e) {
            // Frame a new Http Exception and instruct super class not to retry
            if (e.getErrorCode() == QuaterenRunTimeException.RESPONSECODE_TRY_FAIL_OVER) {
                logger
                        .info("The current connection is found to be bad, so trying to create a new connection from the same pool / fail over to the next available pool.");
                try {
                    method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                            new HttpMethodNoRetryHandler());
                    return super.executeMethod(method);
                } catch (QuaterenRunTimeException exc) {
                    throw new HttpException(exc.getMessage());
                }
            } else {
                throw new HttpException(e.getMessage());
            }

        }
    }

}

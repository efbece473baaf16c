/*
 * Unchecked exception type for request failures; printStackTrace just defers to RuntimeException.
 */
package com.zalveno.ztteacher.net;

/**
 * 请求异常
 *
 */
public class RequestException extends RuntimeException {
    @Override
    public void printStackTrace() {
        super.printStackTrace();
    }
}

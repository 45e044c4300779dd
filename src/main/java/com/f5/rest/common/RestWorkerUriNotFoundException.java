/*
 * Checked IOException signalling that a worker URI was not found, with a message and an optional
 * cause.
 */
package com.f5.rest.common;

import java.io.IOException;

public class RestWorkerUriNotFoundException extends IOException {
    private static final long serialVersionUID = 1L;

    public RestWorkerUriNotFoundException(String msg) {
        super(msg);
    }

    public RestWorkerUriNotFoundException(String msg, Throwable t) {
        super(msg, t);
    }
}

/*
 * Carries one forwarding mapping: the public path and the internal path and port it forwards to.
 * The same object is posted, validated, registered and stored as a map value.
 */
package com.f5.rest.workers;

/**
 * A request to the {@link ForwarderWorker} POST method. A set of these requests
 * will be persisted in {@link ForwarderWorkerState}.
 */
public class ForwarderWorkerRequest {
    public static final String EXTERNAL_FIELD_NAME = "external";
    /**
     * The public facing URI, starting with /mgmt.
     */
    public String external;

    /** The internal only URI path. */
    public String internal;

    /** The RestServer port the internal URI path is on. */
    public int port;

    public boolean isExplicit = false;

}

package com.f5.rest.common;

/**
 * Abstract handler for sending requests to identified devices.
 */
public abstract class IdentifiedDeviceRequestHandler {

    /**
     * Implementations decide how the request reaches the identified device.
     */
    public abstract void sendIdentifiedDeviceRequest(RestOperation request);
}

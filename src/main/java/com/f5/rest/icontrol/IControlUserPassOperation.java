package com.f5.rest.icontrol;

import com.f5.rest.common.RestServer;

/**
 * iControl REST API operation that will be directed toward a client node. Must always have a username and password,
 * as well as some mechanism to add context in the completion handler.
 *
 */
public class IControlUserPassOperation extends IControlOperation {

    private String password;
    private String deviceAddress;

    /**
     * Only way to create a useable operation. Use only this to guarantee use with the IControlRequestSender
     */
    public static IControlUserPassOperation create(final RestServer server, final String ipAddressOrFQHN,
            final String username, final String password) {
        // No validation happens here. Null or empty values are rejected only later, by
        // sendRequest.
        final IControlUserPassOperation operation = new IControlUserPassOperation();
        operation.setRestServer(server);
        operation.setDeviceAddress(ipAddressOrFQHN);
        operation.setUsername(username);
        operation.setPassword(password);
        return operation;
    }

    /**
     * These setters are private, so the password and address are fixed once create returns.
     */
    private IControlUserPassOperation setPassword(final String password) {
        this.password = password;
        return this;
    }

    private IControlUserPassOperation setDeviceAddress(final String ipAddressOrFQHN) {
        this.deviceAddress = ipAddressOrFQHN;
        return this;
    }

    /**
     * Set this before sendRequest. The runnable reads it on a pool thread once the task ends.
     */
    public IControlUserPassOperation setCompletion(final IControlCompletion completion) {
        this.completion = completion;
        return this;
    }

    protected IControlUserPassOperation setRestServer(RestServer restServer) {
        this.restServer = restServer;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

}

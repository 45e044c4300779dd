package com.f5.rest.icontrol;

import com.f5.rest.common.RestServer;

/**
 * Encapsulates the 'operation' of making a request to an iControled node via the iControl REST API.
 */

public class IControlOperation {

    protected String username;
    protected IControlCompletion completion;
    protected RestServer restServer;

    /**
     * Protected so that instances come from a subclass factory such as
     * IControlUserPassOperation.create.
     */
    protected IControlOperation() {

    }

    protected IControlOperation setUsername(final String username) {
        this.username = username;
        return this;
    }

    public String getUsername() {
        return username;
    }

    /**
     * May be null. The runnable then reports neither success nor failure.
     */
    public IControlCompletion getCompletion() {
        return completion;
    }

    public RestServer getRestServer() {
        return this.restServer;
    }

}

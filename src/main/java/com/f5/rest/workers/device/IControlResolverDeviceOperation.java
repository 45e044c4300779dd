package com.f5.rest.workers.device;

import com.f5.rest.common.RestServer;
import com.f5.rest.icontrol.IControlCompletion;
import com.f5.rest.icontrol.IControlOperation;

import java.net.URI;

/**
 * Extension for IControlOperation to pass a resolver device as a parameter.
 */
public class IControlResolverDeviceOperation extends IControlOperation {
    /**
     * Kept in this class rather than the superclass; getDeviceUri returns it, and it stays null
     * until a factory sets it.
     */
    private URI resolverDeviceUri = null;

    /**
     * Static factory method
     */
    public static IControlResolverDeviceOperation create(RestServer server, URI resolverDeviceUri) {
        IControlResolverDeviceOperation irop = new IControlResolverDeviceOperation();
        irop.setIdentifiedDeviceUri(resolverDeviceUri);
        // The two-argument form always leaves the username null; the three-argument overload
        // replaces it afterwards.
        irop.setUsername(null);
        irop.setRestServer(server);

        return irop;
    }

    /**
     * Set the uri of the resolver device
     * @param resolverDeviceUri - URI
     * @returns IControlResolverDeviceOperation
     */
    private IControlResolverDeviceOperation setIdentifiedDeviceUri(URI resolverDeviceUri) {
        this.resolverDeviceUri = resolverDeviceUri;
        return this;
    }

    /**
     * Static factory method
     */
    public static IControlResolverDeviceOperation create(RestServer restServer, URI resolverDeviceUri, String username) {
        // Delegates to the two-argument factory, so only the username differs between the
        // overloads.
        IControlResolverDeviceOperation irop = create(restServer, resolverDeviceUri);
        irop.setUsername(username);
        return irop;
    }

    /**
     * Set the completion
     * @param completion - IControlCompletion
     * @returns IControlResolverDeviceOperation
     */
    public IControlResolverDeviceOperation setCompletion(IControlCompletion completion) {
        // Writes the inherited field and returns this so that calls can be chained after create.
        this.completion = completion;
        return this;
    }

    protected IControlResolverDeviceOperation setRestServer(RestServer restServer) {
        this.restServer = restServer;
        return this;
    }

    /**
     * Get deviceUri
     * @returns URI
     */
    public URI getDeviceUri() {
        return resolverDeviceUri;
    }
}

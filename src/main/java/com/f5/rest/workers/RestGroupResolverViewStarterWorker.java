package com.f5.rest.workers;

import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;

/**
 * This class is a utility that enables creation of view instances of the group resolver
 */
public class RestGroupResolverViewStarterWorker extends RestWorker {

    public static final String WORKER_URI_PATH = "/rest-group-resolver-view-instances";

    @Override
    public void onStart(RestServer server) throws Exception {
        // One view per top-level context, each a fresh instance, registered before this worker
        // itself starts.
        server.registerWorkerUri("shared/", new RestGroupResolverViewWorker());
        server.registerWorkerUri("tm/", new RestGroupResolverViewWorker());
        server.registerWorkerUri("cm/", new RestGroupResolverViewWorker());

        super.onStart(server);

        // This worker exists only to start the views, so it removes itself once they are
        // registered.
        server.unRegisterWorker(this);
    }
}

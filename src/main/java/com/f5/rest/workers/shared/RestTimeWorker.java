package com.f5.rest.workers.shared;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;

/**
 * RestTimeWorker returns current system time.
 */
public class RestTimeWorker extends RestWorker {

    /**
     * URI path.
     */
    public static final String WORKER_URI_PATH = "shared/time";
    /**
     * One state object serves every GET; each request overwrites its time fields before replying.
     */
    private final RestTimeState state = new RestTimeState();

    /**
     * @see com.f5.rest.common.RestWorker#onStart(com.f5.rest.common.RestServer)
     */
    @Override
    public void onStart(RestServer server) throws Exception {
        // make worker accessible through HTTP
        setPublic(true);

        // precompute state's URI
        state.selfLink = makePublicUri(RestHelper.makePublicPath(WORKER_URI_PATH));
        // Kind is derived from the selfLink path, so it must be computed after selfLink is set.
        state.kind = makeKind(state.selfLink.getPath(), state);
        super.onStart(server);
    }

    /**
     * @see com.f5.rest.common.RestWorker#onGet(com.f5.rest.common.RestOperation)
     */
    @Override
    public void onGet(RestOperation request) {
        // send back current timestamp as epochUTC time
        state.nowMicrosUtc = RestHelper.getNowMicrosUtc();
        // The update time equals the reported time, for example 1000000 µs for both.
        state.lastUpdateMicros = state.nowMicrosUtc;

        // send response back
        request.setBody(state);
        request.complete();
    }
}

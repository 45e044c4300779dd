package com.f5.rest.workers.shared;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * EchoQueryWorker echos back properties of RestOperation to caller.
 * <pre>
 * C->S:GET  http://localhost:100/shared/echo-query?property=value&...
 * S->C:200  EchoQueryResponse
 * </pre>
 */
public class EchoQueryWorker extends RestWorker {
    /**
     * URI path.
     */
    public static final String WORKER_URI_PATH = "shared/echo-query";

    /**
     * Start worker.
     *
     * @see com.f5.rest.common.RestWorker#onStart(com.f5.rest.common.RestServer)
     */
    @Override
    public void onStart(RestServer server) throws Exception {
        // Public access is set before the base start runs, so it is in effect when the worker
        // starts.
        super.setPublic(true);
        super.onStart(server);
    }

    /**
     * EchoQueryProperty represents state of query property.
     */
    public class EchoQueryProperty {
        /**
         * key->value pair of query property.
         */
        public String property;

        /**
         * see 'property' description.
         */
        public String value;

        /**
         * EchoQueryProperty
         */
        public EchoQueryProperty(String key, String value) {
            this.property = key;
            this.value = value;
        }
    }

    /**
     * EchoQueryState represents state of this worker.
     *
     * @see com.f5.rest.common.RestWorkerState
     */
    public class EchoQueryState extends RestWorkerState {

        /**
         * List of properties of query.
         */
        public List<EchoQueryProperty> properties = new ArrayList<EchoQueryProperty>();

        /**
         * URI of original request.
         */
        public URI inputURI;
    }

    /**
     * Save state and send back operation.
     *
     * @param request Operation to save state to and then send back to caller.
     */
    private void response(RestOperation request) {

        // Each parameter key appears once because the parameters come back as a Map. An empty
        // query gives an empty, non-null properties list.
        Map<String, String> queryParameters = request.getParameters();

        EchoQueryState eqs = new EchoQueryState();
        // inputURI is the full request URI including the query, while selfLink is only this
        // worker's URI.
        eqs.inputURI = request.getUri();
        eqs.selfLink = getUri();
        // Time is in microseconds UTC.
        eqs.lastUpdateMicros = RestHelper.getNowMicrosUtc();

        // Property order follows the map's iteration order.
        for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
            eqs.properties.add(new EchoQueryProperty(entry.getKey(), entry.getValue()));
        }

        request.setBody(eqs);
        request.complete();
    }

    /**
     * @see com.f5.rest.common.RestWorker#onGet(com.f5.rest.common.RestOperation)
     */
    @Override
    protected void onGet(RestOperation request) {
        // Every verb produces the same echo. Any body sent with POST, PUT or PATCH is replaced by
        // the echo state.
        response(request);
    }

    /**
     * @see com.f5.rest.common.RestWorker#onQuery(com.f5.rest.common.RestOperation)
     */
    @Override
    protected void onQuery(RestOperation request) {
        response(request);
    }

    /**
     * @see com.f5.rest.common.RestWorker#onPost(com.f5.rest.common.RestOperation)
     */
    @Override
    protected void onPost(RestOperation request) {
        response(request);
    }

    /**
     * @see com.f5.rest.common.RestWorker#onPut(com.f5.rest.common.RestOperation)
     */
    @Override
    protected void onPut(RestOperation request) {
        response(request);
    }

    /**
     * @see com.f5.rest.common.RestWorker#onPatch(com.f5.rest.common.RestOperation)
     */
    @Override
    protected void onPatch(RestOperation request) {
        response(request);
    }

    /**
     * @see com.f5.rest.common.RestWorker#onDelete(com.f5.rest.common.RestOperation)
     */
    @Override
    protected void onDelete(RestOperation request) {
        response(request);
    }

    /**
     * @see com.f5.rest.common.RestWorker#onOptions(com.f5.rest.common.RestOperation)
     */
    @Override
    protected void onOptions(RestOperation request) {
        response(request);
    }

}

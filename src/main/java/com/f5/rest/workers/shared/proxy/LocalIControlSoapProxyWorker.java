/*
 * Relays GET, POST and query requests to the local SOAP portal over plain HTTP on port 80, then
 * hands the portal's answer back to the caller. Every entry point leads to one handler. That
 * handler builds a new outgoing operation that carries only the incoming body, method and raw
 * query string. Its completion callback copies the portal's status code and body onto the incoming
 * operation and then completes or fails it. No state is kept between requests.
 */
package com.f5.rest.workers.shared.proxy;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;

/**
 * This worker forwards requests to the SOAP iControl portal on the local host.
 */
public class LocalIControlSoapProxyWorker extends RestWorker {

    public static final String WORKER_URI_PATH = "shared/tm/local-icontrol-soap-proxy";
    public static final String ICONTROL_SOAP_PORTAL_PATH = "/iControl/iControlPortal.cgi";

    @Override
    public void onStart(RestServer server) throws Exception {
        // The flags are set before super.onStart is called. The worker holds nothing of its own,
        // so nothing is persisted or indexed.
        setPublic(true);
        setSynchronized(false);
        setIndexed(false);
        setPersisted(false);
        super.onStart(server);
    }

    @Override
    public void onPost(final RestOperation incomingPost) {
        handleRequest(incomingPost);
    }

    @Override
    public void onGet(RestOperation incomingGet) {
        handleRequest(incomingGet);
    }

    @Override
    public void onQuery(RestOperation incomingQuery) {
        handleRequest(incomingQuery);
    }

    private void handleRequest(final RestOperation incomingOperation) {
        String iControlSoapPortalPath = ICONTROL_SOAP_PORTAL_PATH;
        // The raw form keeps percent-encoding as received. For a query a=1&b=x%20y the target
        // becomes /iControl/iControlPortal.cgi?a=1&b=x%20y, and with no query the bare portal path
        // is used.
        String query = incomingOperation.getUri().getRawQuery();

        if (query != null) {
            iControlSoapPortalPath += "?" + query;
        }
        RestOperation outgoingOperation = RestOperation.create()
                .setBody(incomingOperation.getBodyAsString())
                .setUri(RestHelper.buildUri(
                        "http",
                        "localhost",
                        80,
                        iControlSoapPortalPath
                        ))
                        .setCompletion(
                                new RestRequestCompletion() {

                                    @Override
                                    public void failed(Exception ex,
                                            RestOperation operation) {
                                        // On failure the portal's status and body are still passed
                                        // back, so the caller sees the error reply. Unlike the
                                        // success path, the content type is not copied here.
                                        incomingOperation.setStatusCode(
                                                operation.getStatusCode())
                                                .setBody(operation.getBodyAsString())
                                                .fail(ex);

                                    }

                                    @Override
                                    public void completed(RestOperation operation) {
                                        incomingOperation.setStatusCode(
                                                operation.getStatusCode())
                                                .setBody(operation.getBodyAsString())
                                                .setContentType(operation.getContentType())
                                                .complete();
                                    }

                                }
                                )
                                .setMethod(incomingOperation.getMethod());
        sendRequest(outgoingOperation);
    }


}

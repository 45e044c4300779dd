/*
 * Sends a REST request either directly or, with device trust, after first fetching a token for the
 * target host. The fetch is an asynchronous local GET to DeviceTrustTokenGeneratorWorker. Its
 * completion copies the query of the returned token URL into the request's URI and only then sends
 * the request. A failed token GET, or an unreadable token response, fails the original request
 * instead of sending it.
 */
package com.f5.rest.workers.device;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;

import java.net.URI;

/**
 * Sends a request either plainly or with device trust credentials: the token for the request's
 * host that {@link DeviceTrustTokenGeneratorWorker} makes, added to the request's query.
 */
public class DeviceTrustRestRequestSender {

    private static final String REFERER = "device-trust-request-sender";

    private DeviceTrustRestRequestSender() {
    }

    public static void sendRequest(final RestOperation request, boolean useDeviceTrust) {
        if (!useDeviceTrust) {
            RestRequestSender.sendRequest(request);
            return;
        }

        // Local URI of the token generator, with the host of the request's URI as its address
        // parameter.
        URI tokenUri = RestHelper.buildUriWithQuerySafe(
                RestHelper.makeLocalUri(URI.create(DeviceTrustTokenGeneratorWorker.WORKER_URI_PATH), null),
                DeviceTrustTokenGeneratorWorker.ADDRESS_QUERY_PARAM, request.getUri().getHost());

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation tokenRequest) {
                try {
                    DeviceGroupKeyPairCollectionWorker.TokenUrlResponse response =
                            tokenRequest.getTypedBody(DeviceGroupKeyPairCollectionWorker.TokenUrlResponse.class);
                    // Only the query of the token URL is used; its scheme, host and path are
                    // dropped.
                    String query = response.tokenUrl.getQuery();
                    request.setUri(RestHelper.buildUriWithQuerySafe(request.getUri(), query));
                } catch (Exception e) {
                    request.fail(e);
                    return;
                }
                // This sits outside the try, so only errors while reading or applying the token
                // fail the request at this point.
                RestRequestSender.sendRequest(request);
            }

            @Override
            public void failed(Exception exception, RestOperation tokenRequest) {
                request.fail(exception);
            }
        };

        RestOperation tokenRequest = RestOperation.create()
                .setUri(tokenUri)
                .setCompletion(completion)
                .setReferer(REFERER);
        // This method returns before the token arrives; the request itself is sent later from the
        // completion.
        RestRequestSender.sendGet(tokenRequest);
    }
}

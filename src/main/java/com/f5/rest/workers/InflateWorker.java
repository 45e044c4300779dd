/*
 * Accepts a POSTed list of resource links, fetches each distinct link in parallel, and answers
 * with a JSON object whose "items" array holds the fetched bodies in the order the links first
 * appeared. A link carrying a "generation" query parameter is not fetched with GET. It is POSTed
 * to the forwarder as a storage request, and the original link travels in the referer after the
 * FWDREF= prefix. A map from authorized URI to position ties each sub-request's completion to its
 * slot in inflatedResponse.items. One multi-completion counts the sub-requests and builds the
 * reply after the last one completes or fails.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestMultiCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerHelperIndexing;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.storage.StorageWorker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InflateWorker extends RestWorker {
    static final String WORKER_URI_PATH = "shared/inflate";
    /**
     * Prefix that marks a referer carrying the original link URI of a forwarded request; completed
     * strips it to rebuild the map key.
     */
    final static String ForwarderReferrerPrefix = "FWDREF=";

    @Override
    public void onStart(RestServer server) throws Exception {
        super.onStart(server);
        registerPublicUri(WORKER_URI_PATH, null);
    }

    @Override
    public void onPost(RestOperation request) {
        try {
            inflateLinks(request);
        } catch (Exception ex) {
            // Any exception raised while parsing links or dispatching sub-requests fails the whole
            // POST; failures of single sub-requests go through failed instead.
            request.fail(ex);
        }
    }


    @SuppressWarnings({"unchecked", "rawtypes"})
    private void inflateLinks(final RestOperation request) throws Exception {

        // Maps each distinct authorized link to its index in inflatedResponse.items; it is filled
        // completely before any sub-request is sent, and the callbacks only read it.
        final Map<URI, Integer> linkPositionMap = new ConcurrentHashMap();
        RestQueryResponse queryResponse = (RestQueryResponse) request
                .getBody(RestQueryResponse.class);
        final RestQueryInflatedResponse inflatedResponse = new RestQueryInflatedResponse();
        final URI forwarderUri = WellKnownPorts.getForwarderUri();
        if (queryResponse.items.size() == 0) {
            request.setBody(inflatedResponse);
            request.complete();
        }
        int pos = 0;
        for (Object link : queryResponse.items) {
            // The authorized local URI is the key, so two link strings that resolve to the same
            // authorized URI count as one; for links [A, B, A] the map holds A→0 and B→1, and two
            // sub-requests are sent.
            URI authorizedUri = RestHelper.makeAuthorizedLocalUri(new URI((String) link), this.getServer().getPort());
            if (linkPositionMap.containsKey(authorizedUri)) {
                // Skipping duplicates before pos is incremented keeps each stored position equal
                // to the index of that link's placeholder in items.
                continue;
            }

            // placeholder entry; replaced with the fetched body when the request completes.
            inflatedResponse.items.add(authorizedUri.toString());
            linkPositionMap.put(authorizedUri, pos);
            pos++;
        }

        // The expected count is the number of distinct links, so completedAll fires once after
        // that many completedPending calls.
        RestRequestMultiCompletion multiCompletion = new RestRequestMultiCompletion(
                linkPositionMap.size()) {

            @Override
            public void completed(RestOperation singleRequest) {
                URI originalUri = singleRequest.getUri();
                String referrer = singleRequest.getReferer();
                if (null != referrer && referrer.startsWith(ForwarderReferrerPrefix)) {
                    // A forwarded request's URI is the forwarder's, so the lookup key must come
                    // from the referer instead.
                    originalUri = URI.create(referrer.substring(ForwarderReferrerPrefix.length()));
                }
                // A URI that does not match a key leaves its slot holding the placeholder string,
                // which completedAll treats the same as a failure.
                Integer linkPos = linkPositionMap.get(originalUri);
                if (linkPos != null) {
                    inflatedResponse.items.set(linkPos,
                            RestWorkerHelperIndexing.jsonElementFromRequestBody(singleRequest));
                } else {
                    getLogger().warningFmt("unable to map requested URI: %s referer: %s",
                            singleRequest.getUri(),
                            request.getReferer() ==  null? "null": request.getReferer());
                }
                // Counted whether or not the URI was mapped, so an unmatched reply cannot stall
                // completedAll.
                completedPending();
            }

            @Override
            public void failed(Exception e, RestOperation singleRequest) {
                // A failed fetch still counts toward completion; its slot keeps the placeholder
                // URI string.
                completedPending();
                getLogger().fineFmt("unable to GET %s for referer %s because %s",
                        singleRequest.getUri(),
                        request.getReferer(),
                        RestHelper.throwableStackToString(e));
            }

            @Override
            protected void completedAll() {
                JsonArray jsonArray = new JsonArray();
                JsonObject jsonObj = new JsonObject();
                jsonObj.add("items", jsonArray);
                // items that were not replaced by a JSON body are dropped unless a
                // one-to-one mapping between request and response order is required.
                Iterator iterator = inflatedResponse.items.iterator();
                while (iterator.hasNext()) {
                    Object o = iterator.next();
                    // Only slots replaced by a parsed body are JsonElements. For [body0, "uri1",
                    // body2], a null or true mapping flag gives [body0, null, body2], and false
                    // gives [body0, body2].
                    if (o instanceof JsonElement) {
                        jsonArray.add((JsonElement) o);
                    } else if( queryResponse.isOneToOneResponseMappingRequired == null
                                || queryResponse.isOneToOneResponseMappingRequired) {
                        // if the GET request completion
                        // was failed, then json element wouldn't be set. for these cases
                        // preserving null entries for 1-to-1 mapping.
                        jsonArray.add((JsonElement) null);
                    }
                }

                // The reply body is the serialized JSON text, not the inflatedResponse object.
                request.setBody(jsonObj.toString());
                request.complete();
            }
        };

        Iterator<URI> iterator = linkPositionMap.keySet().iterator();
        while (iterator.hasNext()) {
            URI uri = iterator.next();
            // if there is a generation parameter, the request is sent to the forwarder;
            // otherwise it is sent directly.

            HashMap<String, String> queryParams = new HashMap<>();
            // Splits the link's raw query on "&" into queryParams; only the presence of
            // "generation" picks the forwarder path, and all parsed parameters are passed along
            // with the storage request.
            RestHelper.parseRequestKeyValuePairs(uri.getRawQuery(), queryParams, "&");
            boolean postForwarderStorageRequest = false;
            ForwarderStorageRequest forwarderStorageRequest = null;
            if (queryParams.containsKey("generation")) {
                postForwarderStorageRequest = true;
                // The storage key is extracted from the public form of the link.
                URI selfLink = RestHelper.makePublicUri(uri);
                String storageKey = StorageWorker.extractStorageKey(selfLink.toString());
                forwarderStorageRequest = new ForwarderStorageRequest();
                forwarderStorageRequest.storageKey = storageKey;
                forwarderStorageRequest.parameters = queryParams;
                forwarderStorageRequest.originalUri = uri;
            }

            // Each sub-request is a clone of the incoming POST and so inherits its settings;
            // clearing the parameters keeps the incoming query out of the sub-request.
            RestOperation op = (RestOperation) request.clone();
            // to avoid processing the query params for forwarder.
            op.getParameters().clear();
            if (postForwarderStorageRequest) {
                // we need to preserve the order, so we store the original URI
                // in the referer field.
                RestRequestSender.sendPost(op
                        .setUri(forwarderUri)
                        .setBody(forwarderStorageRequest)
                        .setCompletion(multiCompletion)
                        .setReferer(ForwarderReferrerPrefix + uri.toString()));
            } else {
                // A direct GET keeps the authorized link as its URI, which is exactly the key
                // completed looks up.
                RestRequestSender.sendGet(op
                        .setUri(uri)
                        .setBody(null)
                        .setCompletion(multiCompletion)
                        .setReferer(request.getRemoteSender()));
            }
        }
    }
}

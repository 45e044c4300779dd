/*
 * Forwards storage GET, POST and DELETE requests over HTTP to a local storage endpoint. Each
 * handler builds an outgoing operation against the fixed base URI and attaches a completion. On
 * success the completion copies the response back into the incoming request and completes it; on
 * failure it fails that request with the same exception.
 */
package com.f5.rest.workers.storage;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestWorker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URI;

//
// This worker forwards GET/POST/DELETE requests to the local storage endpoint.
//
public class LevelDbStorageWorker extends RestWorker {

    public static final String STORAGE_1_PATH = "storage";
    public static final int STORAGE_1_PORT = 8101;
    // The presence of this query-param tells us to return generations map
    public static final String STORAGE_1_GENERATIONS_PARAM = "generations";

    private static final URI StorageUri = RestHelper.buildUri("http://", "localhost",
            STORAGE_1_PORT, new String[]{STORAGE_1_PATH});

    /////////////////////////////////////////////////////////////////////////
    // GET/QUERY
    /////////////////////////////////////////////////////////////////////////
    @Override
    protected void onQuery(final RestOperation request) {
        String key = request.getParameter("key");
        String children = request.getParameter("children");

        // If "generation" isn't in the query, just do the get
        String generation = request.getParameter("generation");
        // Without a generation parameter, key and children pass through unchanged and the response
        // text is returned as it is.
        if (generation == null) {
            URI uri =
                    RestHelper.buildUriWithQuerySafe(StorageUri, "key", key,
                            "children", children);
            RestRequestCompletion completion = new RestRequestCompletion() {
                @Override
                public void completed(RestOperation storageRequest) {
                    request.setBody(storageRequest.getBodyAsString());
                    request.complete();
                }

                @Override
                public void failed(Exception e, RestOperation storageRequest) {
                    request.fail(e);
                }
            };
            RestOperation storageRequest = RestOperation.create().setUri(uri)
                    .setCompletion(completion);
            sendGet(storageRequest);

            // Fall here if we need to parse out generations as well as value
        } else {
            // The caller's generation value is sent under the plural name "generations", which
            // asks the endpoint to include the generations map.
            URI uri =
                    RestHelper.buildUriWithQuerySafe(StorageUri, "key", key,
                            "children", children, "generations", generation);
            RestRequestCompletion completion = new RestRequestCompletion() {
                @Override
                public void completed(RestOperation storageRequest) {
                    // Parse storage response using a generic type and return the first
                    // entry of the 'generations' array; any other fields are dropped
                    JsonParser parser = new JsonParser();
                    JsonElement elem = parser.parse(storageRequest.getBodyAsString());
                    // The response is expected to be a JSON object holding a "generations" array.
                    // Only its first element becomes the reply, and any other fields are dropped.
                    JsonArray obj = elem.getAsJsonObject().getAsJsonArray("generations");
                    request.setParsedBody(obj.get(0));
                    request.complete();
                }

                @Override
                public void failed(Exception e, RestOperation storageRequest) {
                    request.fail(e);
                }
            };
            RestOperation storageRequest = RestOperation.create().setUri(uri)
                    .setCompletion(completion);
            sendGet(storageRequest);
        }
    }


    /////////////////////////////////////////////////////////////////////////
    // POST
    /////////////////////////////////////////////////////////////////////////
    @Override
    protected void onPost(final RestOperation request) {
        // Parse body to obtain key
        StorageItemState state = request.getTypedBody(StorageItemState.class);

        // Read storage key from selfLink field
        if (state == null || state.selfLink == null) {
            request.fail(new IllegalArgumentException("body"));
            return;
        }
        // The key comes from selfLink rather than from a query parameter. A link that yields no
        // key fails with "selfLink", while a missing body or link fails with "body".
        String key = StorageWorker.extractStorageKey(state.selfLink.toString());
        if (key == null) {
            request.fail(new IllegalArgumentException("selfLink"));
            return;
        }

        // Build storage string
        StringBuilder value = new StringBuilder();
        // Wraps the original request body, unquoted, as the value next to its key. For example,
        // key a/b with body {"x":1} becomes {"key":"a/b","value":{"x":1}}.
        value.append("{\"key\":\"");
        value.append(key);
        value.append("\",\"value\":");
        value.append(request.getBodyAsString());
        value.append("}");

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation storageRequest) {
                request.setBody(storageRequest.getBodyAsString());
                request.complete();
            }

            @Override
            public void failed(Exception e, RestOperation storageRequest) {
                request.fail(e);
            }
        };
        // The POST goes to the bare base URI because the key travels inside the body.
        RestOperation storageRequest = RestOperation.create().setUri(StorageUri)
                .setCompletion(completion).setBody(value.toString());
        sendPost(storageRequest);
    }

    /////////////////////////////////////////////////////////////////////////
    // DELETE
    /////////////////////////////////////////////////////////////////////////
    @Override
    protected void onDelete(final RestOperation request) {
        // Extract storage key
        String key = request.getParameter("key");

        // Only the key is forwarded, so a delete carries no generation or children option.
        URI uri =
                RestHelper.buildUriWithQuerySafe(StorageUri, "key", key);
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation storageRequest) {
                request.setBody(storageRequest.getBodyAsString());
                request.complete();
            }

            @Override
            public void failed(Exception e, RestOperation storageRequest) {
                request.fail(e);
            }
        };
        RestOperation storageRequest = RestOperation.create().setUri(uri).setCompletion(completion);
        sendDelete(storageRequest);
    }
}

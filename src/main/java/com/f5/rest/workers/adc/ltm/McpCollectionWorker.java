/*
 * Turns the configuration records of one SchemaType into a REST collection. Subclasses pass the
 * record type and the item and collection classes to the constructor and implement makeItem.
 * queryItems builds a QueryAll operation and sends it through McpRequestSender; on the pool thread
 * it maps each record through makeItem and sets the item kind. onGet wraps the items in a new
 * collection with kind and selfLink, and any failure becomes request.fail.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.mcp.data.DataObject;
import com.f5.mcp.schema.SchemaType;
import com.f5.mcp.schema.common_msgs.CommonMsgsModule;
import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.mcp.McpOperation;
import com.f5.rest.mcp.McpRequestCompletion;
import com.f5.rest.mcp.McpRequestSender;
import com.f5.rest.workers.CollectionState;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the device's configuration records of one type as a collection. Nothing is kept or
 * persisted here: every GET queries the device's configuration daemon through the mcp client and
 * makes one item of each record.
 */
public abstract class McpCollectionWorker<T extends RestWorkerState, V extends CollectionState<T>> extends RestWorker {

    /**
     * Sent as the auth user of every query; McpRequestSender fails a request whose auth user is
     * null or empty.
     */
    private static final String MCP_USER = "admin";

    private final SchemaType recordType;
    private final Class<T> itemClass;
    /**
     * Instantiated by reflection on each GET, so it needs a no-argument constructor; if
     * instantiation throws, the GET fails with that exception.
     */
    private final Class<V> collectionClass;

    protected McpCollectionWorker(SchemaType recordType, Class<T> itemClass, Class<V> collectionClass) {
        this.recordType = recordType;
        this.itemClass = itemClass;
        this.collectionClass = collectionClass;
    }

    /**
     * Makes the item of one record; the worker sets its kind.
     */
    protected abstract T makeItem(DataObject data);

    @Override
    protected void onGet(final RestOperation request) {
        queryItems(null, null, new CompletionHandler<List<T>>() {
            @Override
            public void completed(List<T> items) {
                V collection;
                try {
                    collection = collectionClass.getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    request.fail(e);
                    return;
                }
                // An empty query result gives a collection with an empty items list, not a
                // failure.
                collection.items = items;
                // The kind comes from the worker's own path and the collection class, the same
                // path queryItems uses for item kinds.
                collection.kind = RestHelper.makeKind(getUri().getPath(), collectionClass);
                collection.selfLink = makePublicUri(getUri());
                request.setBody(collection);
                request.complete();
            }

            @Override
            public void failed(Exception ex, List<T> items) {
                request.fail(ex);
            }
        });
    }

    /**
     * Queries the records of the worker's type, all of them when field is null, else those whose
     * field equals value, and completes with their items.
     */
    protected void queryItems(String field, String value, final CompletionHandler<List<T>> completion) {
        // A new operation is built per call and nothing is cached, so each request shows the
        // daemon's records at that moment.
        McpOperation query = McpOperation.create()
                .setAuthUser(MCP_USER)
                .setOperationType(McpOperation.McpOperationType.QUERY)
                .addDataObject(CommonMsgsModule.QueryAll, this.recordType, field, value)
                .setCompletion(new McpRequestCompletion() {
                    @Override
                    public void completed(McpOperation operation) {
                        String itemKind = RestHelper.makeKind(getUri().getPath(), itemClass);
                        List<T> items = new ArrayList<T>();
                        for (DataObject data : operation.getQueryResultArray()) {
                            // Runs on the pool thread; if makeItem throws, McpRequestSender
                            // catches it and calls failed below, so the caller's completion still
                            // hears of it.
                            T item = makeItem(data);
                            item.kind = itemKind;
                            items.add(item);
                        }
                        completion.completed(items);
                    }

                    @Override
                    public void failed(Exception ex, McpOperation operation) {
                        getLogger().warningFmt("mcp query for %s failed: %s", recordType, ex.getMessage());
                        // No partial items are passed on when the query fails.
                        completion.failed(ex, null);
                    }
                });
        McpRequestSender.sendRequest(query);
    }
}

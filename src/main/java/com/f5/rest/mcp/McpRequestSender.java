/*
 * Runs daemon requests off the caller's thread: sendRequest queues the operation on the shared
 * blocking pool and returns at once. On the pool thread each query of the operation runs in order,
 * the records are stored on the operation, and its completion is called. Any exception along the
 * way, including one thrown by completed(), ends in fail(), which logs it and calls failed()
 * instead.
 */
package com.f5.rest.mcp;

import com.f5.mcp.DaemonStandIn;
import com.f5.mcp.data.DataObject;
import com.f5.mcp.schema.common_msgs.CommonMsgsModule;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestThreadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends requests to the device's configuration daemon. Each request runs on a thread of the
 * blocking pool and ends with its completion's completed() or failed().
 */
public class McpRequestSender {

    private static final Logger LOGGER = Logger.getLogger(McpRequestSender.class.getName());

    private static final ExecutorService executorService = RestThreadManager.getBlockingPool();

    protected McpRequestSender() {
    }

    public static void sendRequest(final McpOperation operation) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                execute(operation);
            }
        });
    }

    private static void execute(McpOperation operation) {
        try {
            // A missing or empty auth user fails the request before any query runs.
            if (operation.getAuthUser() == null || operation.getAuthUser().isEmpty()) {
                throw new IllegalArgumentException("Missing/empty param: auth user");
            }
            List<DataObject> result = new ArrayList<DataObject>();
            for (McpOperation.McpDataObjectRequest request : operation.getDataObjects()) {
                if (request.message != CommonMsgsModule.QueryAll) {
                    throw new UnsupportedOperationException("Unsupported mcp message: " + request.message);
                }
                // Records of all queries are appended in order, so two queries returning 2 and 3
                // records give 5.
                result.addAll(DaemonStandIn.query(request.type, request.field, request.value));
            }
            // QUERY_SINGLE trims afterwards: 5 records become just the first, while 0 or 1 stay as
            // they are.
            if (operation.getOperationType() == McpOperation.McpOperationType.QUERY_SINGLE && result.size() > 1) {
                result = result.subList(0, 1);
            }
            operation.setQueryResult(result.toArray(new DataObject[result.size()]));
        } catch (Throwable t) {
            fail(operation, t);
            // Returning here keeps completed() from being called after failed().
            return;
        }

        McpRequestCompletion completion = operation.getCompletion();
        // Without a completion the result is only left on the operation.
        if (completion == null) {
            return;
        }
        try {
            completion.completed(operation);
        } catch (Throwable t) {
            // As with REST requests, a completion that throws is told of it through failed().
            fail(operation, t);
        }
    }

    private static void fail(McpOperation operation, Throwable t) {
        LOGGER.log(Level.FINE, "mcp request failed: " + RestHelper.throwableStackToString(t));
        if (operation.getCompletion() == null) {
            return;
        }
        try {
            operation.getCompletion().failed(RestHelper.convertToException(t), operation);
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "mcp completion failed: " + RestHelper.throwableStackToString(e));
        }
    }
}

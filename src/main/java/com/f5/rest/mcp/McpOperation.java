/*
 * Collects what one daemon request needs: the auth user, the operation type, an ordered list of
 * per-type queries and the completion to call. Callers chain the public setters, then pass the
 * operation to McpRequestSender. The sender reads it through the package-private getters on a pool
 * thread and stores the records with setQueryResult before calling the completion. The completion
 * then reads them through getQueryResult or getQueryResultArray.
 */
package com.f5.rest.mcp;

import com.f5.mcp.data.DataObject;
import com.f5.mcp.schema.SchemaType;

import java.util.ArrayList;
import java.util.List;

/**
 * A request to the device's configuration daemon (mcp), built fluently and sent with
 * McpRequestSender.sendRequest. Each data object added is one query for the records of a type,
 * optionally only those whose field equals a value; the results of all of them are kept in order.
 */
public class McpOperation {

    public enum McpOperationType {
        /**
         * Every matching record.
         */
        QUERY,
        /**
         * The first matching record only.
         */
        QUERY_SINGLE
    }

    /**
     * One query of the request.
     */
    static class McpDataObjectRequest {
        /**
         * McpRequestSender accepts only CommonMsgsModule.QueryAll here; any other message fails
         * the whole request.
         */
        final SchemaType message;
        final SchemaType type;
        final String field;
        final String value;

        McpDataObjectRequest(SchemaType message, SchemaType type, String field, String value) {
            this.message = message;
            this.type = type;
            this.field = field;
            this.value = value;
        }
    }

    private String authUser;
    /**
     * Defaults to QUERY, so without setOperationType every matching record is kept.
     */
    private McpOperationType operationType = McpOperationType.QUERY;
    private final List<McpDataObjectRequest> dataObjects = new ArrayList<McpDataObjectRequest>();
    private McpRequestCompletion completion;
    /**
     * Starts as an empty array rather than null, so before any result is set getQueryResult gives
     * null and getQueryResultArray an empty array; a request that fails leaves it as it was.
     */
    private DataObject[] queryResult = new DataObject[0];

    protected McpOperation() {
    }

    public static McpOperation create() {
        return new McpOperation();
    }

    public McpOperation setAuthUser(String authUser) {
        this.authUser = authUser;
        return this;
    }

    public McpOperation setOperationType(McpOperationType operationType) {
        this.operationType = operationType;
        return this;
    }

    /**
     * Adds a query for every record of {@code type}.
     */
    public McpOperation addDataObject(SchemaType message, SchemaType type) {
        return addDataObject(message, type, null, null);
    }

    /**
     * Adds a query for the records of {@code type} whose {@code field} equals {@code value}.
     */
    public McpOperation addDataObject(SchemaType message, SchemaType type, String field, String value) {
        this.dataObjects.add(new McpDataObjectRequest(message, type, field, value));
        return this;
    }

    public McpOperation setCompletion(McpRequestCompletion completion) {
        this.completion = completion;
        return this;
    }

    /**
     * @return the first record of the result, or null when nothing matched
     */
    public DataObject getQueryResult() {
        return this.queryResult.length == 0 ? null : this.queryResult[0];
    }

    /**
     * @return the records of the result, empty when nothing matched
     */
    public DataObject[] getQueryResultArray() {
        // Returns the stored array itself, not a copy, so a caller's changes to it show in later
        // calls.
        return this.queryResult;
    }

    String getAuthUser() {
        return this.authUser;
    }

    McpOperationType getOperationType() {
        return this.operationType;
    }

    List<McpDataObjectRequest> getDataObjects() {
        // The live list, walked by the sender in the order the queries were added.
        return this.dataObjects;
    }

    McpRequestCompletion getCompletion() {
        return this.completion;
    }

    /**
     * Called by McpRequestSender only after every query has run, just before the completion.
     */
    void setQueryResult(DataObject[] queryResult) {
        this.queryResult = queryResult;
    }
}

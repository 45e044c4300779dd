package com.f5.rest.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Model used to return error responses to clients.
 */
public class RestErrorResponse {

    /**
     * The numeric fields default to 0 and the strings to null until set.
     */
    private long code = 0;
    private String message = null;
    private String originalRequestBody = null;
    private String referer = null;
    private long restOperationId = 0;
    /**
     * Starts as an empty list, but setErrorStack can replace it with null.
     */
    private List<String> errorStack = new ArrayList<String>();

    /**
     * Creates a new RestErrorResponse object.
     */
    public static RestErrorResponse create() {
        return new RestErrorResponse();
    }

    /**
     * Instances come only from create(). Each setter returns this, so calls can be chained.
     */
    private RestErrorResponse() {
        super();
    }

    /**
     * Sets the HTTP error code for this error response.
     */
    public RestErrorResponse setCode(long errCode) {
        this.code = errCode;
        return this;
    }

    /**
     * Returns the HTTP error code set on this error response.
     */
    public long getCode() {
        return this.code;
    }

    /**
     * Sets a message concerning this error.
     */
    public RestErrorResponse setMessage(String msg) {
        this.message = msg;
        return this;
    }

    /**
     * Returns the message set on this error response.
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Sets the request information to display in an error.
     */
    public RestErrorResponse setOriginalRequestBody(String b) {
        this.originalRequestBody = b;
        return this;
    }

    /**
     * Returns the original request set on this error response.
     */
    public String getOriginalRequestBody() {
        return this.originalRequestBody;
    }

    /**
     * Sets the referer.
     */
    public RestErrorResponse setReferer(String r) {
        this.referer = r;
        return this;
    }

    /**
     * Returns the referer set on this error response.
     */
    public String getReferer() {
        return this.referer;
    }

    /**
     * Sets the RestOperation id of the associated RestOperation.
     */
    public RestErrorResponse setRestOperationId(long id) {
        this.restOperationId = id;
        return this;
    }

    /**
     * Returns the RestOperation id for this error response.
     */
    public long getRestOperationId() {
        return this.restOperationId;
    }

    /**
     * Sets the exception's error stack.
     */
    public RestErrorResponse setErrorStack(List<String> l) {
        // Stores the list as given, so later changes by the caller show through.
        this.errorStack = l;
        return this;
    }

    /**
     * Returns the error stack for this error response.
     */
    public List<String> getErrorStack() {
        return this.errorStack;
    }
}

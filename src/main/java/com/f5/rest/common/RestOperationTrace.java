/*
 * Captures a snapshot of a RestOperation for a trace sink. create copies the operation's identity
 * fields and stamps the send time, and adds headers and body only at finer tracing levels. Traces
 * are equal, hashed and ordered by id alone, and print as JSON.
 */
package com.f5.rest.common;

import java.util.logging.Level;

/**
 * REST request details to send over to trace sink
 */
public class RestOperationTrace implements Comparable<RestOperationTrace> {
    public String uri;
    public String referrer;
    public String user;
    public RestOperation.RestMethod method;
    public Integer httpStatus;
    public Long responseGeneration;

    /**
     * ID of req
     */
    public Long id;
    public Long sentMicrosUtc;
    public Long completedMicrosUtc;
    public String requestHeaders;
    public String responseHeaders;
    public String requestBody;
    public String responseBody;

    public static RestOperationTrace create(RestOperation op) {
        RestOperationTrace trace = new RestOperationTrace();
        trace.uri = op.getUri().toString();
        trace.referrer = op.getReferer();
        trace.user = op.getAuthUser();
        trace.method = op.getMethod();
        trace.id = op.getId();
        trace.sentMicrosUtc = RestHelper.getNowMicrosUtc();

        // A Level's value shrinks as detail grows. At FINER (400), headers are kept, but 400 is
        // above FINEST's 300, so the body below is skipped. At FINEST both are kept.
        if (RestHelper.getOperationTracingLevel().intValue() <=
                Level.FINER.intValue()) {
            trace.requestHeaders = RestHelper.buildRequestHeaders(op, -1);
        }

        if (RestHelper.getOperationTracingLevel().intValue() <=
                Level.FINEST.intValue()) {
            trace.requestBody = op.getBodyAsString();
        }

        return trace;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }

        RestOperationTrace otherTrace = (RestOperationTrace) other;
        // Two traces whose ids are both null count as equal.
        return this.id == otherTrace.id || (this.id != null && this.id.equals(otherTrace.id));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Uses only id, matching equals.
        int result = prime + (this.id == null ? 0 : this.id.hashCode());
        return result;
    }

    @Override
    public int compareTo(RestOperationTrace other) {
        // Both ids must be non-null, or this throws NullPointerException.
        return this.id.compareTo(other.id);
    }

    @Override
    public String toString() {
        return RestHelper.toJsonNoHtmlEscaping(this);
    }

}

/*
 * Tries a request against accepted cases one at a time, in the collection's iteration order, and
 * stops at the first case that accepts it; it succeeds as soon as one case completes.
 */
package com.f5.rest.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Checks a request against a set of accepted cases: the request is valid when it meets any one of
 * them. The cases are tried one after the other until one accepts the request.
 */
public class RequestValidator {

    private final RestOperation request;
    private final RestServer server;

    public RequestValidator(RestOperation request, RestServer server) {
        this.request = request;
        this.server = server;
    }

    public void validate(Collection<RequestValidatable> validCases, CompletionHandler<Void> nextStep) {
        // The cases are copied into a list so the pass can step through them by index, unaffected
        // by later changes to the caller's collection.
        validateFrom(new ArrayList<RequestValidatable>(validCases), 0, null, nextStep);
    }

    private void validateFrom(final List<RequestValidatable> cases, final int index, Exception lastFailure,
            final CompletionHandler<Void> nextStep) {
        if (index >= cases.size()) {
            // When every case failed, the last case's exception is reported. An empty collection
            // fails with an IllegalStateException that lists no cases.
            nextStep.failed(lastFailure != null ? lastFailure
                    : new IllegalStateException("Request does not match any of " + cases), null);
            return;
        }

        cases.get(index).validate(this.request, this.server, new CompletionHandler<Void>() {
            @Override
            public void completed(Void noop) {
                nextStep.completed(null);
            }

            @Override
            public void failed(Exception ex, Void noop) {
                // The next case starts only from this failure callback, so a case that fails
                // synchronously starts its successor on the same call stack.
                validateFrom(cases, index + 1, ex, nextStep);
            }
        });
    }
}

/*
 * Callback-style request check that reports its outcome through the completion handler it is
 * given.
 */
package com.f5.rest.common;

/**
 * A condition a request can be checked against. The check completes {@code nextStep} when the
 * request meets it and fails it otherwise.
 */
public interface RequestValidatable {

    void validate(RestOperation request, RestServer server, CompletionHandler<Void> nextStep);
}

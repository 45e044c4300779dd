/*
 * Fans out each published request to every registered subscriber URI, applying an optional
 * per-subscriber filter expression to the JSON body before sending. A POST adds a subscriber (and
 * its filter) to the shared state and registers a child path for it on the server, pointing at
 * this same worker. A DELETE removes the subscriber whose path ends with the request's last path
 * segment and unregisters that child path. GET returns a snapshot of the state, and shutdown
 * unregisters every child path before the base shutdown runs. The subscription collections are
 * read and written while synchronized on the state object, and are kept null rather than empty
 * when unused.
 */
package com.f5.rest.common;

import com.f5.rest.workers.analytics.filter.EventExpressionParser;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper to enable subscriptions to a given URI path.
 * When a request is published through this worker it forwards a request with the same method and body to
 * every registered recipient.
 * The registration is done as a POST to this worker. The body must be a {@link com.f5.rest.common.RestSubscription} structure. The
 * URI portion of the structure links to the notification handler that consumes the notification.
 * A recipient can be unregistered by issuing a DELETE to this worker.
 */
public class RestWorkerHelperSubscriptions extends RestWorker {

    /**
     * Used as the message of the IllegalArgumentException when a POST body has no subscriber.
     */
    public static final String SUBSCRIBER_URI_PARAMETER = "subscriber";

    /**
     * Holds subscribers, filters, parsers and failure counts; every access in this class
     * synchronizes on this object.
     */
    private final RestWorkerSubscriptionState state = new RestWorkerSubscriptionState();
    /**
     * Maps each subscriber URI to the child URI registered for it in onPost; onDelete and
     * onShutdown use it to unregister those paths.
     */
    private Map<URI, URI> subscriberEntryUris = null;

    public RestWorkerHelperSubscriptions() {

        this.setHelper(true);
    }

    @Override
    public void publish(final RestOperation forwardedRequest) {

        // first detect if there are any subscribers. We cache the list so
        // that the lock is held only briefly during the publish operation
        if (this.state.subscribers == null) {
            // Unlocked check is only a fast path for the common no-subscriber case; the locked
            // recheck below decides.
            return;
        }

        Set<URI> subscribers = null;
        synchronized (this.state) {
            if (this.state.subscribers != null) {
                // Copying the set lets the loop below send without holding the lock while onPost
                // and onDelete change the live set.
                subscribers = new HashSet<>(this.state.subscribers);
            }
        }

        if (subscribers == null) {
            return;
        }

        try {
            // create a subscribe notification for each recipient.
            for (final URI subscriber : subscribers) {
                RestOperation notification = null;
                // A local subscriber receives the caller's auth token and token state. A remote
                // one gets an identified operation with the token cleared, so the token is not
                // sent off this host.
                if (RestHelper.isLocalHost(subscriber.getHost())) {
                    // accessing another service on local host, pass the
                    // authentication header.
                    notification = RestOperation.create();
                    notification.setXF5AuthToken(forwardedRequest.getXF5AuthToken());
                    notification.setXF5AuthTokenState(forwardedRequest.getXF5AuthTokenState());
                } else {
                    // subscriber is on some other host, so our token is
                    // not passed along.
                    notification = RestOperation.createIdentified();
                    notification.setXF5AuthToken(null);
                }

                // Method, body text, referer, forwarded-for, coordination id and rollback flag are
                // copied; basic auth carries the caller's user name with an empty password. Only
                // failed deliveries are recorded, through incrementFailureCount.
                notification = notification.setMethod(forwardedRequest.getMethod())
                        .setBody(forwardedRequest.getBodyAsString())
                        .setUri(subscriber)
                        .setReferer(forwardedRequest.getReferer())
                        .setXForwardedFor(forwardedRequest.getXForwarderdFor())
                        .setBasicAuthorization(forwardedRequest.getAuthUser(), "")
                        .setCoordinationId(forwardedRequest.getCoordinationId())
                        .setRollbackRequest(forwardedRequest.isRollbackRequest())
                        .setCompletion(new RestRequestCompletion() {

                            @Override
                            public void completed(final RestOperation request) {
                                // nothing to do
                            }

                            @Override
                            public void failed(final Exception ex, final RestOperation request) {
                                RestWorkerHelperSubscriptions.this.incrementFailureCount(subscriber, ex);
                            }
                        });

                // check if this subscription has a filter associated with it
                String filter = null;
                EventExpressionParser parser = null;
                // The parser is looked up only when a filter exists, and both are read in one
                // locked block.
                synchronized (this.state) {
                    if (this.state.notificationFilters != null) {
                        filter = this.state.notificationFilters.get(subscriber);
                    }
                    if (filter != null && this.state.notificationExpressionParsers != null) {
                        parser = this.state.notificationExpressionParsers.get(subscriber);
                    }
                }

                // see if there is a filter
                if (filter == null) {
                    // No filter: the subscriber always receives the notification.
                    RestRequestSender.sendRequest(notification);
                    continue;
                }
                // A filtered subscriber with no parser is still notified. Otherwise the body must
                // parse as a JSON object for eval. An exception there skips only this subscriber
                // for this publish; the exception is logged.
                final boolean match;
                try {
                    match = parser == null || parser.eval(notification.getParsedBody().getAsJsonObject());
                } catch (final Exception e) {
                    this.getLogger().warning(RestHelper.throwableStackToString(e));
                    continue;
                }
                // we have a filter
                if (match) {
                    // we have a match
                    RestRequestSender.sendRequest(notification);
                }
            }
        } catch (final Exception e) {
            // An exception escaping the per-subscriber handling ends this publish for the
            // remaining subscribers; it is logged, not rethrown.
            this.getLogger().warning(RestHelper.throwableStackToString(e));
        }
    }

    /**
     * Keeps a per-subscriber count of failed deliveries in the shared state. Nothing here resets a
     * count, and onDelete leaves it in place.
     */
    protected void incrementFailureCount(final URI subscriber, final Exception ex) {
        synchronized (this.state) {
            if (this.state.failuresPerSubscriber == null) {
                this.state.failuresPerSubscriber = new HashMap<>();
            }
            Integer count = this.state.failuresPerSubscriber.get(subscriber);
            if (count == null) {
                count = 0;
            }
            // The pre-increment stores the new value, so a first failure stores 1. The fifth
            // failure is the first to log, and every later failure logs again.
            this.state.failuresPerSubscriber.put(subscriber, ++count);
            if (count >= 5) {
                // TODO: consider FT Log
                this.getLogger().warning(String.format("subscriber %s for resource %s has failed %d times. Error: %s",
                        subscriber,
                        getUri().getPath(),
                        count,
                        RestHelper.throwableStackToString(ex)));
            }
        }
    }

    @Override
    public void onPost(final RestOperation request) {

        // The subscriber is checked before any state is touched, so a rejected POST changes
        // nothing.
        final RestSubscription body = request.getBody(RestSubscription.class);
        if (body.subscriber == null) {
            request.fail(new IllegalArgumentException(SUBSCRIBER_URI_PARAMETER));
            return;
        }

        synchronized (this.state) {
            if (this.state.subscribers == null) {
                this.state.subscribers = new HashSet<>();
            }
            // A set makes a repeated POST for the same subscriber add no duplicate. A repeat that
            // has a filter replaces both filter and parser. A repeat without a filter keeps any
            // earlier one.
            this.state.subscribers.add(body.subscriber);

            if (body.filter != null) {
                if (this.state.notificationFilters == null) {
                    this.state.notificationFilters = new HashMap<>();
                }
                if (this.state.notificationExpressionParsers == null) {
                    this.state.notificationExpressionParsers = new HashMap<>();
                }

                this.state.notificationFilters.put(body.subscriber, body.filter);
                this.state.notificationExpressionParsers.put(body.subscriber, new EventExpressionParser(body.filter));
            }
        }

        final String uuid = RestHelper.getLastPathSegment(body.subscriber);
        try {
            final URI uri = this.getServer().registerWorkerUri(RestHelper.buildUriPath(getUri().getPath(), uuid), this);
            if (this.subscriberEntryUris == null) {
                this.subscriberEntryUris = new ConcurrentHashMap<>();
            }
            this.subscriberEntryUris.put(body.subscriber, uri);
        } catch (final Exception e) {
            // Failing here returns before the state update, but the subscriber added above stays
            // in the state.
            request.fail(e);
            return;
        }

        // Reached only after the child path was registered.
        this.updateStateManagementInfo(this.state);

        request.complete();
    }

    @Override
    public void onDelete(final RestOperation request) {

        // Matching is by path suffix, so segment 34 also matches a subscriber path ending in
        // /1234.
        final String uuid = RestHelper.getLastPathSegment(request.getUri());

        synchronized (this.state) {
            if (this.state.subscribers == null) {
                // A 404 is returned only when there are no subscribers at all; a segment that
                // matches none still completes normally below.
                request.setStatusCode(404);
                request.setBody(null);
                request.fail(new IllegalStateException("not found"));
                return;
            }
            for (final URI subscriber : this.state.subscribers) {
                if (!subscriber.getPath().endsWith(uuid)) {
                    continue;
                }

                // Removing from the set during iteration is safe only because the loop breaks
                // right after this match. Only the first match in iteration order is removed.
                this.state.subscribers.remove(subscriber);

                if (this.state.notificationFilters != null) {
                    this.state.notificationFilters.remove(subscriber);
                }
                if (this.state.notificationExpressionParsers != null) {
                    this.state.notificationExpressionParsers.remove(subscriber);
                }

                // Emptied collections go back to null so publish's fast-path check sees no
                // subscribers.
                if (this.state.subscribers != null) {
                    if (this.state.subscribers.isEmpty()) {
                        this.state.subscribers = null;
                    }
                }
                if (this.state.notificationFilters != null) {
                    if (this.state.notificationFilters.isEmpty()) {
                        this.state.notificationFilters = null;
                    }
                }
                if (this.state.notificationExpressionParsers != null) {
                    if (this.state.notificationExpressionParsers.isEmpty()) {
                        this.state.notificationExpressionParsers = null;
                    }
                }

                // The child path is unregistered and its entry dropped; the map is nulled when
                // empty so onShutdown has nothing left to visit.
                if (this.subscriberEntryUris != null) {
                    if (this.subscriberEntryUris.containsKey(subscriber)) {
                        final URI subscriberUri = this.subscriberEntryUris.get(subscriber);
                        if (subscriberUri != null) {
                            // unregister the worker
                            this.getServer().unRegisterWorker(subscriberUri.getPath());
                            this.subscriberEntryUris.remove(subscriber);
                        }
                        if (this.subscriberEntryUris.isEmpty()) {
                            this.subscriberEntryUris = null;
                        }
                    }
                }

                break;
            }
        }

        request.complete();
    }

    @Override
    public void onGet(final RestOperation request) {

        RestWorkerSubscriptionState clonedState = null;
        synchronized (this.state) {
            // Cloning under the lock yields a snapshot that can be filled in and sent without
            // holding it.
            clonedState = RestHelper.clone(this.state, RestWorkerSubscriptionState.class);
        }

        // initialize the state with empty fields
        if (clonedState != null) {
            // Null collections are replaced with empty ones so the response shows empty fields
            // rather than omitting them.
            if (clonedState.subscribers == null) {
                clonedState.subscribers = new HashSet<>(0);
            }

            if (clonedState.notificationFilters == null) {
                clonedState.notificationFilters = new HashMap<>(0);
            }

            if (clonedState.notificationExpressionParsers == null) {
                clonedState.notificationExpressionParsers = new HashMap<>(0);
            }
        }

        request.setBody(clonedState);
        request.complete();
    }

    @Override
    public synchronized void onShutdown() {

        if (this.subscriberEntryUris != null) {
            for (final URI uri : this.subscriberEntryUris.values()) {
                if (uri != null) {
                    this.getServer().unRegisterWorker(uri.getPath());
                }
            }
        }

        super.onShutdown();
    }
}

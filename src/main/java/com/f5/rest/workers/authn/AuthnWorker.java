/*
 * Handles login POSTs. It checks that credentials are present, picks the login provider (local by
 * default, by provider name, or by a reference whose path is known), and rejects a user and
 * provider pair after five failures within five minutes. It then forwards the login to the
 * provider and, on success, patches the user's group references and asks the token worker for a
 * token. The provider name map is kept current by a subscription chain: subscribe to the provider
 * group, fetch all entries, subscribe to each provider collection, and GET its items. Later
 * notifications add or remove providers, and shutdown deletes the subscriptions it recorded.
 */
package com.f5.rest.workers.authn;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.AuthTokenItemState;
import com.f5.rest.workers.RestResolverGroupEntry;
import com.f5.rest.workers.authn.providers.AuthProviderCollectionState;
import com.f5.rest.workers.authn.providers.AuthProviderLoginState;
import com.f5.rest.workers.authn.providers.AuthProviderState;
import com.f5.rest.workers.authn.providers.local.LocalAuthLoginWorker;
import com.f5.rest.workers.authz.AuthzHelper;
import com.f5.rest.workers.authz.UsersState;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The authentication worker - forwards login requests to the selected auth
 * provider, tracks failed login attempts and issues a token on success.
 */
public class AuthnWorker extends RestWorker {
    public static final String LOGIN_PATH_SUFFIX = "login";
    public static final String WORKER_URI_PATH = RestHelper.buildUriPath("shared/",
            "authn", LOGIN_PATH_SUFFIX);
    public static final String MAX_NUMBER_LOGIN_FAILURE_MSG = "Maximum number of login attempts exceeded.";
    public static final int MAX_NUMBER_LOGIN_FAILURES = 5;
    /**
     * Five minutes in microseconds (300,000,000), compared with differences of
     * RestHelper.getNowMicrosUtc values.
     */
    private static final long FAILED_ATTEMPTS_TIMEOUT = TimeUnit.MINUTES.toMicros(5);

    /**
     * Mutable per-key failure record, created and incremented only in the login completion's
     * failed callback.
     */
    private class LoginFailures {
        public int failures = 0;
        public long lastFailureMicros;
    }
    /**
     * Provider name to login reference, filled by addAuthProvider and emptied by
     * removeAuthProvider. It is read by onPost and by isKnownLoginReference, which locks the map
     * while iterating its values.
     */
    private final Map<String, RestReference> loginNameToReferenceMap = Collections.synchronizedMap(new HashMap<String, RestReference>());
    /**
     * Keyed by username plus ":" plus provider link path, so the same user has separate counts per
     * provider.
     */
    private final Map<String, LoginFailures> loginFailureMap = Collections.synchronizedMap(new HashMap<String, LoginFailures>());
    /**
     * Provider collection link to the notification URI returned by sendPostForSubscription.
     * unsubscribe needs this URI to send the delete.
     */
    private final Map<URI, URI> subscriptions = Collections.synchronizedMap(new HashMap<URI, URI>());
    /**
     * Stays null until subscribeToAuthProviderGroup returns, and shutdown skips the group
     * unsubscribe while it is null.
     */
    private URI authProviderSubscriptionUri = null;

    @Override
    public void onStart(RestServer server) throws Exception {
        super.setSynchronized(true);
        // Not persisted, replicated or indexed, so the provider map and failure counts exist only
        // in this process's memory.
        super.setPersisted(false);
        super.setReplicated(false);
        super.setIndexed(false);
        super.setPublic(true);

        completeStart(null, RestHelper.buildLocalUriSafe(server, LocalAuthLoginWorker.WORKER_URI_PATH));

        subscribeToAuthProviders();
    }

    @Override
    public void onShutdown() {
        // unsubscribe looks each link up in this same map and does nothing for links without a
        // recorded notification URI.
        for (URI links : subscriptions.keySet()) {
            unsubscribe(links);
        }

        if (authProviderSubscriptionUri != null) {
            try {
                AuthzHelper.unsubscribeToAuthProviders(getServer(), authProviderSubscriptionUri, null);
            } catch (URISyntaxException e) {
                getLogger().fineFmt("Failed to unsubscribe to auth providers: %s", RestHelper.throwableStackToString(e));
            }
        }

        super.onShutdown();
    }

    /**
     * subscribeCompletion runs once the group subscription is established and then fetches all
     * current providers, which covers providers that existed before subscribing.
     * notificationCompletion handles later group changes. Both paths end in
     * processAuthProviderGroupNotification.
     */
    private void subscribeToAuthProviders() throws Exception {
        RestRequestCompletion subscribeCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt("Failed to subscribe to auth providers: %s", RestHelper.throwableStackToString(ex));
            }

            @Override
            public void completed(RestOperation operation) {
                getLogger().fine("Successfully subscribed to auth providers");
                AuthzHelper.getAllAuthProviders(getServer(), new RestRequestCompletion() {

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        getLogger().warningFmt("Failed to get all auth providers: %s", RestHelper.throwableStackToString(ex));
                    }

                    @Override
                    public void completed(RestOperation operation) {
                        processAuthProviderGroupNotification(operation);
                    }
                });
            }
        };

        RestRequestCompletion notificationCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().severeFmt("Notification from auth providers failed: %s", RestHelper.throwableStackToString(ex));
            }

            @Override
            public void completed(RestOperation operation) {
                processAuthProviderGroupNotification(operation);
            }
        };
        authProviderSubscriptionUri = AuthzHelper.subscribeToAuthProviderGroup(getServer(), subscribeCompletion, notificationCompletion);
    }

    /**
     * A DELETE notification unsubscribes from every referenced provider collection, and any other
     * method subscribes to each one. A body with null references changes nothing.
     */
    private void processAuthProviderGroupNotification(RestOperation operation) {
        RestResolverGroupEntry entry = operation.getTypedBody(RestResolverGroupEntry.class);

        if (entry.references != null) {
            for (RestReference ref : entry.references) {
                if (operation.getMethod().equals(RestOperation.RestMethod.DELETE)) {
                    unsubscribe(ref.link);
                } else {
                    subscribeToAuthProvider(ref.link);
                }
            }
        }
    }

    /**
     * GETs the provider collection and adds every item it holds. Providers already in the map but
     * absent from the response are not removed here.
     */
    private void lookupAuthProviderCollection(final URI authProviderLink) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt("Failed to lookup auth provider %s: %s", authProviderLink.toString(), RestHelper.throwableStackToString(ex));
            }

            @Override
            public void completed(RestOperation operation) {
                AuthProviderCollectionState collectionState = operation.getTypedBody(AuthProviderCollectionState.class);
                for (AuthProviderState item : collectionState.items) {
                    addAuthProvider(item);
                }
            }
        };
        RestOperation op = RestOperation.create()
                .setUri(makeLocalUri(authProviderLink))
                .setCompletion(completion);
        sendGet(op);
    }

    /**
     * Returns silently for a link that was never subscribed. Errors from the delete are logged at
     * fine level and not rethrown.
     */
    private void unsubscribe(URI providerCollectionLink) {
        URI notificationWorkerUri = subscriptions.get(providerCollectionLink);
        if (notificationWorkerUri == null) {
            return;
        }

        RestOperation subscribeRequest = RestOperation.create()
                .setUri(makeLocalUri(providerCollectionLink));

        try {
            sendDeleteForSubscription(subscribeRequest, notificationWorkerUri);
        } catch (Exception e) {
            getLogger().fineFmt("Failed to unsubscribe to %s: %s", providerCollectionLink.getPath(), RestHelper.throwableStackToString(e));
        }
    }
    /**
     * The subscription POST's completion triggers a collection lookup, so existing providers get
     * loaded. Notifications then add or remove single providers depending on whether the method is
     * DELETE.
     */
    private void subscribeToAuthProvider(final URI providerCollectionLink) {


        RestRequestCompletion notificationCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                AuthProviderState state = operation.getTypedBody(AuthProviderState.class);

                if (operation.getMethod().equals(RestOperation.RestMethod.DELETE)) {
                    removeAuthProvider(state);
                } else {
                    addAuthProvider(state);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().severeFmt("%s", ex.getMessage());
            }
        };

        RestRequestCompletion subscribeCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().severeFmt("Failed to subscribe to auth provider %s: %s", providerCollectionLink.getPath(), RestHelper.throwableStackToString(ex));
            }

            @Override
            public void completed(RestOperation operation) {
                getLogger().fine("Successfully subscribed to auth provider.");
                lookupAuthProviderCollection(providerCollectionLink);
            }
        };

        RestOperation subscribeRequest = RestOperation.create()
                .setUri(makeLocalUri(providerCollectionLink))
                .setCompletion(subscribeCompletion);

        try {
            URI notificationUri = sendPostForSubscription(subscribeRequest, getServer(), notificationCompletion);
            // Recorded as soon as sendPostForSubscription returns, before the subscribe completion
            // runs, so shutdown can unsubscribe even a pending subscription.
            subscriptions.put(providerCollectionLink, notificationUri);
        } catch (Exception e) {
            getLogger().severeFmt("Error while subscribing to %s: %s", providerCollectionLink.getPath(),
                     RestHelper.throwableStackToString(e));
        }
    }

    private void addAuthProvider(AuthProviderState state) {
        getLogger().fineFmt("Added a new auth provider [%s] at [%s].", state.name, state.loginReference.link);
        // A provider whose name is already present has its reference replaced.
        loginNameToReferenceMap.put(state.name, state.loginReference);

    }

    private void removeAuthProvider(AuthProviderState state) {
        getLogger().fineFmt("Removed an auth provider %s.", state.name);
        loginNameToReferenceMap.remove(state.name);
    }

    @Override
    protected void onPost(final RestOperation request) {
        // The body is read twice: state drives validation and becomes the response, while
        // loginState is what gets posted to the provider.
        final AuthnWorkerState state = request.getTypedBody(AuthnWorkerState.class);
        AuthProviderLoginState loginState = request.getTypedBody(AuthProviderLoginState.class);
        // Fall back to the request cookie if neither password nor cookie is in the body.
        if (state.password == null && state.bigipAuthCookie == null) {
            state.bigipAuthCookie = request.getCookie("BIGIPAuthCookie");
            loginState.bigipAuthCookie = state.bigipAuthCookie;
        }

        // If password or cookie was provided, do nothing, otherwise fail the request.
        if (state.password == null && state.bigipAuthCookie == null) {
            // Reached only when the body has no password and no cookie was found in the request
            // either.
            request.setStatusCode(HttpURLConnection.HTTP_UNAUTHORIZED);
            request.fail(new SecurityException("password must not be null."));
            return;
        }

        // A cookie login additionally requires both timeNow and digest.
        if ((state.bigipAuthCookie != null) && (state.timeNow == null || state.digest == null)) {
            request.setStatusCode(HttpURLConnection.HTTP_UNAUTHORIZED);
            request.fail(new SecurityException("timeNow and digest must not be null."));
            return;
        }


        // Clears the password from the object that becomes the response body. loginState still
        // carries the password for the provider call.
        state.password = null;
        request.setBody(state);


        // Three cases when no reference is given. With no name, the local login worker's public
        // URI is used. A name missing from the map fails without setting a status code. Otherwise
        // the mapped reference is used.
        if (state.loginReference == null) {
            if (state.loginProviderName == null) {
                state.loginReference = new RestReference(
                        makePublicUri(LocalAuthLoginWorker.WORKER_URI_PATH)
                );
            } else if (!loginNameToReferenceMap.containsKey(state.loginProviderName)) {
                request.fail(new IllegalArgumentException("loginProviderName is invalid."));
                return;
            } else {
                state.loginReference = loginNameToReferenceMap.get(state.loginProviderName);
            }
        } else if (!isKnownLoginReference(state.loginReference)) {
            // A caller-supplied reference is accepted only if its path matches the local worker or
            // a known provider.
            request.fail(new IllegalArgumentException("loginReference is invalid."));
            return;
        }


        // Failures are counted per username and provider link path, so a lockout with one provider
        // does not block the same user with another.
        final String failureKey = state.username + ":" + state.loginReference.link.getPath();
        // For example, user admin against a provider with path P gives the key "admin:P".
        LoginFailures failures = loginFailureMap.get(failureKey);
        // Lockout applies only at five or more recorded failures. Example: if the fifth failure is
        // at time t, an attempt at t+3 min is rejected, and an attempt at t+6 min removes the
        // record and proceeds with a fresh count. Rejected attempts do not update
        // lastFailureMicros.
        if (failures != null && failures.failures >= AuthnWorker.MAX_NUMBER_LOGIN_FAILURES) {
            // True while the time since the last failure is still under five minutes, meaning the
            // lockout is in force.
            boolean failedAttemptsTimeoutReached = (RestHelper.getNowMicrosUtc() -
                    failures.lastFailureMicros) < FAILED_ATTEMPTS_TIMEOUT;
            if (failedAttemptsTimeoutReached) {
                request.setStatusCode(HttpURLConnection.HTTP_UNAUTHORIZED);
                request.fail(new SecurityException(AuthnWorker.MAX_NUMBER_LOGIN_FAILURE_MSG));
                return;
            } else {
                loginFailureMap.remove(failureKey);
            }
        }

        RestRequestCompletion authCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {

                // Any failure reported by the provider call is counted here, and the first failure
                // creates the record.
                LoginFailures failures = loginFailureMap.get(failureKey);
                if (failures == null) {
                    failures = new LoginFailures();
                    loginFailureMap.put(failureKey, failures);
                }

                failures.lastFailureMicros = RestHelper.getNowMicrosUtc();
                failures.failures ++;
                request.setStatusCode(HttpURLConnection.HTTP_UNAUTHORIZED);
                request.fail(ex);
            }
            @Override
            public void completed(RestOperation operation) {
                // A successful login resets the failure count for this key.
                loginFailureMap.remove(failureKey);
                AuthProviderLoginState loggedIn = operation.getTypedBody(AuthProviderLoginState.class);
                // Sent without waiting: the login response does not depend on the user PATCH.
                updateUser(loggedIn.userReference, loggedIn.groupReferences);

                // An explicit false skips the token and completes with the password-free state
                // already set as the body. Null or true requests a token.
                if ((state.needsToken != null) && (state.needsToken == false)) {
                    request.complete();
                } else {
                    generateToken(getServer(), request, state, loggedIn);
                }
            }
        };

        // Posts loginState, not state, to the local form of the chosen provider link.
        RestOperation checkAuth = RestOperation.create()
                .setBody(loginState)
                .setUri(makeLocalUri(state.loginReference.link))
                .setCompletion(authCompletion);

        sendPost(checkAuth);
    }

    /**
     * Matches on path only, so scheme, host and port of the supplied link are ignored. A null link
     * or path is never known.
     */
    private boolean isKnownLoginReference(RestReference reference) {
        if (reference.link == null || reference.link.getPath() == null) {
            return false;
        }
        String path = reference.link.getPath();
        if (path.equals(makePublicUri(LocalAuthLoginWorker.WORKER_URI_PATH).getPath())) {
            return true;
        }
        // Manual lock required because iterating the values of a synchronizedMap is not covered by
        // its own locking.
        synchronized (loginNameToReferenceMap) {
            for (RestReference known : loginNameToReferenceMap.values()) {
                if (known != null && known.link != null && path.equals(known.link.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Static so other callers can reuse it, which is why needsToken is checked again here. Builds
     * the token from the provider's login result plus the forwarded client address, posts it to
     * the token worker, and returns the created token inside authState.
     */
    public static void generateToken(RestServer server,
                                     final RestOperation request,
                                     final AuthnWorkerState authState,
                                     AuthProviderLoginState loginState) {

        if ((authState.needsToken != null) && (authState.needsToken == false)) {
            request.setBody(authState);
            request.complete();
            return;
        }

        final AuthTokenItemState token = new AuthTokenItemState();
        token.userName = loginState.username;
        token.user = loginState.userReference;
        token.groupReferences = loginState.groupReferences;
        token.authProviderName = loginState.authProviderName;
        token.address = request.getXForwarderdFor();

        RestRequestCompletion tokenCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                request.fail(ex);
            }
            @Override
            public void completed(RestOperation operation) {
                // The token returned by the token worker replaces the locally built one in the
                // response.
                AuthTokenItemState token = operation.getTypedBody(AuthTokenItemState.class);
                authState.token = token;
                request.setBody(authState);
                request.complete();
            }
        };

        RestOperation createToken = RestOperation.create()
                .setUri( RestHelper.buildLocalUriSafe(server, WellKnownPorts.AUTHZ_TOKEN_WORKER_URI_PATH))
                .setBody(token)
                .setCompletion(tokenCompletion)
                .setReferer("authn-generate-token");

        RestRequestSender.sendPost(createToken);
    }

    /**
     * Update the group references of the given user
     */
    private void updateUser(final RestReference userRef, final List<RestReference> groupReferences) {
        // Failure is only logged. The login itself has already succeeded and is not affected.
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt("Failed to update user %s: %s", userRef.link.toString(), RestHelper.throwableStackToString(ex));
            }
            @Override
            public void completed(RestOperation operation) {
                getLogger().finestFmt("Updated user %s", userRef.link.toString());
            }
        };
        UsersState user = new UsersState();
        // Only groupReferences is set, so the PATCH carries just the provider-reported groups.
        user.groupReferences = groupReferences;

        RestOperation update = RestOperation.create()
                .setUri(makeLocalUri(userRef.link))
                .setBody(user)
                .setCompletion(completion);
        sendPatch(update);
    }
}

package com.f5.rest.common;

import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

/**
 * This is an internal engine for REST operations. Applications should not be
 * accessing this class directly.
 */
public class RestRequestSender extends RestOperationNetworkHandler {
    private static final RestLogger LOGGER = new RestLogger(
            RestRequestSender.class, "");

    /**
     * Global flag to control retry interval in milliseconds.
     */
    private static long RETRY_INTERVAL_MILLIS = 500;

    /**
     * Global flag to control reuse of connections.
     */
    private static boolean REUSE_CONNECTIONS = true;

    /**
     * Singleton trace manager.
     */
    private static RestOperationTraceManager traceManager = new RestOperationTraceManager();

    /**
     * Global container of ops waiting to complete. This includes those awaiting
     * a connection as well as those awaiting for the network to complete the
     * request (connect, read, write).
     */
    private static Map<Long, RestOperation> pendingOperations = new ConcurrentHashMap<Long, RestOperation>();

    /**
     * Query param name that replaces the server address in URIs prepared for
     * logging.
     */
    private static final String DEVICE_GROUP_HASH_FAKE_QUERY_PARAM = "device_group_hash";

    /**
     * Cache for the device tokens used when sending "identified device
     * requests".
     */
    private static final DeviceAuthTokenCache deviceAuthTokenCache = new DeviceAuthTokenCache();
    private static IdentifiedDeviceRequestHandler identifiedDeviceRequestHandler = null;

    /**
     * The operation being sent.
     */
    private final RestOperation request;

    /**
     * Creates a sender for the given operation.
     */
    RestRequestSender(RestOperation request) {
        this.request = request;
    }

    /**
     * Provides access to singleton trace instance such that trace methods can
     * be set
     *
     * @return singleton trace manager instance
     */
    public static RestOperationTraceManager getTraceManager() {
        return traceManager;
    }

    /**
     * This affects only retries scheduled after the call.
     */
    public static void setRetryInterval(long intervalMillis) {
        RETRY_INTERVAL_MILLIS = intervalMillis;
    }

    /**
     * Enable (true) or disable (false) reuse of connections.
     */
    public static void setReUseConnections(boolean reUse) {
        REUSE_CONNECTIONS = reUse;
    }

    /**
     * Internal helper; validate request parameters determine the correct
     * endpoint to use. In some cases we must send signed requests to the SSL
     * endpoint or httpd endpoint. Other cases we send directly to real server.
     */
    public static RestOperation validateAndCloneRequest(
            RestOperation request,
            boolean requiresBody) {
        // basic parameter checks
        if (request == null) {
            throw new IllegalArgumentException("request");
        }

        // validate url
        URI uri = request.getUri();
        if (uri == null) {
            throw new IllegalArgumentException("request.uri");
        }
        // Signing and identification flags are read from the original request, before cloning.
        boolean isSigned = request.getRestOperationFlags().contains(
                RestOperation.RestOperationFlags.SIGNED);
        boolean isIdentified = request.getRestOperationFlags()
                .contains(RestOperation.RestOperationFlags.IDENTIFIED);

        String scheme = uri.getScheme();
        // Plain http is always allowed. https is allowed only for SIGNED or IDENTIFIED requests,
        // and any other scheme is rejected.
        if (!scheme.equals("http")
                && (!(isSigned || isIdentified)
                || !scheme.equals("https"))) {
            throw new IllegalArgumentException(String.format(
                    "request.uri.scheme (scheme = %s, uri = %s, referrer = %s)",
                    scheme, uri.toString(), request.getReferer()));
        }

        if (request.getMethod() == null) {
            throw new IllegalArgumentException("request.method");
        }

        // This defaults the content type on the caller's request itself, before cloning, so the
        // caller sees the change too.
        if (request.getContentType() == null) {
            request.setContentType("application/json");
        }

        if (requiresBody) {
            if ((request.getBodyAsString() == null)
                    && (request.getBinaryBody() == null)) {
                throw new IllegalArgumentException("request.body");
            }
        }

        RestOperation clone = (RestOperation) request.clone();
        // The clone is sent without any parameters.
        clone.getParameters().clear();

        // Unsigned requests return here, including ones that are only IDENTIFIED. A request that
        // is both signed and identified also keeps its URI.
        if (!isSigned) {
            // non signed requests are sent to real destination.
            // if the user had specified a special signing endpoint, we ignore
            // it silently.
            return clone;
        }

        if (isIdentified) {
            // if identified flag is set, we dont change anything.
            return clone;
        }

        // for signed request we must change endpoint to target signed-URI, unless the HTTPD
        // endpoint was chosen
        if (scheme.equals("https")
                && clone.getSigningEndpoint() != RestOperation.SigningEndpoint.HTTPD) {
            clone.setSigningEndpoint(
                    !WellKnownPorts.isSslEnabled() &&
                            WellKnownPorts.isTmosPlatform()
                                    ? RestOperation.SigningEndpoint.TMM
                                    : RestOperation.SigningEndpoint.SSL);
        }

        try {
            URI endpointUri;
            switch (clone.getSigningEndpoint()) {
            case SSL:
                // request already specifies where to be sent
                if (uri.getPort() > 0) {
                    break;
                }
                endpointUri = RestHelper.buildUri(
                        "https://", uri.getHost(),
                        WellKnownPorts.DEFAULT_HTTPS_PORT_NUMBER,
                        new String[] { uri.getRawPath() });
                if (uri.getRawQuery() != null) {
                    endpointUri = RestHelper.buildUriWithQuery(endpointUri,
                            uri.getRawQuery());
                }
                clone.setUri(endpointUri);
                break;

            case HTTPD:
                endpointUri = new URI(
                        "http",
                        uri.getUserInfo(),
                        "127.0.0.1",
                        80,
                        RestHelper.buildUriPath("proxy",
                                uri.getHost(),
                                uri.getRawPath()),
                        uri.getQuery(),
                        uri.getFragment());
                clone.setUri(endpointUri);

                break;

            case TMM:
                // the TMM proxy is listening on its own address and port, the
                // target host is passed via query parameter.
                if (uri.getHost().equals("127.1.1.2")) {
                    // if target is TMM, then we just use it as-is
                    break;
                }
                endpointUri = RestHelper.buildUri(
                        "http://",
                        "127.1.1.2",
                        8000,
                        new String[] { uri.getRawPath() });
                endpointUri = RestHelper.buildUriWithQuery(endpointUri,
                        "f5-remote-host",
                        IpHelper.makeCanonicalAddress(uri.getHost()));
                if (uri.getRawQuery() != null) {
                    endpointUri = RestHelper.buildUriWithQuery(endpointUri,
                            uri.getRawQuery());
                }
                clone.setUri(endpointUri);
                break;
            case NONE:
            default:
                break;
            }
        } catch (Exception ex) {
            // Any failure while rewriting, such as a bad URI or a missing host, is reported as an
            // invalid request URI.
            LOGGER.severe(ex.toString());
            throw new IllegalArgumentException("request.uri");
        }

        // pass back the cloned request object that contains the correct target
        // uri
        return clone;
    }

    /**
     * Convenience api. The URI's host header selects the destination
     */
    public static void sendGet(RestOperation request) {
        sendRequest(request.setMethod(RestOperation.RestMethod.GET));
    }

    /**
     * Convenience api. The URI's host header selects the destination
     */
    public static void sendPost(RestOperation request) {
        sendRequest(request.setMethod(RestOperation.RestMethod.POST));
    }

    /**
     * Convenience api. The URI's host header selects the destination
     */
    public static void sendPut(RestOperation request) {
        sendRequest(request.setMethod(RestOperation.RestMethod.PUT));
    }

    /**
     * Convenience api. The URI's host header selects the destination
     */
    public static void sendPatch(RestOperation request) {
        sendRequest(request.setMethod(RestOperation.RestMethod.PATCH));
    }

    /**
     * Convenience api. The URI's host header selects the destination
     */
    public static void sendDelete(RestOperation request) {
        sendRequest(request.setMethod(RestOperation.RestMethod.DELETE));
    }

    /**
     * Convenience api. The URI's host header selects the destination
     */
    public static void sendOptions(RestOperation request) {
        sendRequest(request.setMethod(RestOperation.RestMethod.OPTIONS));
    }

    /**
     * (CLIENT SIDE) Helper for POST'ing a "create subscription" request. This
     * API returns the subscriber URI so the app can perform local bookkeeping.
     *
     * The API throws if the caller is not passing a notification
     */
    public static URI createPostForSubscription(RestOperation request,
            RestServer server,
            RestRequestCompletion notification) throws Exception {
        return createPostForSubscription(request, server, null, notification);
    }

    /**
     * (CLIENT SIDE) Helper for POST'ing a "create subscription" request. This
     * API returns the subscriber URI so the app can perform local bookkeeping.
     */
    public static URI createPostForSubscription(RestOperation request,
            RestServer server,
            RestSubscription body,
            RestRequestCompletion notification) throws Exception {

        if (notification == null) {
            throw new IllegalArgumentException("null notification");
        }

        request.setMethod(RestOperation.RestMethod.POST);

        RestSubscription subBody = body;

        if (subBody == null) {
            subBody = new RestSubscription();
        }

        // With no subscriber given, an in-process worker is registered under a fresh UUID to
        // receive notifications, and its URI becomes the subscriber.
        if (subBody.subscriber == null) {
            // for local notifications, we are registering an in-process URI
            RestWorkerHelperLocalNotify notifyWorker = new RestWorkerHelperLocalNotify(
                    notification);
            server.registerWorkerUri(RestHelper.generateUuidString(),
                    notifyWorker);
            subBody.subscriber = notifyWorker.getUri();
        }

        // The local subscriber URI is captured before the public rewrite below, so callers always
        // get back the in-process URI.
        URI localSubscriberUri = subBody.subscriber;

        if (request.getSigningEndpoint() != RestOperation.SigningEndpoint.NONE
                || request.getRestOperationFlags()
                        .contains(RestOperation.RestOperationFlags.IDENTIFIED)) {

            // The host is read before makePublicUri, and only the scheme, port, path, query and
            // fragment of the public URI are kept. A "localhost" subscriber is replaced by the
            // traffic interface address.
            String host = subBody.subscriber.getHost();
            if ("localhost".equals(host)) {
                host = WellKnownPorts.getTrafficInterfaceAddress();
            }
            subBody.subscriber = RestHelper.makePublicUri(subBody.subscriber);
            subBody.subscriber = new URI(
                    subBody.subscriber.getScheme(),
                    subBody.subscriber.getUserInfo(),
                    host,
                    subBody.subscriber.getPort(),
                    subBody.subscriber.getPath(), // note: use path,
                                                  // not raw-path,
                                                  // it will deal
                                                  // properly with
                                                  // the encoding
                    subBody.subscriber.getQuery(), // note: use query,
                                                   // not raw-query,
                                                   // it will deal
                                                   // properly with
                                                   // the encoding
                    subBody.subscriber.getFragment());
        }

        request.setBody(subBody);

        return localSubscriberUri;
    }

    /**
     * (CLIENT SIDE) Helper to send a POST - create subscription operation. A
     * local notification is always used as a target.
     */
    public static URI sendPostForSubscription(RestOperation request,
            RestServer server,
            RestRequestCompletion notification) throws Exception {
        return sendPostForSubscription(request, server, null, notification);
    }

    /**
     * (CLIENT SIDE) Helper to send a POST - create subscription operation. A
     * local notification is always used as a target.
     */
    public static URI sendPostForSubscription(RestOperation request,
            RestServer server,
            RestSubscription body,
            RestRequestCompletion notification) throws Exception {

        if (request.getUri() == null) {
            throw new IllegalArgumentException("uri");
        }

        URI notificationUri = createPostForSubscription(request, server, body,
                notification);

        // "/subscriptions" is appended only after the body is built, so the subscription body is
        // unaffected by this URI change.
        request.setUri(new URI(request.getUri().toString() + "/subscriptions"));
        if (request.getSigningEndpoint() != RestOperation.SigningEndpoint.NONE
                || request.getRestOperationFlags().contains(
                        RestOperation.RestOperationFlags.IDENTIFIED)) {

            // For signed or identified requests, the local subscriber URI is registered as public
            // so remote notifications can reach it.
            RestHelper.registerPublicUri(notificationUri, null, // no addr
                    false,
                    new RestRequestCompletion() {

                        @Override
                        public void completed(
                                RestOperation sendOp) {
                            if (notification != null) {
                                notification.completed(sendOp);
                            }
                        }

                        @Override
                        public void failed(
                                Exception e,
                                RestOperation sendOp) {
                            if (notification != null) {
                                notification.failed(e, sendOp);
                            }
                        }
                    });
        }
        sendRequest(request);

        return notificationUri;
    }

    /**
     * (CLIENT SIDE) Helper to remove a subscription. This API mirrors
     * sendPostForSubscription. It sends the DELETE for the subscription and
     * optionally unregisters the associated notification worker.
     */
    public static void sendDeleteForSubscription(RestOperation request,
            RestServer server, URI notificationWorkerUri)
            throws URISyntaxException {

        // All slashes are stripped from the worker path, so "/abc-123" becomes "abc-123".
        String uuid = notificationWorkerUri.getPath().replace("/", "");

        StringBuilder uriSb = new StringBuilder();
        uriSb.append(request.getUri().toString())
                .append("/subscriptions")
                .append("/")
                .append(uuid);

        request.setMethod(RestOperation.RestMethod.DELETE)
                .setUri(new URI(uriSb.toString()));

        sendRequest(request);

        // take care of cleaning up
        if (server != null) {
            server.unRegisterWorker(notificationWorkerUri.getPath());
        }
    }

    /**
     * Send the request object. The API is asynchronous and returns
     * immediately. The specified RestObject will be populated with response
     * data.
     */
    public static void sendRequest(RestOperation request) {
        // main parameter checks
        if (request == null) {
            throw new IllegalArgumentException("request");
        }

        if (request.getMethod() == null) {
            throw new IllegalArgumentException("method");
        }

        if (request.getUri() == null) {
            throw new IllegalArgumentException("uri");
        }

        // do custom validation logic
        RestOperation requestClone = validateAndCloneRequest(request,
                request.getMethod() != RestOperation.RestMethod.GET &&
                        request.getMethod() != RestOperation.RestMethod.DELETE &&
                        request.getMethod() != RestOperation.RestMethod.OPTIONS);

        boolean isLocal = RestHelper
                .isLocalHost(requestClone.getUri().getHost());
        boolean isIdentified = requestClone.getRestOperationFlags()
                .contains(RestOperation.RestOperationFlags.IDENTIFIED);

        // Identified requests to remote hosts bypass the normal send path, with no trace,
        // expiration or pending entry. An installed handler takes precedence over the token cache.
        if (!isLocal && isIdentified) {
            if (identifiedDeviceRequestHandler != null) {
                identifiedDeviceRequestHandler
                        .sendIdentifiedDeviceRequest(requestClone);
            } else {
                deviceAuthTokenCache.sendIdentifiedDeviceRequest(requestClone);
            }
            return;
        }

        // Register and send the request. After this call completes, the
        // framework will drive the async call to either completion or
        // failure.
        RestRequestSender restRequestSender = new RestRequestSender(requestClone);
        restRequestSender.send();
    }

    /**
     * Adds the given operation to the pending request table.
     *
     * @param op operation pending completion
     */
    private static void addPendingOperation(RestOperation op) {
        // Ops are keyed by id, so a second op with the same id replaces the first.
        pendingOperations.put(op.getId(), op);
    }

    /**
     * Removes the given operation from the pending request table.
     *
     * @param op operation to remove
     * @return true if operation was in table. false if not found.
     */
    private static boolean removePendingOperation(RestOperation op) {
        return pendingOperations.remove(op.getId()) != null;
    }

    /**
     * Returns copy of pending request list.
     *
     * @return pending list (copy)
     */
    private static List<RestOperation> getPendingOperations() {
        // A snapshot lets callers iterate while ops are added or removed concurrently.
        return new ArrayList<RestOperation>(pendingOperations.values());
    }

    /**
     * Internal helper; generate a human-readable error message for the given
     * operation.
     */
    private static String generateErrorMessage(RestOperation request) {
        String body = request.getBodyAsString();
        // A missing body is reported as empty rather than "null".
        if (body == null) {
            body = "";
        }
        // if the error looks like html, show placeholder
        if (body.startsWith("<") && body.indexOf("<html") >= 0) {
            body = "<html...>";
        }
        String message = String.format("status:%d, body:%s",
                request.getStatusCode(),
                body);
        return message;
    }

    /**
     * Checks to see if any requests have reached their expiration time. If so,
     * fail them.
     *
     * Note when failing the op, that we only know that the op has expired, not
     * what the state is otherwise. So we will need to close any underlying
     * connection, free any pool pending connection etc. since we have no
     * guarantee on state in those cases.
     *
     * Note also that the connection pool must be able to handle returning of
     * the connection for an op that has been treated as failed due to
     * expiration. I.e. must free it or close it just as if no expiration had
     * occurred.
     */
    public static void checkExpiredOperations() {
        try {
            Date now = new Date();
            List<RestOperation> operationsWaitingForConnection = new ArrayList<RestOperation>();

            // This iterates a copy, so ops completing or failing concurrently do not disturb the
            // loop. Each removal is rechecked below.
            List<RestOperation> pendingOperations = getPendingOperations();

            for (RestOperation op : pendingOperations) {
                if (op == null) {
                    LOGGER.warning("null op in pending queue");
                    continue;
                }

                if (op.getExpiration() == null) {
                    continue;
                }

                // An expiration equal to now counts as expired. Ops without an expiration are
                // never timed out here.
                if (!(op.getExpiration().after(now))) {
                    // when the op waiting for connection
                    // must be handled as a special case, since its
                    // retrieval from the connection mgr wait queue will
                    // trigger a connection being supplied, and the connection
                    // leaking.
                    if (op.getConnection() == null) {
                        operationsWaitingForConnection.add(op);
                        continue;
                    }

                    // Ops that have a connection are failed here directly, but only if this thread
                    // wins the remove against completion or fail.
                    boolean wasInPendingQueue = removePendingOperation(op);
                    if (!wasInPendingQueue) {
                        // race condition for op completion, in which op was
                        // completed after second check of pending queue. no-op.
                        continue;
                    }

                    op.fail(new TimeoutException(String.format(
                            "remoteSender:%s, uri:%s, method:%s referer:%s",
                            op.getRemoteSender(),
                            op.getUri(),
                            op.getMethod(),
                            op.getReferer())));

                    RestClientConnectionManager
                            .closeDueToError(op.getConnection());

                    // finalize close
                    op.setConnection(null);
                }
            }

            // now that we have wait queue ops in another list, remove them from
            // the wait queue
            if (operationsWaitingForConnection.isEmpty()) {
                // common case, just return back
                return;
            }

            // Ops still waiting for a connection are handed to the connection manager in one batch
            // instead of being failed here.
            RestClientConnectionManager.removePendingRequests(
                    operationsWaitingForConnection);

        } catch (Exception e) {
            LOGGER.warningFmt("Send expiration failed: %s",
                    RestHelper.throwableStackToString(e));
        }
    }

    /**
     * Kicks off a single request.
     */
    private void send() {
        traceManager.trace(this.request);
        // The expiration is set before the in-process attempt, so in-process ops also carry one.
        // Only network ops are tracked in the pending table.
        scheduleTimeout(this.request.getExpiration());

        // if the operation can be dispatched to an in-process handler, it is
        // processed entirely in memory without using the network.
        if (!request.getForceSocket()) {
            if (RestServer.trySendInProcess(request)) {
                return;
            }
        }

        // add to queue for expiration bookkeeping
        addPendingOperation(request);

        // move to next stage.
        processNext(SenderStage.Started);
    }

    @Override
    public void processNext(ReceiverStage op) {
        // Not supported, streaming response does not apply
        throw new IllegalStateException();
    }

    /**
     * Move to the next stage, and perform corresponding async task
     */
    @Override
    public void processNext(SenderStage next) {
        if (LOGGER.getEffectiveLevel().intValue() <= Level.FINEST.intValue()) {
            LOGGER.finest(String.format("stage %s, id %d, target %s",
                    next,
                    request.getId(),
                    request.getUri()));
        }

        // Any exception from a stage fails the op with status 500, which goes through the retry
        // logic.
        try {
            switch (next) {
                case Started:
                    connect();
                    // Execution continues in the connection completion
                    // handler
                    break;
                case Connected:
                    sendHeadersAndBody();
                    // Execution continues in the write completion handler
                    break;
                case HeadersAndBodySent:
                    // request has been written to the wire, prepare response
                    // operation.
                    request.flipToResponse();
                    processNext(SenderStage.ReadingResponse);
                    break;
                case ReadingResponse:
                    readResponse();
                    // Execution continues in the read completion handler
                    break;
                // Deserialization continues to the Finish stage when it is done.
                case DeserializeBody:
                    RestHelper.deserializeBody(
                            request, // op object
                            this,
                            null,
                            SenderStage.Finish,
                            ReceiverStage.Started);
                    break;
                case Finish:
                    finish();
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            fail(e, 500);
        }
    }

    private void finish() {
        // this is reached upon successful completion
        LOGGER.finerFmt("done %s", request.getId());
        // Responses of 400 or above are turned into failures carrying their status code. Those
        // below 500 still count against retries while leaving the connection usable.
        if (request.getStatusCode() >= 400) {
            String error = generateErrorMessage(request);
            fail(new ProtocolException(error), request.getStatusCode());
        } else {
            complete();
        }
    }

    /**
     * Internal helper; get a connection from the pool asynchronously.
     */
    private void connect() throws Exception {
        LOGGER.finerFmt("send %s %s %s",
                request.getId(),
                request.getUri().getHost(),
                request.getUri().getPath());
        // get a connection, which will be supplied asynchronously
        RestClientConnectionManager.allocate(request,
                new CompletionHandler<Connection>() {
                    @Override
                    public void completed(Connection connection) {
                        request.setConnection(connection);
                        processNext(SenderStage.Connected);
                    }

                    @Override
                    public void failed(Exception e, Connection connection) {
                        // The connection supplied with the failure is recorded so fail() can close
                        // it. The status is 503.
                        request.setConnection(connection);
                        fail(e, 503);
                    }
                });
    }

    private void sendHeadersAndBody() {
        RestHelper.buildHttpRequest(request);
        writeToChannel();
    }

    private void writeToChannel() {
        AsynchronousSocketChannelInterface channel = request.getConnection().getChannel();

        channel.write(request.getBuffer(),
                RestHelper.getSocketTimeoutMillis(),
                TimeUnit.MILLISECONDS,
                request, new java.nio.channels.CompletionHandler<Integer, RestOperation>() {

                    @Override
                    public void completed(Integer bytesWritten,
                            RestOperation op) {
                        try {
                            // Writes may be partial. The write is reissued with the same buffer
                            // until nothing remains, and each write uses the socket timeout.
                            if (request.getBuffer().remaining() == 0) {
                                // no more to write for this op, so progress to
                                // the next stage
                                processNext(SenderStage.HeadersAndBodySent);
                            } else {
                                // there is more to write. send some more.
                                writeToChannel();
                            }
                        } catch (Throwable e) {
                            // Catch here, as the completion handler isn't
                            // called within a try/catch
                            failed(e, op);
                        }

                    }

                    @Override
                    public void failed(Throwable e, RestOperation op) {
                        Exception hi = RestHelper.convertToException(e);
                        fail(hi, 500);
                    }
                });
    }

    private void readResponse() {
        RestHelper.read(request, new java.nio.channels.CompletionHandler<Integer, Void>() {

            @Override
            public void completed(Integer result, Void attachment) {
                processNext(SenderStage.DeserializeBody);
            }

            @Override
            public void failed(Throwable e, Void attachment) {
                Exception hi = RestHelper.convertToException(e);
                fail(hi, 500);
            }
        }, 0L);
    }

    /**
     * Complete the op.
     */
    @Override
    public void complete() {
        try {
            // The atomic remove settles races with expiration and fail. Only the caller that
            // removes the op releases its connection and completes it.
            boolean wasInPendingQueue = removePendingOperation(request);

            if (!wasInPendingQueue) {
                // race condition for op completion, in which did not
                // complete before expiration. do nothing - expiration
                // logic will clean it up.
                return;
            }
        } catch (Throwable obscureEx) {
            LOGGER.severeFmt("exception in pending op bookkeeping: %s",
                    RestHelper.throwableStackToString(obscureEx));
        }

        // Free connection or close as needed
        try {
            freeOrCloseConnection();
        }
        catch (Throwable t) {
            LOGGER.severeFmt("freeOrCloseConnection failed: %s",
                    RestHelper.throwableStackToString(t));
            return;
        }
        finally {
            // The op is completed even when releasing the connection throws. The return in the
            // catch does not skip this finally.
            request.complete();
        }
    }

    private void freeOrCloseConnection() {
        // return the connection to the pool if it may be kept alive,
        // otherwise close it
        if (request.getConnection() == null) {
            LOGGER.severeFmt("CONNECTION UNKNOWN - this is unexpected and will cause leaking of connections to %s.  op: %s uri: %s",
                    RestClientConnectionManager.getConnectionKey(request.getUri()), request.getId(), request.getUri());
            return;
        }

        // A connection is returned to the pool only when the response allows keep-alive and reuse
        // is enabled globally. Otherwise it is closed.
        if (request.isConnectionKeepAlive() && REUSE_CONNECTIONS) {
            RestClientConnectionManager.free(request.getConnection());
            request.setConnection(null);
        }
        else {
            RestClientConnectionManager.close(request.getConnection());
            request.setConnection(null);
        }
    }

    /**
     * Set the op expiration.
     *
     * @param expiration expected expiration time. when null we use default.
     */
    private void scheduleTimeout(Date expiration) {
        if (expiration != null) {
            // keep the expiration already set on the op
            return;
        }

        // The default expiration is now plus the operation timeout. For example, a 60000 ms
        // timeout expires the op one minute after send.
        expiration = new Date(RestHelper.getCurrentTimeInMillis()
                + RestHelper.getOperationTimeoutMillis());

        request.setExpiration(expiration);
    }

    @Override
    public void fail(Exception opFailEx, int httpStatusCode) {
        // don't attempt to fail op that is not in pending queue
        if (!pendingOperations.containsKey(request.getId())) {
            return;
        }

        int retriesLeft = request.decrementRetriesRemaining();

        try {
            // record status code that will be used to short-circuit
            // deserialization and any other stages
            request.setStatusCode(httpStatusCode);

            // an op that expired awaiting a connection has no connection to
            // release
            if (!(opFailEx instanceof RestClientConnectionManager.ExpiredAwaitingConnectionException)) {
                // Status codes below 500 keep the connection usable unless the decremented retry
                // count is exactly 1. In that case, or for 5xx, the connection is closed through
                // the error path rather than returned to the pool.
                if (httpStatusCode < 500 &&
                        retriesLeft != 1) {
                    // the session is still in a usable state even though
                    // request did not have a successful outcome.
                    freeOrCloseConnection();
                }
                else {
                    // http server internal error or last retry, something went
                    // wrong. we ensure closure in this case.
                    closeConnectionDueToError();
                }
            }
        } catch (Throwable obscureEx) {
            LOGGER.severeFmt("exception in connection bookkeeping: %s",
                    RestHelper.throwableStackToString(obscureEx));
            // Failed connection cleanup - unfortunate. just keep going.
        }

        // Only the caller whose remove succeeds may fail the op. This keeps a concurrent
        // expiration and a network failure from both failing it.
        if (retriesLeft < 1) {
            try {
                boolean wasInPendingQueue = removePendingOperation(request);

                if (!wasInPendingQueue) {
                    // race condition for queue, in which op expired concurrent
                    // with framework calling this fail operation. the
                    // expiration handler already failed the op, so we no-op
                    // here.
                    return;
                }
            } catch (Throwable obscureEx) {
                LOGGER.severeFmt("exception in pending op bookkeeping: %s",
                        RestHelper.throwableStackToString(obscureEx));
            }

            try {
                LOGGER.fineFmt("%s request to %s failed because %s",
                        request.getMethod(),
                        request.getUri().getPath(),
                        RestHelper.throwableStackToString(opFailEx));

            } catch (Throwable obscureEx) {
                LOGGER.severeFmt("exception in request failure handling: %s",
                            RestHelper.throwableStackToString(obscureEx));
                return;
            } finally {
                // Because this sits in a finally, the op is failed even if building the log
                // message throws.
                request.fail(opFailEx);
            }
        }
        else {
            // Retries back off exponentially from the shared interval: delay = 2^(5 - retriesLeft)
            // × RETRY_INTERVAL_MILLIS. With the default 500 ms, retriesLeft 4 waits 1000 ms, 3
            // waits 2000 ms and 1 waits 8000 ms. The op stays in the pending table during the
            // wait, so the expiration check can still fail it.
            try {
                // Calculate the delay, using exponential backoff based on the
                // number of retries already used.
                final long retryDelayInMillis =
                        (long) Math
                                .pow(2,
                                        (5 - retriesLeft))
                                *
                                RETRY_INTERVAL_MILLIS;

                // delay the retry via the blocking schedule pool, then retry
                // when it is time.
                RestThreadManager.getBlockingSchedulePool().schedule(
                        new Runnable() {

                            @Override
                            public void run() {
                                LOGGER.fine(String.format(
                                        "Request retry #%d after %d sec delay (id = %d) (uri = %s)",
                                        (5 - retriesLeft),
                                        TimeUnit.MILLISECONDS
                                                .toSeconds(retryDelayInMillis),
                                        request.getId(),
                                        request.getUri()));
                                request.resetForRetry();
                                processNext(SenderStage.Started);
                            }
                        }, retryDelayInMillis,
                        TimeUnit.MILLISECONDS);
            } catch (Throwable obscureEx) {
                LOGGER.severeFmt("exception in retry scheduling: %s",
                        RestHelper.throwableStackToString(obscureEx));
                request.clearRetriesRemaining();
                fail(RestHelper.convertToException(obscureEx),
                        400);
            }
        }
    }

    private void closeConnectionDueToError() {
        if (request.getConnection() == null) {
            LOGGER.severeFmt("CONNECTION UNKNOWN - this is unexpected and will cause leaking of connections to %s.  op: %s uri: %s",
                    RestClientConnectionManager.getConnectionKey(request.getUri()), request.getId(), request.getUri());
            return;
        }
        RestClientConnectionManager
                .closeDueToError(request.getConnection());

        // finalize close
        request.setConnection(null);
    }

    /**
     * Flushes the cached tokens for the given device from the device token
     * cache, forcing the next client to re-authenticate with this device.
     *
     * @param deviceAddress address of device to flush
     */
    public static void flushDeviceTokenFromCache(String deviceAddress) {
        deviceAuthTokenCache.flushDeviceTokenFromCache(deviceAddress);

    }

    /**
     * Flushes the cached tokens for all devices in the device group from the
     * device token cache, forcing the next client to re-authenticate with
     * these devices.
     *
     * @param groupName name of device group to flush
     */
    public static void flushDeviceGroupFromCache(String groupName) {

        deviceAuthTokenCache.flushDeviceGroupFromCache(groupName);
    }

    /**
     * Internal API used to install the handler for identified device
     * requests.
     */
    public static void setIdentifiedDeviceRequestHandler(IdentifiedDeviceRequestHandler value) {
        identifiedDeviceRequestHandler = value;
    }

    /**
     * Clean up an URI for logging to make it suitable for public view.
     * Cleaning up means masking any embedded tokens and replacing the
     * server address with its hex-encoded form.
     */
    protected static URI getUriForLog(
            URI actualUri) {
        //
        // First, see if we need to do anything at all.
        //
        String input = actualUri.getRawQuery();
        // URIs without a query are returned unchanged.
        if (input == null || input.isEmpty()) {
            return actualUri;
        }

        //
        // Walk the query parameters looking for cleanable values.
        //
        StringBuilder builder = new StringBuilder();
        // The URI is rebuilt from scheme, host, port and raw path, so user info and fragment are
        // not kept in the logged form.
        builder.append(actualUri.getScheme());
        builder.append("://");
        builder.append(actualUri.getHost());
        if (actualUri.getPort() > 0) {
            builder.append(":" + actualUri.getPort());
        }
        builder.append(actualUri.getRawPath());
        char separator = '?';
        String remainder = input;
        while (input != null) {
            remainder = null;
            int idx = input.indexOf('&');
            if (idx >= 0) {
                remainder = input.substring(idx + 1);
                input = input.substring(0, idx);
            }

            String key = null;
            String value = null;
            idx = input.indexOf('=');
            // Only "key=value" pairs with a non-empty key are inspected. Bare flags and entries
            // starting with '=' are copied verbatim.
            if (idx > 0) {
                key = input.substring(0, idx);
                // Example: a=1&em_cmi_key=xyz&flag becomes a=1&em_cmi_key=...&flag.
                if (key.equals("em_server_auth_token") ||
                        key.equals("em_cmi_key")) {
                    value = "...";
                } else {
                    value = input.substring(idx + 1);
                }
            }

            builder.append(separator);
            separator = '&';

            if (key == null) {
                builder.append(input);
            } else {
                if (key.equals("em_server_ip")) {
                    key = DEVICE_GROUP_HASH_FAKE_QUERY_PARAM;
                    value = encodeIpAddress(value);
                }
                builder.append(key);
                builder.append('=');
                builder.append(value);
            }
            input = remainder;
        }

        //
        // Finally, we can rebuild the URI.
        //
        try {
            // If the rebuilt string is not a valid URI, the input URI is returned unchanged.
            return new URI(builder.toString());
        } catch (Exception dummy) {
            return actualUri;
        }
    }

    /**
     * Parse a period-delimited IPV4 address into a big-endian hexadecimal
     * value, two digits per octet.
     */
    protected static String encodeIpAddress(
            String input) {
        StringBuilder builder = new StringBuilder();
        try {
            String remainder = input;
            while (input != null) {
                remainder = null;
                int idx = input.indexOf('.');
                if (idx >= 0) {
                    remainder = input.substring(idx + 1);
                    input = input.substring(0, idx);
                }
                int ivalue = Integer.parseInt(input);
                // Values 0 to 15 are padded to two digits, so 1 becomes "01".
                if (ivalue < 16) { // must be two digits
                    builder.append('0');
                }
                builder.append(Integer.toString(ivalue, 16));
                input = remainder;
            }
        } catch (Exception dummy) {
            // Not a numeric address; return what was encoded so far.
        }
        return builder.toString();
    }

}

/*
 * Pools outbound client connections per remote host and port, capping how many may be open per key
 * and queueing callers beyond that cap. A caller asks for a connection through allocate, which
 * either reserves a slot and opens an asynchronous socket channel (plain or TLS) or queues the
 * request. It later returns the connection through free, close or closeDueToError. Returning a
 * connection either hands it straight to the oldest queued request or closes it and opens a fresh
 * one for that request. All per-key bookkeeping lives in one static map guarded by locking on that
 * map, while the shared channel group is created lazily and shut down by closeAllConnections.
 */
package com.f5.rest.common;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;

/**
 * Static class that manages all outstanding net connections by connection key,
 * thereby providing connection pooling.
 *
 * This object should support multi-threading (re-entrant)
 */

public class RestClientConnectionManager {

    /**
     * Extends TimeoutException, so a queued request that expires is reported to its completion as
     * a timeout.
     */
    static class ExpiredAwaitingConnectionException extends TimeoutException {
        public ExpiredAwaitingConnectionException(String msg) {
            super(msg);
        }
    }

    /**
     * One queued caller waiting for a free slot under a key; operationId lets
     * removePendingRequests match it against expired operations.
     */
    static class ConnectionRequest {
        public Long                         operationId;
        public URI                          uri;
        public CompletionHandler<Connection>  completion;

        public ConnectionRequest (long operationId,
                 URI uri,
                 CompletionHandler<Connection> completion) {
            this.operationId = new Long(operationId);
            this.uri = uri;
            this.completion = completion;
        }
    }

    /**
     * Per-key pool state, always read and changed while holding the CONNECTIONS_BY_KEY lock.
     */
    private static class ChannelContext {

        public String key;
        /**
         * Number of reserved slots; allocate raises it before the channel exists, so it can
         * briefly exceed allocatedConnections.size().
         */
        public int channelAllocationCount;
        public List<Connection>  allocatedConnections = new ArrayList<Connection>(DEFAULT_MAX_CONNECTIONS_PER_KEY);
        public Queue<ConnectionRequest> pendingConnectionRequests = new LinkedList<ConnectionRequest> ();
        /**
         * Kept beside the queue and used for the counts written to the log.
         */
        public int pendingRequestCount;

        /**
         * Removes each matched id from expiredOps as it goes, so the scan can stop once every
         * expired id has been found; each removed request's completion fails with
         * ExpiredAwaitingConnectionException.
         */
        public void removePendingRequests(Set<Long> expiredOps) {
           Iterator<ConnectionRequest> pendingReqIt = pendingConnectionRequests.iterator();
           while (pendingReqIt.hasNext() && !expiredOps.isEmpty()) {
              ConnectionRequest pendingReq = pendingReqIt.next();

              boolean present = expiredOps.remove(pendingReq.operationId);
              if (present) {
                  pendingReqIt.remove();
                  pendingReq.completion.failed(new ExpiredAwaitingConnectionException("operation expired before connection was available"), null);
              }
           }
        }
    }

    private static final RestLogger LOGGER = new RestLogger(RestClientConnectionManager.class, "");
    public static final int DEFAULT_MAX_CONNECTIONS_PER_KEY = 8;
    private static final Map<String, ChannelContext> CONNECTIONS_BY_KEY = new HashMap<String, ChannelContext>();
    /**
     * Per-key cap compared in allocate; changing it only affects later allocation decisions and
     * closes nothing already open.
     */
    private static int allocationLimit = DEFAULT_MAX_CONNECTIONS_PER_KEY;
    private static AsynchronousChannelGroup asyncChannelGroup = null;

    public static synchronized void setAllocationLimit(int allocationLimit) {
        RestClientConnectionManager.allocationLimit = allocationLimit;
    }

    /**
     * Closes every pooled connection and forgets all keys, then shuts down the channel group;
     * setting the group to null lets the next allocate build a new one through
     * initAsyncChannelGroup.
     */
    public static void closeAllConnections() {
        synchronized (CONNECTIONS_BY_KEY) {
            for (ChannelContext ctx : CONNECTIONS_BY_KEY.values()) {
                for (Connection c : ctx.allocatedConnections) {
                    closeNow(c, false);
                }
            }
            CONNECTIONS_BY_KEY.clear();
        }

        synchronized (RestClientConnectionManager.class) {
            if (asyncChannelGroup != null) {
                try {
                    asyncChannelGroup.shutdownNow();
                    asyncChannelGroup = null;
                } catch (Exception shutEx) {
                    LOGGER.warningFmt("AsyncChannelGroup shutdown error: %s", RestHelper.throwableStackToString(shutEx));
                }
            }
        }
    }

    static String getConnectionKey(URI serviceUri) {

        String remoteHost = null;
        String query = serviceUri.getQuery();
        if (query != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            RestHelper.parseRequestKeyValuePairs(query, params, "&");
            remoteHost = params.get("f5-remote-host");
        }

        if (remoteHost == null) {
            remoteHost = serviceUri.getHost();
        }

        if (remoteHost == null) {
            throw new IllegalStateException(
                    "unable to extract host from " + serviceUri.toString());
        }

        return String.format("%s:%d", remoteHost, serviceUri.getPort());
    }

    // Called when caller wants connection to close and not be put back in the pool to be reused.
    public static void close(Connection connection) {
        closeOrReuse(connection, true, false);
    }

    // Called when caller wants connection to close because some error on it was detected.
    // Can note it in the log.
    public static void closeDueToError(Connection connection) {
        closeOrReuse(connection, true, true);
    }

    // Called when caller wants to free up the connection and allow it to be reused.
    public static void free(Connection connection) {
      closeOrReuse(connection, false, false);
    }

    /**
     * Core of the three public return methods. With no queued request the connection is always
     * closed, because nothing can reuse it. Example with limit 8, 8 slots in use and 2 waiting:
     * free passes the connection to the oldest waiter and the count stays 8; close drops the count
     * to 7 and then calls allocate for the waiter, which reserves the slot again.
     */
    private static void closeOrReuse(Connection connection, boolean isClose, boolean isError) {
        if (connection == null) {
            throw new IllegalArgumentException("connection");
        }
        if (connection.getServer() != null) {
            throw new IllegalArgumentException("server");
        }

        // An error always forces a close, so a faulty connection is never handed to a waiter.
        if (isError) {
            isClose = true;
        }

        ConnectionRequest pendingConnectionRequest = null;
        int pendingReqCount = 0, allocCxnCount = 0;
        synchronized (CONNECTIONS_BY_KEY) {
            ChannelContext ctx = CONNECTIONS_BY_KEY.get(connection.getConnectionKey());
            // The key is unknown, for example after closeAllConnections, so there is no pool to
            // return to and the connection is just closed.
            if (ctx == null) {
                closeNow(connection, isError);
                return;
            }

            pendingConnectionRequest = ctx.pendingConnectionRequests.poll();
            if (pendingConnectionRequest == null) {
               isClose = true;
            } else {
               ctx.pendingRequestCount--;
            }

            if (isClose) {
               ctx.allocatedConnections.remove(connection);
               if (ctx.channelAllocationCount > 0) {
                  ctx.channelAllocationCount--;
               }
            }

            // The context is dropped only when no slots remain and no waiter was taken, so an idle
            // key does not stay in the map.
            if ((ctx.channelAllocationCount == 0) && (pendingConnectionRequest == null)) {
               CONNECTIONS_BY_KEY.remove(connection.getConnectionKey());
            }

            pendingReqCount = ctx.pendingRequestCount;
            allocCxnCount = ctx.channelAllocationCount;
        }

        if (isError && (allocCxnCount != 0)) {
            LOGGER.infoFmt("Closing connection to %s due to error: %s remain, %s pending",
               connection.getConnectionKey(),
               allocCxnCount, pendingReqCount);
        }

        LOGGER.finer(String.format("[%s] isClose = %s isError = %s pending req = %s. pending total: %s, allocated total: %s",
                       connection.getConnectionKey(),
                       isClose, isError, (pendingConnectionRequest != null),
                       pendingReqCount, allocCxnCount));

        // Callbacks and closing run outside the lock, so completion code can call back into this
        // class.
        if ((pendingConnectionRequest != null) && !isClose) {
           pendingConnectionRequest.completion.completed(connection);
        } else {
           closeNow(connection, isError);

           if (pendingConnectionRequest == null) {
              return;
           }

           try {
              // Opens a replacement for the waiter whose slot was freed by the close; any failure
              // is passed to that waiter's completion instead of to the caller of close.
              allocate(pendingConnectionRequest.uri, null, pendingConnectionRequest.completion, null);
           } catch (Exception e) {
              LOGGER.warning(RestHelper.throwableStackToString(e));
              pendingConnectionRequest.completion.failed(e,  null);
           }
        }
    }

    static void testOnlyAllocate(URI uri, SocketAddress sourceAddress, CompletionHandler<Connection> completion)
            throws IOException, InterruptedException, ExecutionException {
        allocate(uri, sourceAddress, completion, null);
    }

    static void allocate(RestOperation op, CompletionHandler<Connection> completion)
            throws IOException, InterruptedException, ExecutionException {
        allocate(op.getUri(), op.getSourceAddress(), completion, op);
    }

    /**
     * The slot is reserved under the lock before any I/O, so concurrent callers cannot exceed
     * allocationLimit; the channel is then opened and connected outside the lock. The result is
     * delivered asynchronously through completion, either right away or later through closeOrReuse
     * when the request was queued.
     */
    static void allocate(URI uri, SocketAddress sourceAddress, CompletionHandler<Connection> completion, RestOperation op)
            throws IOException, InterruptedException, ExecutionException {

        if (uri == null) {
            throw new IllegalArgumentException("uri");
        }
        if (completion == null) {
            throw new IllegalArgumentException("completion");
        }

        String connectionKey = RestClientConnectionManager.getConnectionKey(uri);

        int pendingRequestCount = 0;
        int allocatedConnectionCount = 0;
        synchronized (CONNECTIONS_BY_KEY) {
            ChannelContext ctx = getChannelContext(connectionKey);

            if (ctx.channelAllocationCount >= allocationLimit) {
               // Requests made without an operation are queued with id -1.
               ctx.pendingConnectionRequests.add(new ConnectionRequest ((op != null) ? op.getId() : -1, uri, completion));
               ctx.pendingRequestCount++;
               return;
            }

            ctx.channelAllocationCount++;
            pendingRequestCount = ctx.pendingRequestCount;
            allocatedConnectionCount = ctx.channelAllocationCount;

            // Created while the lock is still held, so concurrent first allocations build only one
            // group.
            initAsyncChannelGroup();
        }

        // TLS is used for https URIs unless the platform is TMOS with SSL disabled.
        boolean isSecure = ((WellKnownPorts.isSslEnabled() || !WellKnownPorts.isTmosPlatform()) && uri.getScheme().equals("https"));

        String host = IpHelper.makeCanonicalAddress(uri.getHost());
        // A URI without a port gets the default HTTPS port only for https; other schemes keep the
        // URI's port.
        int port = ((uri.getPort() < 0) && uri.getScheme().equals("https")) ? WellKnownPorts.DEFAULT_HTTPS_PORT_NUMBER : uri.getPort();

        AsynchronousSocketChannel socketChannel = null;
        AsynchronousSocketChannelInterface channel = null;
        try {
            socketChannel = AsynchronousSocketChannel.open(asyncChannelGroup);
            if (isSecure) {
                channel = new AsynchronousSocketChannelSecure(socketChannel, host, port, true);
            } else {
                channel = new AsynchronousSocketChannelInsecure(socketChannel);
            }
        } catch (Exception e) {
            // Opening failed, so the reserved slot is returned to keep the key's count accurate
            // before the exception is rethrown.
            releaseReservedSlot(connectionKey, socketChannel);
            throw e;
        }

        Connection connection = Connection.create()
                .setChannel(channel)
                .setConnectionKey(connectionKey)
                .setPort(port);

        if (op != null) {
            op.setConnection(connection);
        }

        synchronized (CONNECTIONS_BY_KEY) {
            ChannelContext ctx = getChannelContext(connectionKey);
            // Registered so closeAllConnections and closeOrReuse can find and close it.
            ctx.allocatedConnections.add(connection);
        }

        if (sourceAddress != null) {
            try {
               // A failed bind to the source address is only logged, and the connection attempt
               // continues.
               channel.bind(sourceAddress);
            } catch (Exception e) {
               LOGGER.infoFmt("channel.bind failure to %s that is believed benign: %s", sourceAddress, RestHelper.throwableStackToString(e));
            }
        }
        SocketAddress remoteAddress = new InetSocketAddress(host, port);
        LOGGER.finer(String.format("[%s] pending total: %s, allocated total: %s, creating for: %s",
                connection.getConnectionKey(), pendingRequestCount, allocatedConnectionCount, uri));

        // Hands the connection, passed as the attachment, to the caller's completion on success.
        // On failure it passes the converted exception and logs only when checkIfLogFailure allows
        // it for a retry-free operation on this URI.
        java.nio.channels.CompletionHandler<Void, Connection> connectCompletion = new java.nio.channels.CompletionHandler<Void, Connection>() {
            @Override
            public void completed(Void result, Connection attachment) {
                completion.completed(attachment);
            }
            @Override
            public void failed(Throwable exc, Connection attachment) {
                Exception e = RestHelper.convertToException(exc);
                completion.failed(e, attachment);

                if (RestHelper.checkIfLogFailure(RestOperation.create().setUri(uri).clearRetriesRemaining(), e)) {
                    LOGGER.infoFmt("Connection failed to %s %s because %s", connectionKey, uri.getPath(), exc);
                }
            }

        };
        channel.connect(remoteAddress, connection, connectCompletion);
    }

    /**
     * Gives back a slot reserved by allocate when no connection was created for it, and closes
     * the socket channel if one was opened.
     */
    private static void releaseReservedSlot(String connectionKey, AsynchronousSocketChannel socketChannel) {
        synchronized (CONNECTIONS_BY_KEY) {
            ChannelContext ctx = CONNECTIONS_BY_KEY.get(connectionKey);
            if ((ctx != null) && (ctx.channelAllocationCount > 0)) {
                ctx.channelAllocationCount--;
            }
        }
        if (socketChannel != null) {
            try {
                socketChannel.close();
            } catch (IOException closeEx) {
                LOGGER.warningFmt("Unable to close socket channel because %s", RestHelper.throwableStackToString(closeEx));
            }
        }
    }

    /**
     * Chooses between the shared non-blocking pool and a dedicated fixed pool of daemon threads,
     * depending on configuration; creation errors are logged as severe and rethrown.
     */
    private static void initAsyncChannelGroup() throws IOException {
        if (asyncChannelGroup == null) {
            try {
                if (WellKnownPorts.useNonBlockingConnectionThreadPool()) {
                    ExecutorService executorService = RestThreadManager.getNonBlockingPool();
                    asyncChannelGroup = AsynchronousChannelGroup.withThreadPool(executorService);
                } else {
                    asyncChannelGroup = AsynchronousChannelGroup.withFixedThreadPool(WellKnownPorts.getConnectionThreadPoolMaxThreads(),
                        new SimpleThreadFactory("RestClientConnectionManager", true));
                }
           } catch (IOException e) {
              LOGGER.severe(RestHelper.throwableStackToString(e));
              throw e;
           }
        }
    }

    // called on operation timeout to remove the associated connection request
    // if it is actually waiting on connection
    static void removePendingRequests(List<RestOperation> expiredOperations) {
        Map<URI, String> connectionKeyByUri = new HashMap<URI, String> ();
        Map<String, Set<Long> > operationsByConnectionKey = new HashMap<String, Set<Long> > ();

        //partition by connection key
        for(RestOperation expiredOp: expiredOperations) {
           String connectionKey = connectionKeyByUri.get(expiredOp.getUri());
           if (connectionKey == null) {
              connectionKey = getConnectionKey(expiredOp.getUri());
              connectionKeyByUri.put(expiredOp.getUri(), connectionKey);
           }

           Set<Long> opsPerKey = operationsByConnectionKey.get(connectionKey);
           if (opsPerKey == null) {
              opsPerKey = new HashSet<Long> ();
              operationsByConnectionKey.put(connectionKey, opsPerKey);
           }

           opsPerKey.add(expiredOp.getId());
        }

        synchronized (CONNECTIONS_BY_KEY) {
           for(String connectionKey: operationsByConnectionKey.keySet()) {
              ChannelContext ctx = CONNECTIONS_BY_KEY.get(connectionKey);
              if (ctx == null) { //no pending requests
                 continue;
              }

              ctx.removePendingRequests(operationsByConnectionKey.get(connectionKey));
           }
        }
    }

    /**
     * Close failures are swallowed; they are logged as warnings only when the connection was not
     * already known to be faulty.
     */
    private static void closeNow(Connection connection, boolean knownErrorOnConnection) {
        try {
           connection.close();
        } catch (Throwable t) {
            //Since we already knew there was an error, do not worry about additional
            //error current on connection
            if (knownErrorOnConnection) {
               return;
            }

            LOGGER.warningFmt("Unable to close connection because %s", RestHelper.throwableStackToString(t));
        }
    }

    /**
     * Creates the context on first use. It nests safely inside callers that already hold the map
     * lock, because Java monitors are reentrant.
     */
    private static ChannelContext getChannelContext(String connectionKey) {
        ChannelContext ctx = null;
        synchronized (CONNECTIONS_BY_KEY) {
            ctx = CONNECTIONS_BY_KEY.get(connectionKey);
            if (ctx == null) {
                ctx = new ChannelContext();
                ctx.key = connectionKey;
                CONNECTIONS_BY_KEY.put(connectionKey, ctx);
            }
        }
        return ctx;
    }
}

/*
 * Runs an asynchronous HTTP listener and a registry that maps URI paths to RestWorker instances.
 * Requests are resolved to a worker either by exact path or by wildcard collection templates
 * registered for that worker. start() binds the channel, starts each distinct worker once, and
 * publishes the server in a static port map, which lets trySendInProcess hand local operations
 * straight to a worker without the network. Accepted connections are tracked as waiting
 * connections, and a self-rescheduling timer expires stale worker operations and closes
 * connections idle past the timeout. Workers report queued work through scheduleRequestProcessing,
 * which feeds one shared task that handles one request per ready worker per pass, and shutdown()
 * undoes start() in reverse order.
 */
package com.f5.rest.common;

import com.f5.rest.workers.ForwarderPassThroughWorker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ServerSocketChannel;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements a minimal server for REST related operations. This server uses
 * <source>AsynchronousServerSocketChannel</source> to use NIO2 for all data
 * transfers asynchronously.
 *
 */
public class RestServer {

    private static final RestLogger LOGGER =
            new RestLogger(RestServer.class, "");

    public static final String LOCAL_HOST = "localhost";
    public static final String SCHEME_SEPARATOR = "://";
    /**
     * buildFullUri always combines this scheme with LOCAL_HOST and the listen port, so every
     * worker URI is a plain http localhost URI.
     */
    public static final String PROTOCOL_AND_SCHEME = "http" + SCHEME_SEPARATOR;
    public static final String HTTPS_SCHEME = "https" + SCHEME_SEPARATOR;
    /**
     * In collection templates, a segment counts as a wildcard when its first character is this
     * one, so the comparison in findWorker looks only at charAt(0).
     */
    public static final String URI_WILDCARD = "*";

    /**
     * A static in-process mapping of REST server objects that can be used for
     * in-memory request submission.
     */
    private static final Map<Integer, RestServer> PORT_TO_SERVER_MAP = new HashMap<Integer, RestServer>();

    /**
     * The default interval is half the operation timeout. For example, a 60000 ms timeout gives a
     * check every 30000 ms. The field is static, so it is shared by every server and is read again
     * each time a check is scheduled.
     */
    private static long operationExpirationCheckIntervalMillis = RestHelper
            .getOperationTimeoutMillis() / 2;

    private RestAvailabilityMonitor rootMonitor;

    /**
     * Takes effect the next time any server schedules its expiration check. A check that is
     * already scheduled keeps its old delay.
     */
    public static void setOperationExpirationCheckIntervalMillis(
            long operationExpirationCheckIntervalMillis) {
        RestServer.operationExpirationCheckIntervalMillis = operationExpirationCheckIntervalMillis;
    }

    /**
     * Binds a non-blocking channel to localhost port 0 so the operating system picks a free port,
     * reads that port back and closes the channel in the finally block. Returns null if opening or
     * binding throws. A failure to close is only logged and does not change the returned port.
     */
    public static Integer findAvailableSocketPort() {
        ServerSocketChannel serverChannel = null;
        try {
            InetSocketAddress localBindAddress = null;
            localBindAddress = new InetSocketAddress(LOCAL_HOST, 0);
            serverChannel = ServerSocketChannel.open();
            serverChannel.configureBlocking(false);
            serverChannel.socket().bind(localBindAddress);
            int listenPort = serverChannel.socket().getLocalPort();
            return listenPort;

        } catch (Exception e1) {
            return null;
        } finally {
            if (serverChannel != null) {
                try {
                    serverChannel.close();
                } catch (Exception e2) {
                    RestServer.LOGGER.warningFmt("channel close failure: %s",
                            RestHelper.throwableStackToString(e2));
                }
            }
        }
    }

    /**
     * Sorted map of all components, keyed by URI path.
     */
    private final ConcurrentSkipListMap<String, RestWorker> pathToWorkerMap = new ConcurrentSkipListMap<String, RestWorker>();
    private final ConcurrentSkipListMap<RestWorker, List<String[]>> workerToCollectionPathsMap = new ConcurrentSkipListMap<RestWorker, List<String[]>>();
    /**
     * Created in bindServerChannel and shut down and cleared in shutdown. The server channel and
     * its accepts run on this group's threads.
     */
    private AsynchronousChannelGroup asyncChannelGroup = null;
    /**
     * The default of one minute (60000 ms) is how long unRegisterWorker waits before it forces
     * onShutdownImpl on a worker that still reports itself started.
     */
    private int checkRestWorkerShutdownMillis =
            (int) TimeUnit.MINUTES.toMillis(1);

    public int getCheckRestWorkerShutdownMillis() {
        return this.checkRestWorkerShutdownMillis;
    }

    public void setCheckRestWorkerShutdownMillis(int checkShutdownDelayMillis) {
        this.checkRestWorkerShutdownMillis = checkShutdownDelayMillis;
    }

    /**
     * Counts map entries, not distinct workers. A worker registered under an alias path is counted
     * once per path.
     */
    int getPathToWorkerMapWorkerCount() {
        return this.pathToWorkerMap.values().size();
    }

    /**
     * Describes one worker for getUriMapping: its class, its own root path, where its class was
     * loaded from, every plain path that maps to it, and its collection templates as segment
     * arrays.
     */
    class MappingPaths {
        public String workerClass;
        public String rootPath;
        public String jarLocation;
        public Set<String> uris;
        public Set<String[]> collectionUris;

    }

    /**
     * Follows the protection domain, then the code source, then the location URL, and returns the
     * URL text. If any of these is null it returns "Unknown".
     */
    private String getClassJarLocation(Class<?> clazz) {
        ProtectionDomain protectionDomain = clazz.getProtectionDomain();
        if (protectionDomain != null) {
            CodeSource codeSource = protectionDomain.getCodeSource();
            if (codeSource != null) {
                URL urlLocation = codeSource.getLocation();
                if (urlLocation != null) {
                    return urlLocation.toString();
                }
            }
        }

        return "Unknown";
    }

    /**
     * Groups the registry by each worker's own URI path. The first pass collects every plain path
     * that points at a worker, aliases included. The second pass attaches the collection
     * templates. The result is an unordered list with one MappingPaths per root path.
     */
    List<MappingPaths> getUriMapping() {
        Map<String, MappingPaths> mapping = new HashMap<String, MappingPaths>();
        Iterator<Map.Entry<String, RestWorker>> it = this.pathToWorkerMap
                .entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, RestWorker> entry = it.next();
            String path = entry.getKey();
            RestWorker worker = entry.getValue();
            if (worker != null) {
                // The key is the worker's URI path, not the map key. An alias such as "/b" for a
                // worker whose URI is "/a" is therefore added to the uris of the "/a" entry.
                MappingPaths paths = mapping.get(worker.getUri().getPath());
                if (paths == null) {
                    paths = new MappingPaths();
                    paths.workerClass = worker.getClass().getName();
                    paths.rootPath = worker.getUri().getPath();
                    paths.jarLocation = getClassJarLocation(worker.getClass());

                    mapping.put(worker.getUri().getPath(), paths);
                }

                if (paths.uris == null) {
                    paths.uris = new HashSet<String>();
                }

                paths.uris.add(path);
            }
        }

        Iterator<RestWorker> it2 = this.workerToCollectionPathsMap.keySet()
                .iterator();
        while (it2.hasNext()) {
            RestWorker worker = it2.next();
            List<String[]> colPaths = this.workerToCollectionPathsMap
                    .get(worker);

            if (worker != null) {

                // A worker that has templates but no path entry gets a bare MappingPaths, so its
                // workerClass, rootPath, jarLocation and uris stay null.
                if (!mapping.containsKey(worker.getUri().getPath())) {
                    mapping.put(worker.getUri().getPath(),
                            new MappingPaths());
                }

                MappingPaths paths = mapping.get(worker.getUri().getPath());

                if (paths.collectionUris == null) {
                    paths.collectionUris = new HashSet<String[]>();
                }

                for (String[] arr : colPaths) {
                    paths.collectionUris.add(arr);
                }
            }
        }

        List<RestServer.MappingPaths> mappingsList = new ArrayList<RestServer.MappingPaths>(
                mapping.size());

        mappingsList.addAll(mapping.values());

        return mappingsList;
    }

    private URI storageUri = null;
    private URI configIndexUri = null;
    private final ScheduleTaskManager scheduleTaskManager;
    private final Runnable processRequestsTask;
    /**
     * Works as a de-duplicating ready queue: a worker appears at most once no matter how many
     * requests it has queued. pollFirst takes workers in their natural ordering.
     */
    private final ConcurrentSkipListSet<RestWorker> readyWorkerSet = new ConcurrentSkipListSet<RestWorker>();
    /**
     * Starts as the constructor's port. bindServerChannel overwrites it with the port actually
     * bound, which matters when 0 was given.
     */
    private int listenPort;
    /**
     * Set only in start() and cleared only in shutdown(), both under this object's lock.
     * Registration, expiration checks and forced worker shutdown test it to decide whether to act.
     */
    private boolean isStarted;
    private long startTimeMicros;
    private boolean isPublic;
    private static final int MAX_REINDEXING_COUNT = 1;
    private final RunnableCoordinator indexRebuildCoordinator = new RunnableCoordinator(
            MAX_REINDEXING_COUNT);

    /**
     * @return the ScheduleTaskManager object used by this server
     */
    ScheduleTaskManager getScheduleTaskManager() {
        return scheduleTaskManager;
    }

    /**
     * List of connections that are waiting for the arrival of the next request.
     * It is populated as connections are accepted or re-used and it is pruned
     * periodically.
     */
    private final List<Connection> waitingConnections = new ArrayList<Connection>();

    /**
     * Asynchronous channel for incoming requests
     */
    private AsynchronousServerSocketChannel serverChannel;

    /**
     * A port of 0 is allowed. The system then assigns a port at bind time and getPort reports it
     * after start(). Negative ports are rejected.
     */
    public RestServer(int port) {
        if (port < 0) {
            throw new IllegalArgumentException("port");
        }

        this.scheduleTaskManager = new ScheduleTaskManager().setLogger(LOGGER);
        this.listenPort = port;
        // A single Runnable is reused for every submission. Each run drains whatever is in
        // readyWorkerSet at that moment.
        this.processRequestsTask = new Runnable() {
            @Override
            public void run() {
                processQueuedRequests();
            }
        };
    }

    /**
     * @return instance of the REST server for specified port, or null if none
     *         is registered.
     */
    public static RestServer getInstance(int port) {
        // Reads the plain HashMap without a lock first. If that read throws or finds nothing, it
        // reads again under the lock that start() and shutdown() hold while changing the map.
        RestServer server = null;
        try {
            server = PORT_TO_SERVER_MAP.get(port);
        } catch (Exception e) {
            server = null;
        }

        if (server == null) {
            synchronized (PORT_TO_SERVER_MAP) {
                server = PORT_TO_SERVER_MAP.get(port);
            }
        }
        return server;
    }

    /**
     * True only when a worker on a running local server resolves for this URI, by exact path or by
     * collection template, and reports itself available.
     */
    public static boolean checkIsWorkerAvailable(URI workerUri) {
        RestWorker worker = findWorker(workerUri);
        if (worker == null) {
            return false;
        }
        return worker.isAvailable();
    }

    public static boolean checkIsWorkerRegistered(URI workerUri) {
        RestWorker worker = findWorker(workerUri);
        if (worker == null) {
            return false;
        }
        return true;
    }

    /**
     * Only localhost URIs can resolve here, and the URI's port selects the server. A throwaway
     * RestOperation carries the URI into the shared matching code, so collection entries parsed
     * along the way are simply discarded.
     */
    static RestWorker findWorker(URI workerUri) {
        if (!LOCAL_HOST.equals(workerUri.getHost())) {
            return null;
        }

        RestOperation op = RestOperation.create().setUri(workerUri);
        RestServer server = RestServer.getInstance(workerUri.getPort());
        if (server == null) {
            return null;
        }

        return findWorker(op, server);
    }

    /**
     * Send operation to a local service without using the network stack and
     * without serializing the operation
     */
    static boolean trySendInProcess(RestOperation request) {
        // A false result tells the caller the operation was not handled here and must go over the
        // network: either the host is not localhost or no started server owns that port.
        if (!LOCAL_HOST.equals(request.getUri().getHost())) {
            return false;
        }

        RestServer server = RestServer.getInstance(request.getUri().getPort());
        if (server == null) {
            return false;
        }

        RestWorker worker = null;
        worker = findWorker(request, server);

        if (worker == null) {
            // Once the server is known but no worker matches, the operation is failed here with an
            // empty body and true is returned, so the caller does not fall back to the network.
            request.setBody(null);
            request.fail(new RestWorkerUriNotFoundException(""));
            return true;
        }

        // An exception thrown by the worker's handler is turned into a failure of the operation
        // instead of propagating to the caller.
        try {
            worker.onRequest(request);
        } catch (Exception e) {
            request.fail(e);
        }
        return true;
    }

    /**
     * An exact match on the normalized path wins. Otherwise the search drops trailing segments
     * until a registered prefix is found. Pass-through workers take anything under their prefix.
     * Other workers must match one of their collection templates, and in that case the wildcard
     * values are stored on the request as parsed collection entries.
     */
    private static RestWorker findWorker(RestOperation request,
            RestServer server) {
        List<RestOperation.ParsedCollectionEntry> entries = null;
        RestWorker worker = null;
        boolean matchFound = false;

        // Try direct match
        String normalizedPath = RestHelper.normalizeUriPathSuffix(request
                .getUri().getPath());
        worker = server.pathToWorkerMap.get(normalizedPath);
        if (worker != null) {
            return worker;
        }

        // no direct match, look for collection match
        String[] segments = normalizedPath.split("/", -1);

        String trimmedPath = normalizedPath;
        int bi;

        // The search stops before the first segment, so the root alone is never looked up. For
        // "/shared/items/abc" the segments are ["", "shared", "items", "abc"], giving two tries:
        // "/shared/items" (cut at 17-3-1=13), then "/shared" (cut at 13-5-1=7).
        for (int i = 0; i < (segments.length - 2); i++) {
            bi = trimmedPath.length() - segments[segments.length - 1 - i].length() - 1;
            trimmedPath = trimmedPath.substring(0, bi);
            worker = server.pathToWorkerMap.get(trimmedPath);

            if (worker != null) {
                break;
            }
        }

        if (worker == null) {
            return null;
        }

        // A pass-through worker takes every path below its prefix with no template check and no
        // parsed entries.
        if (worker.isPassThrough()) {
            return worker;
        }

        // Leaves only the part after the matched prefix. For "/shared/items/abc/members/xyz" under
        // "/shared/items" this gives ["", "abc", "members", "xyz"]. Index 0 is always the empty
        // string before the first slash.
        segments = normalizedPath.replace(trimmedPath, "").split("/", -1);
        List<String[]> uriTemplates = server.workerToCollectionPathsMap
                .get(worker);

        // A prefix worker with no registered templates does not match any longer path.
        if (uriTemplates == null) {
            return null;
        }

        entries = new ArrayList<RestOperation.ParsedCollectionEntry>();

        for (String[] uriTemplateSegments : uriTemplates) {
            // A template is tried only if it has the same number of segments as the request
            // remainder or one more. The extra case lets a request that omits the final wildcard
            // value still match.
            if ((uriTemplateSegments.length - 1) != segments.length
                    && uriTemplateSegments.length != segments.length) {
                continue;
            }

            // Match segment names, replace wild cards
            int matchCount = 0;
            // Traced with template ["", "*", "members", "*"] and remainder ["", "abc", "members",
            // "xyz"]: i=1 yields an entry keyed "abc", i=2 matches "members", and i=3 yields an
            // entry named "members" keyed "xyz". That gives matchCount 3, which is at least 4-1,
            // so the template matches.
            for (int i = 1; i < uriTemplateSegments.length; i++) {
                if (uriTemplateSegments[i].charAt(0) == RestServer.URI_WILDCARD
                        .charAt(0)) {
                    RestOperation.ParsedCollectionEntry entry = new RestOperation.ParsedCollectionEntry();
                    entry.collectionName = uriTemplateSegments[i - 1];
                    // If the request is one segment short, the trailing wildcard has no value and
                    // its entry key is null.
                    entry.entryKey = i > (segments.length - 1) ? null
                            : segments[i];
                    entries.add(entry);
                    matchCount++;
                } else {
                    if (uriTemplateSegments[i].equals(segments[i])) {
                        matchCount++;
                    } else {
                        break;
                    }
                }
            }

            // Every template is examined even after a match. Entries added by every template
            // tried, matched or not, go into the same list.
            if (matchCount >= segments.length - 1) {
                matchFound = true;
            }
        }

        if (!matchFound) {
            return null;
        }

        // The entries are only stored when the worker is returned, so a failed lookup leaves the
        // request unchanged.
        request.setParsedCollectionEntries(entries);
        return worker;
    }

    /**
     * Registers URI templates for a previously registered worker. Each
     * template must contain at least one * wild card and end with one.
     */
    public void registerCollectionWorker(List<String> uriTemplates,
            RestWorker worker) throws Exception {
        // Registering templates again replaces the earlier list for the worker. Empty template
        // strings are skipped, and a list with only empty strings stores an empty template list.
        if (worker == null) {
            throw new IllegalArgumentException("worker");
        }

        // The started flag is checked both before and after validation, so a shutdown that happens
        // while templates are being checked also ends the call silently.
        if (!this.isStarted) {
            LOGGER.warning("server not started, probably due to shutdown, ignoring:"
                    + worker.getUri());
            return;
        }

        String normalizedPath = worker.getUri().getPath();

        List<String[]> templateListAsSegments = new ArrayList<String[]>();
        for (String uriTemplate : uriTemplates) {
            if (uriTemplate.isEmpty()) {
                continue;
            }

            // Validation runs on the worker path joined with the normalized template, but only the
            // template's own segments are stored for matching.
            String uriPath = normalizedPath
                    + RestHelper.normalizeUriPath(uriTemplate);

            if (!uriPath.contains(URI_WILDCARD)) {
                throw new IllegalArgumentException(
                        "uriPath requires at least one wild card");
            }

            // Both rules exempt a one-character path, so a bare "*" passes them.
            if (uriPath.startsWith(URI_WILDCARD) && uriPath.length() > 1) {
                throw new IllegalArgumentException(
                        "uriPath can't start with wild card");
            }

            if (!uriPath.endsWith(URI_WILDCARD) && uriPath.length() > 1) {
                throw new IllegalArgumentException(
                        "uriPath must end with wild card");
            }

            String[] segmentedTemplate = uriTemplate.split("/", -1);
            templateListAsSegments.add(segmentedTemplate);

        }

        if (!this.isStarted) {
            // shutdown happened while this was in progress
            return;
        }

        // The worker must already be registered under its own URI path. A worker known only under
        // an alias, or not registered at all, gets an IllegalStateException.
        if (worker.getUri() != null
                && this.pathToWorkerMap.containsKey(normalizedPath)) {

            workerToCollectionPathsMap.put(worker, templateListAsSegments);
            return;
        }

        throw new IllegalStateException(
                "Worker must be previously registered");
    }

    public String registerWorker(String uriPath, RestWorker worker)
            throws Exception {
        return this.registerWorkerUri(uriPath, worker).toString();
    }

    /**
     * Normalizes the path and rejects wildcards and empty paths. Forwarder pass-through workers
     * must be under a path whose text after the first character starts with "mgmt", and every
     * other worker must not be. Returns the worker's own URI on first registration, or the alias
     * URI when the worker is already registered elsewhere.
     */
    public URI registerWorkerUri(String uriPath, RestWorker worker)
            throws Exception {

        uriPath = RestHelper.normalizeUriPath(uriPath);

        if (uriPath.contains(URI_WILDCARD)) {
            throw new IllegalArgumentException("uriPath");
        }

        if (uriPath.isEmpty()) {
            throw new IllegalArgumentException(
                    "uriPath may not be empty");
        }

        if (worker instanceof ForwarderPassThroughWorker) {
            if (!uriPath.substring(1).startsWith("mgmt")) {
                throw new IllegalArgumentException("uriPath MUST start with mgmt uriPath:"
                        + uriPath + " is invalid.");
            }
        } else {
            if (uriPath.substring(1).startsWith("mgmt")) {
                throw new IllegalArgumentException("uriPath MAY NOT start with mgmt uriPath:"
                        + uriPath + " is invalid.");
            }
        }

        // A worker whose current URI path is already in the registry is being added under an
        // alias. It is neither reattached to this server nor given a new URI, and it is not
        // started again.
        boolean startWorker = true;
        if (worker.getUri() != null) {
            if (this.pathToWorkerMap.containsKey(worker.getUri().getPath())) {
                startWorker = false;
            }
        }

        if (startWorker) {
            worker.setServer(this);
            this.setWorkerUri(uriPath, worker);
        }

        // The new entry is put first and the old one restored on conflict. During that brief
        // window, lookups on this path can see the new worker.
        RestWorker existingWorker = this.pathToWorkerMap.put(uriPath, worker);

        if (existingWorker != null) {
            // Undo previous put
            this.pathToWorkerMap.put(uriPath, existingWorker);
            throw new IllegalArgumentException("uriPath '" + uriPath
                    + "' already registered");
        }

        // Before start(), the worker only gets its server and URI here. start() later starts it
        // from the registry.
        if (startWorker) {
            if (this.isStarted) {
                startWorker(uriPath, worker);
            }
            return worker.getUri();
        }
        return this.buildFullUri(uriPath);
    }

    /**
     * Uses the same matching as request routing on this server's port, so a path covered by a
     * collection template counts as registered.
     */
    public boolean checkIsWorkerRegistered(String uriPath) {
        RestOperation op = RestOperation.create().setUri(
                RestHelper.buildLocalUriSafe(this, uriPath));

        if (findWorker(op, this) != null) {
            return true;
        }
        return false;
    }

    /**
     * Setting the URI again before onStart makes the worker's URI match the path it is started
     * under.
     */
    private void startWorker(String uriPath, RestWorker worker)
            throws Exception {
        setWorkerUri(uriPath, worker);
        worker.onStart(this);
    }

    private void setWorkerUri(String uriPath, RestWorker worker)
            throws URISyntaxException {
        URI workerUri = buildFullUri(uriPath);
        worker.setUri(workerUri);
    }

    private URI buildFullUri(String uriPath) throws URISyntaxException {
        URI workerUri = new URI(String.format("%s%s:%d%s",
                RestServer.PROTOCOL_AND_SCHEME, RestServer.LOCAL_HOST,
                this.listenPort, uriPath));
        return workerUri;
    }

    /**
     * Removing an alias path only drops that one entry. Removing a worker's own path also drops
     * its templates, its ready-set entry and every alias, then asks it to shut down. If the server
     * and worker are still running, a one-off task forces onShutdownImpl after
     * checkRestWorkerShutdownMillis when the worker has not stopped by then.
     */
    public void unRegisterWorker(String uriPath) {
        if (!uriPath.startsWith("/")) {
            uriPath = "/" + uriPath;
        }

        RestWorker worker = this.pathToWorkerMap.remove(uriPath);
        if (worker == null) {
            LOGGER.fine("Worker not found: " + uriPath);
            return;
        }

        // The entry was an alias, or a path that is not the worker's own URI, so the worker keeps
        // running and its other paths stay registered.
        if (!worker.getUri().getPath().equals(uriPath)) {
            // Maybe a collection worker
            return;
        }
        
        this.workerToCollectionPathsMap.remove(worker);
        this.readyWorkerSet.remove(worker);

        // Sweep existing table for other entries associated with this URI
        Iterator<Map.Entry<String, RestWorker>> it = this.pathToWorkerMap
                .entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, RestWorker> entry = it.next();
            if (worker == entry.getValue()) {
                it.remove();
            }
        }

        worker.onShutdown();
        if (this.isStarted
                && worker.isStarted()) {
            worker.scheduleTaskOnce(new Runnable() {

                @Override
                public void run() {
                    if (worker.isStarted()) {
                        RestServer.LOGGER.severeFmt("Force UnRegistereing worker [Uri:%s Class:%s], Still not"
                                + " shutdown after %d milliseconds.",
                                worker.getUri(), worker.getClass().getName(),
                                checkRestWorkerShutdownMillis);
                        worker.onShutdownImpl();
                    }

                }

            }, this.checkRestWorkerShutdownMillis);
        }
    }

    /**
     * A worker that was never given a URI was never added to the registry, so there is nothing to
     * remove.
     */
    public void unRegisterWorker(RestWorker worker) {
        if (worker == null) {
            throw new IllegalArgumentException("worker");
        }

        URI uri = worker.getUri();
        if (uri == null) {
            return;
        }

        unRegisterWorker(uri.getPath());
    }

    /**
     * Binding happens before the started check, and bindServerChannel returns early once a channel
     * exists, so a second call neither rebinds nor restarts workers. Any failure while starting
     * workers is logged and triggers shutdown() instead of being thrown.
     */
    public void start() throws IOException {
        this.bindServerChannel();

        // A new monitor is created on every call, including a repeated call that then returns
        // early.
        this.rootMonitor = RestAvailabilityMonitor.create();

        synchronized (this) {
            if (this.isStarted) {
                return;
            }

            this.isStarted = true;
            this.startTimeMicros = RestHelper.getNowMicrosUtc();
        }

        try {
            // Aliased workers appear under several keys but are started only once. Because the map
            // is sorted by path, a worker's URI becomes its alphabetically first registered path:
            // a worker registered at "/b" with alias "/a" ends up at /a.
            Set<RestWorker> uniqueWorkers = new HashSet<RestWorker>();
            for (Map.Entry<String, RestWorker> entry : this.pathToWorkerMap
                    .entrySet()) {
                if (uniqueWorkers.contains(entry.getValue())) {
                    continue;
                }

                uniqueWorkers.add(entry.getValue());
                startWorker(entry.getKey(), entry.getValue());
            }

            // The server is published for in-process lookup only after every worker has started,
            // so getInstance never returns a half-started server from this step.
            synchronized (PORT_TO_SERVER_MAP) {
                PORT_TO_SERVER_MAP.put(this.listenPort, this);
            }

            scheduleOperationExpirationCheck();
        } catch (Exception ex) {
            LOGGER.severe(RestHelper.throwableStackToString(ex));
            shutdown();
        }
    }

    public RestAvailabilityMonitor getAvailabilityMonitor() {
        return this.rootMonitor;
    }

    /**
     * The fields are swapped out under the lock so only one caller proceeds. Then the monitor is
     * stopped, new connections are refused, the channel threads are stopped, and workers are shut
     * down. The storage and config index workers go last, after all others, and the port map entry
     * is removed at the very end.
     */
    public void shutdown() {
        AsynchronousServerSocketChannel channel = null;
        RestAvailabilityMonitor monitor = null;

        synchronized (this) {
            if (!this.isStarted) {
                return;
            }

            channel = this.serverChannel;
            this.serverChannel = null;
            this.isStarted = false;
            monitor = this.rootMonitor;
            this.rootMonitor = null;
        }

        if (monitor != null) {
            monitor.stop();
        }

        // Close server so no new connections are accepted
        try {
            channel.close();
        } catch (Exception closeEx) {
            LOGGER.warningFmt("channel closure failure: %s",
                    RestHelper.throwableStackToString(closeEx));
        }

        // Stop async processing
        try {
            this.asyncChannelGroup.shutdownNow();
            this.asyncChannelGroup = null;
        } catch (Exception shutEx) {
            LOGGER.warningFmt("AsyncChannelGroup shutdown error: %s",
                    RestHelper.throwableStackToString(shutEx));
        }

        // Index and storage workers are shut down after all other workers
        URI configIndexUri = getConfigIndexUri();
        URI storageUri = getStorageUri();

        String configIndexPath = null;
        String storagePath = null;
        RestWorker storageWorker = null;
        RestWorker configIndexWorker = null;
        if (configIndexUri != null) {
            configIndexPath = getConfigIndexUri().getPath();
        }
        if (storageUri != null) {
            storagePath = getStorageUri().getPath();
        }

        // A worker registered under alias paths is visited once per path, so onShutdown can be
        // called on it more than once.
        for (RestWorker worker : this.pathToWorkerMap.values()) {
            try {
                String workerPath = worker.getUri().getPath();
                // Workers are matched by path suffix, so any worker whose path ends with the
                // configured storage or index path is held back for the final step.
                if (configIndexPath != null
                        && workerPath.endsWith(configIndexPath)) {
                    configIndexWorker = worker;
                    continue;
                } else if (storagePath != null && workerPath.endsWith(storagePath)) {
                    storageWorker = worker;
                    continue;
                } else {
                    LOGGER.fine("shutdown " + workerPath);
                }

                // Shutdown individual service instances
                worker.onShutdown();
            } catch (Exception e) {
                LOGGER.warning("Worker shutdown error: " +
                        RestHelper.throwableStackToString(e));
            }
        }

        // Storage shuts down before the config index. Both sit in one try block, so an exception
        // from storage skips the config index shutdown.
        try {
            if (storageWorker != null) {
                storageWorker.onShutdown();
            }

            if (configIndexWorker != null) {
                configIndexWorker.onShutdown();
            }

        } catch (Exception e) {
            LOGGER
                    .warning("Worker shutdown error: " +
                            RestHelper.throwableStackToString(e));
        }

        synchronized (PORT_TO_SERVER_MAP) {
            PORT_TO_SERVER_MAP.remove(this.listenPort);
        }
    }

    /**
     * A thread pool is chosen through WellKnownPorts: either the shared non-blocking pool, or a
     * fixed pool of daemon threads named after the port. The channel is opened on that group and
     * bound. It then starts accepting before start() marks the server as started.
     */
    private synchronized void bindServerChannel() throws IOException {
        if (this.serverChannel != null) {
            return;
        }

        ExecutorService executorService = null;
        if (WellKnownPorts.useNonBlockingConnectionThreadPool()) {
            executorService = RestThreadManager.getNonBlockingPool();
            this.asyncChannelGroup = AsynchronousChannelGroup
                    .withThreadPool(executorService);
        } else {
            this.asyncChannelGroup = AsynchronousChannelGroup
                    .withFixedThreadPool(
                            WellKnownPorts.getConnectionThreadPoolMaxThreads(),
                            new SimpleThreadFactory("RestServer-"
                                    + this.listenPort,
                                    true));
        }

        this.serverChannel = AsynchronousServerSocketChannel
                .open(this.asyncChannelGroup);

        InetSocketAddress localBindAddress = null;
        // A non-public server binds to localhost only, on its fixed port or on one the system
        // assigns; a public one binds to all interfaces.
        if (!this.isPublic) {
            localBindAddress = new InetSocketAddress(LOCAL_HOST,
                    this.listenPort);
        } else {
            localBindAddress = new InetSocketAddress(this.listenPort);
            LOGGER.warning("\n*** Server binding to all interfaces. Not secure! ***\n");
        }

        this.serverChannel.bind(localBindAddress);
        InetSocketAddress localAddr = (InetSocketAddress) this.serverChannel
                .getLocalAddress();
        // Reading back the bound address replaces a requested port of 0 with the real one. All
        // worker URIs built afterwards use this value.
        this.listenPort = localAddr.getPort();
        acceptConnections();
        LOGGER.info("Now accepting connections on port " + this.listenPort);
    }

    /**
     * Arms a single accept. Each completed accept immediately arms the next one before handling
     * its own connection, so there is always one pending accept while the server channel is open.
     */
    private void acceptConnections() {
        this.serverChannel
                .accept(
                        null,
                        new java.nio.channels.CompletionHandler<AsynchronousSocketChannel, Void>() {
                            @Override
                            public void completed(
                                    AsynchronousSocketChannel result,
                                    Void attachment) {

                                acceptConnections();
                                try {
                                    // Each accepted channel is wrapped in a Connection and
                                    // recorded as waiting before a receiver starts reading, so the
                                    // idle sweep sees it from the start.
                                    Connection c = Connection.create()
                                            .setChannel(result)
                                            .setPort(listenPort)
                                            .setServer(RestServer.this);
                                    saveWaitingConnection(c);
                                    RestOperation r = RestOperation.create()
                                            .setConnection(c);
                                    new RestRequestReceiver(r).start();
                                } catch (Throwable e) {
                                    LOGGER.severe(RestHelper
                                            .throwableStackToString(e));
                                }
                            }

                            @Override
                            public void failed(Throwable exc, Void attachment) {
                                // Closing the server channel in shutdown ends the pending accept
                                // with this exception, and that case is not logged.
                                if (exc instanceof AsynchronousCloseException) {
                                    return;
                                }
                                LOGGER.severe(RestHelper
                                        .throwableStackToString(exc));
                            }
                        });

    }

    /**
     * The time stamp is refreshed each time a connection starts waiting, both on accept and in
     * reuseConnection. findIdleConnections measures idleness from that moment.
     */
    private void saveWaitingConnection(Connection connection) {
        // Record the idle time stamp
        connection.setIdleTimestampMillis();
        synchronized (this.waitingConnections) {
            this.waitingConnections.add(connection);
        }
    }

    protected void removeWaitingConnection(Connection connection) {
        synchronized (this.waitingConnections) {
            this.waitingConnections.remove(connection);
        }
    }

    public int getPort() {
        return this.listenPort;
    }

    public boolean isPublic() {
        return this.isPublic;
    }

    /**
     * The bind address is chosen when start() binds, so the flag cannot change once the server is
     * started.
     */
    public void setPublic(boolean isPublic) {
        if (this.isStarted) {
            throw new IllegalStateException();
        }

        this.isPublic = isPublic;
    }

    public void setStorageUri(URI storageUri) {
        this.storageUri = storageUri;
    }

    /**
     * When no storage URI has been set, the default from WellKnownPorts is used. shutdown relies
     * on this to find the storage worker.
     */
    public URI getStorageUri() {
        if (this.storageUri == null) {
            return WellKnownPorts.getStorageUri();
        }

        return this.storageUri;
    }

    public void setConfigIndexUri(URI configIndexUri) {
        this.configIndexUri = configIndexUri;
    }

    public URI getConfigIndexUri() {
        if (this.configIndexUri == null) {
            return WellKnownPorts.getConfigIndexUri();
        }

        return this.configIndexUri;
    }

    /**
     * Signals the server that the corresponding worker has received a request
     * that has to be processed
     */
    public void scheduleRequestProcessing(RestWorker worker) {
        // If already added to ready queue of pending workers then bail
        if (!this.readyWorkerSet.add(worker)) {
            // The worker was already waiting, so a processing task that will pick it up has
            // already been submitted.
            return;
        }

        // Enqueue processing task on asynchronous thread pool. The same task
        // drains the ready set for all workers.
        RestThreadManager.getNonBlockingPool().execute(this.processRequestsTask);
    }

    /**
     * Selects the next worker with a queued request operation, removes that
     * operation and invokes the worker over the operation
     */
    private void processQueuedRequests() {
        // Select one worker with pending work
        Set<RestWorker> workersWithMoreWork = new HashSet<RestWorker>();

        while (true) {
            // The worker leaves the set before its queue is polled. A request that arrives
            // meanwhile re-adds it and submits another task, so that work is not lost.
            RestWorker worker = this.readyWorkerSet.pollFirst();
            if (worker == null) {
                break;
            }

            ConcurrentLinkedQueue<RestOperation> readyQueue = worker
                    .getRequestReadyQueue();
            RestOperation request = readyQueue.poll();
            if (request == null) {
                continue;
            }

            worker.callRestMethodHandler(request);

            if (readyQueue.peek() != null) {
                // If more work is available, add worker to the ready set
                workersWithMoreWork.add(worker);
            }
        }

        // Re-adding a worker through scheduleRequestProcessing submits a new task for it, rather
        // than looping again in this one.
        for (RestWorker w : workersWithMoreWork) {
            scheduleRequestProcessing(w);
        }
    }

    /**
     * Schedules one run only. checkAndExpirePendingWorkerOperations calls this again in its
     * finally block, so checks keep repeating until the started flag is cleared.
     */
    private synchronized void scheduleOperationExpirationCheck() {
        if (!this.isStarted) {
            return;
        }

        Runnable operationExpirationTimerTask = new Runnable() {

            @Override
            public void run() {
                checkAndExpirePendingWorkerOperations();
            }

        };
        this.scheduleTaskManager.scheduleTaskOnce(
                operationExpirationTimerTask,
                (int) operationExpirationCheckIntervalMillis);
    }

    /**
     * Expires timed-out operations on each started, synchronized worker, then those tracked by
     * RestRequestSender, then closes idle connections. In debugging mode it does nothing but still
     * reschedules itself. Any error is logged at info level, and the next check is still
     * scheduled.
     */
    private void checkAndExpirePendingWorkerOperations() {
        try {
            if (RestHelper.isDebuggingModeActive()) {
                return;
            }

            // Check for any timed out or failed pending request/operations.
            Collection<RestWorker> workers = this.pathToWorkerMap.values();
            for (RestWorker worker : workers) {
                if (!this.isStarted) {
                    // Server was shut down while checking
                    return;
                }

                // Workers that are not started or not synchronized are skipped in this round and
                // checked again in the next one.
                if (!worker.isStarted() || !worker.isSynchronized()) {
                    continue;
                }
                worker.checkForExpiredOperations(new Date());
            }

            // Check for expired operations for requests made by workers and
            // local clients
            RestRequestSender.checkExpiredOperations();
            closeIdleConnections();
        } catch (Throwable e) {
            LOGGER.infoFmt(
                    "expiration process failed and will try again soon: %s",
                    RestHelper.throwableStackToString(e));
        } finally {
            // Try again later
            scheduleOperationExpirationCheck();
        }
    }

    /**
     * The idle list is built and pruned under the lock, but the connections are closed outside it,
     * so a slow close does not block accepts that add new waiting connections.
     */
    private void closeIdleConnections() throws IOException {
        List<Connection> connectionsToClose;
        synchronized (this.waitingConnections) {
            connectionsToClose = findIdleConnections(this.waitingConnections);
        }

        if (connectionsToClose == null) {
            return;
        }

        for (Connection c : connectionsToClose) {
            // Skipping connections that are already closed avoids closing them a second time.
            if (c.isClosed()) { // c.close below can thrown exceptions
                continue;
            }
            // Just for debugging
            long delta = RestHelper.getCurrentTimeInMillis()
                    - c.getCreationTimestamp();
            RestServer.LOGGER
                    .fine("Closing idle connection that was made " +
                            delta / 1000.0 + " seconds ago");
            c.close();
        }
    }

    /**
     * Collects the connections whose last idle time stamp is older than the cutoff, then removes
     * them from the list passed in. Returns null instead of an empty list when none qualify. For
     * example, with now at 100000 and a 60000 ms timeout the cutoff is 40000: a connection idle
     * since 30000 is removed and one idle since 50000 stays.
     */
    private static List<Connection> findIdleConnections(
            List<Connection> connections) {
        List<Connection> connectionsToClose = null;

        long cutoffTimestamp = RestHelper.getCurrentTimeInMillis()
                - RestHelper.getConnectionIdleTimeoutMillis();
        for (Connection c : connections) {
            // Idle connections out of pool for longer than a pre-defined period
            // are marked for closure
            if (c.getIdleTimestampMillis() < cutoffTimestamp) {
                if (connectionsToClose == null) {
                    connectionsToClose = new ArrayList<Connection>();
                }
                connectionsToClose.add(c);
            }
        }

        if (connectionsToClose != null) {
            // Last step: PRUNE
            for (Connection c : connectionsToClose) {
                // Pruning happens after the loop because removing from an ArrayList while
                // iterating over it with for-each would throw ConcurrentModificationException.
                connections.remove(c);
            }
        }
        return connectionsToClose;
    }

    /**
     * Puts a connection back among the waiting ones with a fresh idle time stamp and starts a new
     * receiver on it for the next request.
     */
    void reuseConnection(Connection connection) {
        saveWaitingConnection(connection);
        new RestRequestReceiver(RestOperation.create().setConnection(
                connection)).start();

    }

    public RunnableCoordinator getIndexRebuildCoordinator() {
        return this.indexRebuildCoordinator;
    }

    public long getStartTimeMicros() {
        return this.startTimeMicros;
    }

}

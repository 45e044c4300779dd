/*
 * Benchmarks several validation workers registered on a RestServer and logs their throughput. The
 * constructor registers in-memory, persisted and collection workers under random URIs. validate
 * waits until storage, the config index and the collection worker are available, then run calls
 * runPerfSuite for each worker in turn and exits the process with 0, or with -1 on any throwable.
 * Each suite sets validationTarget and validationTargets, then runs POST, PATCH and GET passes;
 * each pass blocks on a CountDownLatch that counts down on success or failure. collectionItems
 * carries item states from POST completions into the later PATCH and GET passes, so those passes
 * must run in that order.
 */
package com.f5.rest.workers;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.ReflectionHelper;
import com.f5.rest.common.RestAvailabilityMonitor;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Performance metrics validation worker
 */
class RestWorkerHostValidation {
    private static final Logger LOGGER = new RestLogger(RestWorkerHostValidation.class, "");

    /**
     * makeContent rounds down to whole 36-character UUID blocks, so this 102400 request yields
     * 2844 blocks, which is 102384 characters.
     */
    private static final int PAYLOAD_SIZE = 1024 * 100;
    /**
     * Rounded down the same way, 256 gives 7 blocks, which is 252 characters.
     */
    private static final int SMALL_PAYLOAD_SIZE = 256;

    private final RestServer server;
    private final ValidationWorker inMemoryWorker;
    private final ValidationWorker inMemoryWorker2;
    private final ValidationWorker persistedWorker;
    private final ValidationWorker persistedAndIndexedEagerWorker;
    private final ValidationCollectionWorker collectionWorker;
    private final ValidationCollectionWorker collectionUnIndexedWorker;
    private final ValidationCollectionWorker collectionUnIndexedWorkerCustomPatch;
    /**
     * Set by runPerfSuite to the first worker passed. subscribe, validateGet and validatePatch
     * address only this worker, and it decides which collection-specific paths run.
     */
    private RestWorker validationTarget;
    /**
     * Keyed by item id and filled from POST and PATCH response bodies inside completion callbacks.
     * PATCH and GET read it to choose their targets and to size their latches.
     */
    private final Map<UUID, ValidationCollectionWorker.ValidationWorkerState>
            collectionItems = new HashMap<>();
    /**
     * Only validatePost uses the whole array, sending count requests to each worker in it.
     */
    private RestWorker[] validationTargets;

    public RestWorkerHostValidation(RestServer server) throws Exception {
        // Sets a 120000 ms (two minute) operation timeout before any worker is registered, so
        // every request in the suites uses it.
        RestHelper.setOperationTimeoutMillis(120000);
        this.server = server;
        this.inMemoryWorker = new ValidationWorker();
        this.inMemoryWorker2 = new ValidationWorker();
        // A fresh random UUID path gives each worker a distinct URI under the server.
        this.server.registerWorkerUri(UUID.randomUUID().toString(),
                this.inMemoryWorker);
        this.server.registerWorkerUri(UUID.randomUUID().toString(),
                this.inMemoryWorker2);

        this.persistedWorker = new ValidationWorker();
        this.persistedWorker.setPersisted(true);
        this.server.registerWorkerUri(UUID.randomUUID().toString(),
                this.persistedWorker);

        this.persistedAndIndexedEagerWorker = new ValidationWorker();
        this.persistedAndIndexedEagerWorker.setPersisted(true);
        // This worker is persisted, indexed and eagerly consistent, unlike persistedWorker, which
        // is only persisted.
        this.persistedAndIndexedEagerWorker.setIndexed(true);
        this.persistedAndIndexedEagerWorker.setEagerlyConsistent(true);
        this.server.registerWorkerUri(UUID.randomUUID().toString(),
                this.persistedAndIndexedEagerWorker);

        this.collectionWorker = new ValidationCollectionWorker();
        this.server.registerWorkerUri(UUID.randomUUID().toString(),
                this.collectionWorker);

        this.collectionUnIndexedWorker = new ValidationCollectionWorker();
        this.collectionUnIndexedWorker.setIndexed(false);
        this.server.registerWorkerUri(UUID.randomUUID().toString(),
                this.collectionUnIndexedWorker);

        this.collectionUnIndexedWorkerCustomPatch = new ValidationCollectionWorker();
        this.collectionUnIndexedWorkerCustomPatch.setIndexed(false);
        // The flag is set directly on the field, after setIndexed(false), and before the worker is
        // registered.
        this.collectionUnIndexedWorkerCustomPatch.isCustomPatchUsed = true;
        this.server.registerWorkerUri(UUID.randomUUID().toString(),
                this.collectionUnIndexedWorkerCustomPatch);
    }

    /**
     * Runs all host validation tests
     */
    public void validate(final int count) throws Throwable {

        // wait for storage, config index and the collection worker to be available
        RestAvailabilityMonitor m = RestAvailabilityMonitor.create(
                WellKnownPorts.getStorageUri(),
                WellKnownPorts.getConfigIndexUri(),
                this.collectionWorker.getUri());

        // The whole benchmark runs inside this callback, so the latch waits in run block the
        // thread that delivers the availability completion.
        m.setAllAvailableCompletion(new CompletionHandler<Void>() {
            @Override
            public void completed(Void operation) {
                run(count);
            }

            @Override
            public void failed(Exception ex, Void operation) {
                LOGGER.severe(RestHelper.throwableStackToString(ex));
                // If availability fails, the process exits with -1 without running any suite.
                System.exit(-1);
            }
        }).start();
    }

    private void run(int count) {
        try {
            LOGGER.info("***\n" +
                    "*****************  In-memory worker tests (Two workers) *****************\n" +
                    "***");
            // Both in-memory workers are benchmarked together. POST passes send to both of them,
            // while GET and subscribe use only the first.
            runPerfSuite(count, this.inMemoryWorker, this.inMemoryWorker2);

            LOGGER.info("***\n" +
                    "*****************  NOT indexed, Persisted, eager consistency RCW worker tests *****************\n" +
                    "***");
            runPerfSuite(this.collectionUnIndexedWorker, count);

            LOGGER.info("***\n" +
                    "*****************  Custom PATCH, NOT indexed, Persisted, eager consistency RCW worker tests *****************\n" +
                    "***");
            runPerfSuite(this.collectionUnIndexedWorkerCustomPatch, count);

            LOGGER.info("***\n" +
                    "*****************  Persisted, indexed, eager consistency RCW worker tests *****************\n" +
                    "***");
            runPerfSuite(this.collectionWorker, count);

            LOGGER.info("***\n" +
                    "*****************  Persisted worker tests *****************\n" +
                    "***");
            runPerfSuite(this.persistedWorker, count);

            LOGGER.info("***\n" +
                    "*****************  Persisted, indexed, eager consistency worker tests *****************\n" +
                    "***");
            runPerfSuite(this.persistedAndIndexedEagerWorker, count);

            // Worker registration is timed only after every suite has finished, using 1000 fresh
            // workers.
            validateWorkerCreation(1000);

            LOGGER.info("***\n" +
                    "*****************  All tests complete *****************\n" +
                    "***");

            // Exiting here ends the process even if other server threads are still running.
            System.exit(0);
        } catch (Throwable e) {
            LOGGER.severe(RestHelper.throwableStackToString(e));
            System.exit(-1);
        }
    }

    /**
     * Wraps the single worker in an array so that both overloads share one code path.
     */
    public void runPerfSuite(RestWorker worker, int count) throws Throwable, Exception {
        runPerfSuite(count, new RestWorker[] { worker });
    }

    /**
     * worker[0] decides whether the suite takes the collection paths, so an empty array would
     * throw ArrayIndexOutOfBoundsException at the first access.
     */
    public void runPerfSuite(int count, RestWorker... worker) throws Throwable, Exception {
        System.gc();
        this.collectionItems.clear();
        this.validationTarget = worker[0];
        this.validationTargets = worker;

        // Only non-collection workers get a non-socket large-payload pass. validatePatch returns
        // at once for them, so their PATCH call here does nothing.
        if (!worker[0].isFineGrainedCollection()) {
            validatePost(count, PAYLOAD_SIZE, false);
            validatePatch(PAYLOAD_SIZE, false);
        }
        this.collectionItems.clear();
        // The map was just cleared, so the following PATCH pass sees only items created by this
        // forced-socket POST.
        validatePost(count, PAYLOAD_SIZE, true);
        validatePatch(PAYLOAD_SIZE, true);
        this.collectionItems.clear();

        if (!worker[0].isFineGrainedCollection()) {
            validatePost(count, SMALL_PAYLOAD_SIZE, false);
            validatePatch(SMALL_PAYLOAD_SIZE, false);
            // For collection workers this clear is skipped, but the map was already cleared after
            // the large-payload pass. Either way, only small-payload items reach the following
            // PATCH and GETs.
            this.collectionItems.clear();
        }
        validatePost(count, SMALL_PAYLOAD_SIZE, true);
        validatePatch(SMALL_PAYLOAD_SIZE, true);

        // For a collection worker these GETs hit the items left by the small-payload POST and
        // PATCH. The latch expects one completion for each item in the map.
        validateGet(count, SMALL_PAYLOAD_SIZE, false);
        validateGet(count, SMALL_PAYLOAD_SIZE, true);

        // payloadSize only changes the logged figure in these two calls. A collection worker
        // fetches the same small items again, and other workers GET their single URI.
        validateGet(count, PAYLOAD_SIZE, false);
        validateGet(count, PAYLOAD_SIZE, true);

        // enable subscriptions
        subscribe();
        LOGGER.info("Subscriptions enabled");
        // Repeats a large-payload POST pass after the subscription request, which does not wait
        // for that request to finish.
        validatePost(count, PAYLOAD_SIZE, false);

        if (!worker[0].isFineGrainedCollection()) {
            // Only non-collection suites benchmark the local port-80 server. Collection workers
            // are unregistered instead once their suite is over.
            validateGetThirdPartyServer(count);
        } else {
            this.server.unRegisterWorker(worker[0]);
        }
        System.gc();
    }

    /**
     * Sends a subscription POST to validationTarget's URI and returns at once. Both callbacks are
     * empty, so the outcome is neither awaited nor logged.
     */
    public void subscribe()
            throws Exception {
        RestOperation subscribe = RestOperation.create().setUri(
                this.validationTarget.getUri());
        RestRequestSender.sendPostForSubscription(subscribe,
                this.server, new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation request) {
                    }

                    @Override
                    public void failed(Exception ex,
                            RestOperation request) {
                    }
                });
    }

    /**
     * Registers count new ValidationWorker instances under the paths "validation0" to "validation"
     * + (count - 1) in a synchronous loop. It logs their ops/sec, with a zero byte counter.
     */
    public void validateWorkerCreation(int count) throws Exception {
        logStart("Worker registration", count, 0, RestOperation.create()
                .setUri(this.inMemoryWorker.getUri()));
        double start = RestHelper.getNowMicrosUtc();
        for (int i = 0; i < count; i++) {
            this.server.registerWorkerUri("validation" + i, new ValidationWorker());
        }
        double end = RestHelper.getNowMicrosUtc();
        // Timestamps are in microseconds, so dividing by 1000000 gives seconds; for example,
        // 2500000 micros is 2.5 s.
        double durationSecs = (end - start) / 1000000;
        logEnd("Worker registration", count, new AtomicLong(), durationSecs);
    }

    public void validateGetThirdPartyServer(final int count) throws Throwable {
        final CountDownLatch latch = new CountDownLatch(count);
        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation request) {
                // A null body, or one shorter than 10 characters, is only logged; it still counts
                // down the latch like any other response.
                if (request.getBodyAsString() == null || request.getBodyAsString().length() < 10) {
                    LOGGER.info("Response body missing");
                }
                latch.countDown();
            }

            @Override
            public void failed(Exception e, RestOperation request) {
                LOGGER.severe(e.toString());
                latch.countDown();
            }
        };

        RestOperation get = RestOperation.create()
                .setUri(new URI("http://localhost:80"))
                .setCompletion(completion);
        double start = RestHelper.getNowMicrosUtc();
          for (int i = 0; i < count; i++) {
            RestRequestSender.sendGet(get);
        }

        // Waits without a timeout until all count callbacks have fired, whether they succeeded or
        // failed.
        latch.await();
        double end = RestHelper.getNowMicrosUtc();
        double durationSecs = (end - start) / 1000000;
        LOGGER.info("validateThirdPartyServer, done, throughput: " + count
                / durationSecs);
    }

    public void validateGet(final int count, long payloadSize,
            boolean forceSocket) throws Throwable {
        // For a collection worker, one GET is sent per item in collectionItems, so the latch must
        // match the map size rather than count; for example, 100 posted items give a latch of 100.
        final CountDownLatch latch = new CountDownLatch(
                this.validationTarget.isFineGrainedCollection() ? this.collectionItems.size() : count);
        final AtomicLong bytesRead = new AtomicLong(0);
        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation request) {
                // Sums the response content lengths, which logEnd reports as bytes per second.
                bytesRead.addAndGet(request.getContentLength());
                latch.countDown();
            }

            @Override
            public void failed(Exception e, RestOperation request) {
                LOGGER.severe(e.toString());
                latch.countDown();
            }
        };

        // One RestOperation is reused for every send. In the collection branch only its URI is
        // changed for each item.
        RestOperation get = RestOperation.create()
                .setUri(this.validationTarget.getUri())
                .setForceSocket(forceSocket)
                .setCompletion(completion);
        logStart(RestOperation.RestMethod.GET.toString(), count, payloadSize, get);
        double start = RestHelper.getNowMicrosUtc();
        if (this.validationTarget.isFineGrainedCollection()) {
            // if worker is a collection, do GETs on each item received from the POSTs
            for (UUID key : this.collectionItems.keySet()) {
                // Each item is addressed as a child path of the worker URI, named by its UUID key.
                get.setUri(RestHelper
                        .extendUriSafe(this.validationTarget.getUri(), key.toString()));
                RestRequestSender.sendGet(get);
            }
        } else {
            for (int i = 0; i < count; i++) {
                RestRequestSender.sendGet(get);
            }
        }

        latch.await();
        double end = RestHelper.getNowMicrosUtc();
        double durationSecs = (end - start) / 1000000;
        // Logs the requested count even when the collection branch sent a different number of GETs
        // (the map size).
        logEnd(RestOperation.RestMethod.GET.toString(), count, bytesRead, durationSecs);
    }

    private void logStart(String testName, int count, long payloadSize,
            RestOperation op) {
        LOGGER.info(String.format(
                "Starting test: %s to %s (payload = %d) (forcesocket = %s) (count = %d)",
                testName, op.getUri(), payloadSize, op.getForceSocket(), count));
    }

    /**
     * Sends count POSTs to each worker in validationTargets. Each response body is recorded in
     * collectionItems under its id, so later PATCH and GET passes can find it.
     */
    public void validatePost(final int count, long payloadSize,
            boolean forceSocket) throws Throwable {

        final AtomicLong bytesTotalReadAndWrite = new AtomicLong(0);
        // One completion is expected per send across all targets; for example, count 1000 with the
        // two in-memory workers gives 2000.
        final CountDownLatch latch = new CountDownLatch(count * this.validationTargets.length);
        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation request) {
                ValidationCollectionWorker.ValidationWorkerState rsp = request
                        .getTypedBody(ValidationCollectionWorker.ValidationWorkerState.class);
                // Locks the shared HashMap while completions store their responses.
                synchronized (collectionItems) {
                    collectionItems.put(rsp.id, rsp);
                }
                bytesTotalReadAndWrite.addAndGet(request.getContentLength());
                latch.countDown();
            }

            @Override
            public void failed(Exception e, RestOperation request) {
                LOGGER.severe(e.toString());
                latch.countDown();
            }
        };

        StringBuilder sb = makeContent(payloadSize);

        // if worker is a collection, create a bunch of unique ID / values
        ValidationCollectionWorker.ValidationWorkerState state =
                (ValidationCollectionWorker.ValidationWorkerState) ReflectionHelper
                .makeExampleState(ValidationCollectionWorker.ValidationWorkerState.class);
        state.content = sb.toString();

        RestOperation post = RestOperation.create()
                .setBody(state)
                .setForceSocket(forceSocket)
                .setCompletion(completion);
        // The request body length is added only once, not once per send. The rest of the total is
        // response lengths.
        bytesTotalReadAndWrite.addAndGet(post.getContentLength());

        double start = RestHelper.getNowMicrosUtc();

        int totalCount = count * this.validationTargets.length;
        logStart(RestOperation.RestMethod.POST.toString(), totalCount,
                bytesTotalReadAndWrite.get(), post);

        // Sends all count requests to one worker before moving on to the next.
        for (RestWorker w : this.validationTargets) {
            for (int i = 0; i < count; i++) {
                if (w.isFineGrainedCollection()) {
                    // Collection workers need a new unique id and name for each item. The one
                    // state object is changed and set as the body again before each send.
                    state.id = UUID.randomUUID();
                    state.generation = 0;
                    state.name = UUID.randomUUID().toString();
                    post.setBody(state);
                }

                post.setUri(w.getUri());
                RestRequestSender.sendPost(post);
            }
        }

        latch.await();
        double end = RestHelper.getNowMicrosUtc();
        double durationSecs = (end - start) / 1000000;

        logEnd(RestOperation.RestMethod.POST.toString(), totalCount, bytesTotalReadAndWrite,
                durationSecs);
    }

    /**
     * Does nothing for non-collection targets. Otherwise it PATCHes every item in collectionItems
     * whose content length matches the new payload, and stores each response back under its id.
     */
    public void validatePatch(long payloadSize, boolean forceSocket)
            throws Throwable {

        if (!this.validationTarget.isFineGrainedCollection()) {
            return;
        }

        final AtomicLong bytesTotalReadAndWrite = new AtomicLong(0);
        // The latch covers every map entry. Skipped entries count it down at once, so the wait
        // still ends after the last PATCH completion.
        final CountDownLatch latch = new CountDownLatch(this.collectionItems.size());
        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation request) {
                ValidationCollectionWorker.ValidationWorkerState rsp = request
                        .getTypedBody(ValidationCollectionWorker.ValidationWorkerState.class);
                synchronized (collectionItems) {
                    collectionItems.put(rsp.id, rsp);
                }
                bytesTotalReadAndWrite.addAndGet(request.getContentLength());
                latch.countDown();
            }

            @Override
            public void failed(Exception e, RestOperation request) {
                LOGGER.severe(e.toString());
                latch.countDown();
            }
        };

        StringBuilder sb = makeContent(payloadSize);

        ValidationCollectionWorker.ValidationWorkerState state =
                (ValidationCollectionWorker.ValidationWorkerState) ReflectionHelper
                .makeExampleState(ValidationCollectionWorker.ValidationWorkerState.class);
        state.content = sb.toString();

        RestOperation patch = RestOperation.create()
                .setUri(this.validationTarget.getUri())
                .setBody(state)
                .setForceSocket(forceSocket)
                .setCompletion(completion);

        bytesTotalReadAndWrite.addAndGet(patch.getContentLength());
        double start = RestHelper.getNowMicrosUtc();
        int actualCount = 0;

        logStart(RestOperation.RestMethod.PATCH.toString(), this.collectionItems.size(),
                bytesTotalReadAndWrite.get(), patch);
        for (ValidationCollectionWorker.ValidationWorkerState existingItem : this.collectionItems.values()) {
            if (this.validationTarget.isFineGrainedCollection()) {
                // Items from a different payload size are skipped; for example, a 102384-character
                // item is not patched with a 252-character state.
                if (existingItem.content.length() != state.content.length()) {
                    latch.countDown();
                    continue;
                }

                actualCount++;
                // Copies the existing item's id, name, generation and selfLink, so that each PATCH
                // targets and matches that item.
                state.id = existingItem.id;
                state.name = existingItem.name;
                state.generation = existingItem.generation;
                state.selfLink = existingItem.selfLink;
                patch.setBody(state);
                patch.setUri(RestHelper.extendUriSafe(
                        this.validationTarget.getUri(), state.id.toString()));
            }
            RestRequestSender.sendPatch(patch);
        }

        latch.await();
        double end = RestHelper.getNowMicrosUtc();
        double durationSecs = (end - start) / 1000000;
        // Reports actualCount, which leaves out the skipped items, so ops/sec reflects only the
        // PATCHes sent.
        logEnd(RestOperation.RestMethod.PATCH.toString(), actualCount, bytesTotalReadAndWrite,
                durationSecs);
    }

    /**
     * Appends one random 36-character UUID string floor(payloadSize / 36) times. A payloadSize
     * under 36 gives an empty builder, and the extra 128 of capacity is headroom only.
     */
    public StringBuilder makeContent(long payloadSize) {
        // make a random content of size payloadSize
        StringBuilder sb = new StringBuilder();
        sb.ensureCapacity((int) payloadSize + 128);

        String block = UUID.randomUUID().toString();
        for (int i = 0; i < payloadSize / block.length(); i++) {
            sb.append(block);
        }
        return sb;
    }

    private void logEnd(String testName, int count,
            AtomicLong bytesTotalReadAndWrite, double durationSecs) {
        // POST byte totals are doubled before being divided by the duration; for example, 1000000
        // bytes over 2 s logs 1000000 byte/sec for POST and 500000 for any other test.
        int multiplier = testName.equals(RestOperation.RestMethod.POST.toString()) ? 2 : 1;
        LOGGER.info(String
                .format("End %s test. Throughput: byte/sec: %d, ops/sec: %f ",
                        testName,
                        (long) ((bytesTotalReadAndWrite.get() * multiplier) / durationSecs),
                        count / durationSecs));
    }
}

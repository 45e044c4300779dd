/*
 * Wraps another StorageRequestProcessor so that get, set, delete, lock-count, find-expired and
 * iterate requests are handed to a named thread pool and run there instead of on the caller's
 * thread. Both the pool and the wrapped processor are copied into locals before use, and close
 * clears both fields. As a result, a request that arrives, or is still queued, after close fails
 * its operation with a CancellationException instead of reaching the delegate. Errors raised while
 * submitting work are passed to the operation's fail method, so every outcome reaches the caller
 * through the operation. initialize is not queued; it runs on the caller's thread.
 */
package com.f5.rest.workers.storage;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestThreadManager;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ThreadPoolStorageRequestProcessor implements StorageRequestProcessor {

    private static final Logger LOGGER = Logger.getLogger(ThreadPoolStorageRequestProcessor.class.getName());

    /**
     * Created once per instance. close sets it to null, and every send method treats null as the
     * shut-down signal.
     */
    private ExecutorService threadPool = RestThreadManager
            .createNamedThreadPool(getClass().getName());

    /**
     * Volatile so that pool threads see the null written by close and cancel queued work instead
     * of calling the closed delegate.
     */
    protected volatile StorageRequestProcessor processor;

    public ThreadPoolStorageRequestProcessor(StorageRequestProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void initialize(GenerationMap currentGenerationMap) throws Exception {
        // Runs synchronously on the caller's thread, unlike the send methods, so the delegate is
        // ready before queued requests reach it.
        this.processor.initialize(currentGenerationMap);
    }

    @Override
    public void sendGet(final StorageOperation operation) {
        try {
            // Read once into a local so a concurrent close cannot clear the field between the null
            // check and the execute call.
            ExecutorService tp = this.threadPool;
            if (tp == null) {
                operation.fail(new CancellationException());
                return;
            }
            tp.execute(new Runnable() {
                public void run() {
                    // Read when the task runs, not when it is submitted: a task queued before
                    // close but run after it sees null and cancels.
                    StorageRequestProcessor proc = ThreadPoolStorageRequestProcessor.this.processor;
                    if (proc == null) {
                        operation.fail(new CancellationException());
                        return;
                    }
                    proc.sendGet(operation);
                }
            });
        } catch (Exception exception) {
            // Covers a submission the pool rejects, such as execute on a pool that close has
            // already shut down, so the operation is failed instead of left pending.
            operation.fail(exception);
        }
    }

    @Override
    public void sendSet(final StorageOperation operation, final boolean checkForConflict) {
        try {
            ExecutorService tp = this.threadPool;
            if (tp == null) {
                operation.fail(new CancellationException());
                return;
            }
            tp.execute(new Runnable() {
                public void run() {
                    StorageRequestProcessor proc = ThreadPoolStorageRequestProcessor.this.processor;
                    if (proc == null) {
                        operation.fail(new CancellationException());
                        return;
                    }
                    proc.sendSet(operation, checkForConflict);
                }
            });
        } catch (Exception exception) {
            operation.fail(exception);
        } catch (OutOfMemoryError oom) {
            LOGGER.severe(String.format(
                    "OutOfMemoryError maxMemory:%d freeMemory:%d activeThreadCount:%d",
                    Runtime.getRuntime().maxMemory(),
                    Runtime.getRuntime().freeMemory(),
                    Thread.activeCount()));
            Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
            String threadNames = "";
            if (threads != null) {
                StringBuffer sb = new StringBuffer();
                for (Thread t : threads.keySet()) {
                    sb.append(t.getName());
                    sb.append(",");
                }
                threadNames = sb.toString();
            }
            LOGGER.severe(String.format("OutOfMemoryError threadNames:%s Threw:%s", threadNames,
                    RestHelper.throwableStackToString(oom)));
            throw oom;
        }
    }

    @Override
    public void sendDelete(final StorageOperation operation) {
        try {
            ExecutorService tp = this.threadPool;
            if (tp == null) {
                operation.fail(new CancellationException());
                return;
            }
            tp.execute(new Runnable() {
                public void run() {
                    StorageRequestProcessor proc = ThreadPoolStorageRequestProcessor.this.processor;
                    if (proc == null) {
                        operation.fail(new CancellationException());
                        return;
                    }
                    proc.sendDelete(operation);
                }
            });
        } catch (Exception exception) {
            operation.fail(exception);
        }
    }

    @Override
    public void iterate(final String storageKey, final boolean isPrefix,
            final StorageRequestCompletion completion) {
        ExecutorService tp = this.threadPool;
        if (tp == null) {
            // With no pool the request is dropped without notice, because iterate has only a
            // completion and no operation to fail.
            return;
        }
        tp.execute(new Runnable() {
            public void run() {
                StorageRequestProcessor proc = ThreadPoolStorageRequestProcessor.this.processor;
                if (proc == null) {
                    // Builds a throwaway operation only to complete the caller's completion, so an
                    // iteration after close completes instead of failing.
                    StorageOperation.create().setCompletion(completion).complete();
                    return;
                }
                proc.iterate(storageKey, isPrefix, completion);
            }
        });
    }

    @Override
    public void close() {
        ExecutorService tp = this.threadPool;
        // Both fields are cleared before shutdown so requests racing with close read null and
        // cancel.
        this.threadPool = null;

        StorageRequestProcessor srp = this.processor;
        this.processor = null;

        // A repeated close finds the pool already null and returns without doing the shutdown
        // steps again.
        if (tp == null) {
            return;
        }

        // shutdown refuses new submissions but lets queued tasks run, and those tasks find the
        // processor already null and cancel their operations.
        tp.shutdown();

        if (srp == null) {
            return;
        }

        srp.close();

        try {
            // Waits at most 60 seconds. A timeout or interrupt ends the wait without any error
            // reaching the caller.
            tp.awaitTermination(60L, TimeUnit.SECONDS);
        } catch (Exception exception) {
        }
    }

    @Override
    public void sendLockCount(final StorageOperation operation) {
        try {
            ExecutorService tp = this.threadPool;
            if (tp == null) {
                operation.fail(new CancellationException());
                return;
            }
            tp.execute(new Runnable() {
                public void run() {
                    StorageRequestProcessor proc = ThreadPoolStorageRequestProcessor.this.processor;
                    if (proc == null) {
                        operation.fail(new CancellationException());
                        return;
                    }
                    proc.sendLockCount(operation);
                }
            });
        } catch (Exception exception) {
            operation.fail(exception);
        }
    }

    @Override
    public void sendFindExpired(final StorageOperation operation) {
        try {
            ExecutorService tp = this.threadPool;
            if (tp == null) {
                operation.fail(new CancellationException());
                return;
            }
            tp.execute(new Runnable() {
                public void run() {
                    StorageRequestProcessor proc = ThreadPoolStorageRequestProcessor.this.processor;
                    if (proc == null) {
                        operation.fail(new CancellationException());
                        return;
                    }
                    proc.sendFindExpired(operation);
                }
            });
        } catch (Exception exception) {
            operation.fail(exception);
        }
    }
}

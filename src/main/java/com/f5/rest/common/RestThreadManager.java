package com.f5.rest.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

/**
 * Use this class to create thread pools. There are several types of pools
 * available for use: named, cached, scheduled.
 *
 */
public final class RestThreadManager {

    private static final Logger LOGGER = Logger.getLogger(RestThreadManager.class
            .getName());

    private static final Object lock = new Object();

    private static int AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();
    private static int MINIMUM_THREADS_PER_POOL = 4;
    /**
     * Floors every pool at 4 threads. For example, 2 processors gives 4 and 16 processors gives
     * 16.
     */
    private static int MAXIMUM_THREADS_PER_POOL = Math.max(MINIMUM_THREADS_PER_POOL, AVAILABLE_PROCESSORS);

    /**
     * Returns the maximum number of threads any thread pool in this class will allow.
     *
     * @return the maximum number of threads in a single pool allowed
     */
    public static int getMaxThreadsPerPoolAllowed() {
        return MAXIMUM_THREADS_PER_POOL;
    }

    /**
     * Can only lower the processor count. Values ≤ 0 or ≥ the current count are ignored silently.
     * Pools that already exist keep their size; only pools created later use the new maximum.
     */
    public static void overrideAvailableProcessorCount(int availableProcessors) {

        if (availableProcessors <= 0 || availableProcessors >= AVAILABLE_PROCESSORS)
            return;

        // Existing pools are not resized; this only logs.
        if (null != BLOCKING_POOL || null != NON_BLOCKING_POOL) {

            LOGGER.info("RestThreadManager thread pool(s) have already been started.  Override will only effect thread pools created after this point.");

        }

        AVAILABLE_PROCESSORS = availableProcessors;

        MAXIMUM_THREADS_PER_POOL = Math.max(MINIMUM_THREADS_PER_POOL, AVAILABLE_PROCESSORS);
    }

    /**
     * Creates a threadpool with corePoolSize=MAXIMUM_THREADS_PER_POOL and
     * maxPoolSize=MAXIMUM_THREADS_PER_POOL. The pool will create new threads up
     * to maxPoolSize. An unbounded FIFO queue is used to queue incoming
     * requests.
     *
     * @param name name given to all threads in the pool
     * @return ExecutorService
     */
    public static ExecutorService createNamedThreadPool(String name) {
        return createNamedThreadPool(name, null);
    }

    /**
     * A null threadCount means the current MAXIMUM_THREADS_PER_POOL, read at call time. The pool
     * has exactly that many threads.
     */
    public static ExecutorService createNamedThreadPool(String name, Integer threadCount) {


        if (name == null || name.isEmpty())
            throw new IllegalArgumentException("name may not be null or empty");

        if (threadCount == null) {
            threadCount = MAXIMUM_THREADS_PER_POOL;
        }

        // Zero or negative sizes are rejected before the pool is built.
        if (threadCount <= 0) {
            throw new IllegalArgumentException("maxThreadCount must be > 0");
        }

        //create a fixed size thread pool with a max of maxThreadCount
        ExecutorService es = Executors.newFixedThreadPool(threadCount, new SimpleThreadFactory(name, true));

        return es;

    }

    /**
     * Creates a threadpool with corePoolSize=0 and maxPoolSize=Integer.MAX_VALUE. The pool will
     * create as many threads as needed and reuse idle threads if they exists. A default
     * ThreadFactory will create threads using name.
     *
     * @param name name given to all threads in the pool
     * @return ExecutorService
     */
    public static ExecutorService createCachedThreadPool(String name) {

        if (name == null || name.isEmpty())
            throw new IllegalArgumentException("name may not be null or empty");

        // No size limit applies, so threads grow with the number of concurrent tasks.
        ExecutorService es = Executors.newCachedThreadPool(new SimpleThreadFactory(name, true));

        return es;
    }

    /**
     * Creates a scheduled threadpool with corePoolSize=MAXIMUM_THREADS_PER_POOL. Tasks can be
     * scheduled for future or periodic execution.
     *
     * @param name name given to all threads in the pool
     * @return ScheduledExecutorService
     */
    private static ScheduledExecutorService createNamedScheduledThreadPool(String name) {
        return createNamedScheduledThreadPool(name, null);
    }

    /**
     * Same null and size rules as createNamedThreadPool. The size becomes the scheduled pool's
     * core thread count.
     */
    private static ScheduledExecutorService createNamedScheduledThreadPool(String name, Integer threadCount) {

        if (name == null || name.isEmpty())
            throw new IllegalArgumentException("name may not be null or empty");

        if (threadCount == null) {
            threadCount = MAXIMUM_THREADS_PER_POOL;
        }

        if (threadCount <= 0) {
            throw new IllegalArgumentException("maxThreadCount must be > 0");
        }

        ScheduledExecutorService ses = Executors.newScheduledThreadPool(threadCount, new SimpleThreadFactory(name,
                true));

        return ses;

    }

    /**
     * Created on first request and shared by all callers. Only getBlockingSchedulePool assigns it,
     * and never resets it.
     */
    private static ScheduledExecutorService BLOCKING_POOL = null;

    private static final int BLOCKING_THREAD_POOL_MULTIPLER = 2;

    /**
     * Returns the blocking thread pool that should be used to execute blocking
     * tasks such as file IO to disk. This pool can hold up to
     * maxThreadCount*BLOCKING_THREAD_POOL_MULTIPLER threads.
     *
     * @return the shared blocking pool
     */
    public static ExecutorService getBlockingPool() {

        // Same shared instance as getBlockingSchedulePool, exposed as a plain ExecutorService.
        return getBlockingSchedulePool();
    }

    /**
     * Returns the blocking thread pool that should be used to execute blocking
     * tasks such as file IO to disk. This pool can hold up to
     * maxThreadCount*BLOCKING_THREAD_POOL_MULTIPLER threads. This scheduled pool
     * allows tasks to be previously scheduled.
     *
     * @return the shared blocking scheduled pool
     */
    public static ScheduledExecutorService getBlockingSchedulePool() {

        // Check and create happen under one lock so concurrent first callers get the same pool.
        synchronized (lock) {
            if (BLOCKING_POOL != null) {
                return BLOCKING_POOL;
            }

            // Size is fixed here at first use. For example, a maximum of 4 gives 8 threads.
            BLOCKING_POOL = createNamedScheduledThreadPool("Blocking threadPool", MAXIMUM_THREADS_PER_POOL
                    * BLOCKING_THREAD_POOL_MULTIPLER);
        }

        return BLOCKING_POOL;
    }

    private static ScheduledExecutorService NON_BLOCKING_POOL = null;

    /**
     * Returns the non-blocking thread pool that should be used to execute non-blocking
     * tasks. This pool can holds up to maxThreadCount threads and works best
     * for computationally intensive tasks.
     *
     * @return the shared non-blocking scheduled pool
     */
    public static ScheduledExecutorService getNonBlockingPool() {

        synchronized (lock) {
            if (NON_BLOCKING_POOL != null) {
                return NON_BLOCKING_POOL;
            }

            // Sized from MAXIMUM_THREADS_PER_POOL as it stands at the first call.
            NON_BLOCKING_POOL = createNamedScheduledThreadPool("Non-Blocking threadPool");
        }

        return NON_BLOCKING_POOL;
    }
}

package com.f5.rest.icontrol;

import com.f5.em.icontrol.Interfaces;
import com.f5.rest.common.RestThreadManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.axis.AxisFault;

/**
 * Simple class for issuing REST requests with iControl which have a completion handler.
 *
 */

public class IControlRequestSender {
    /**
     * 250 ms between attempts. The field is static and not final, so it applies to every caller.
     */
    private static long DEFAULT_RETRY_INTERVAL_MILLIS = 250;
    /**
     * This one shared pool runs the iControl tasks. Retries run on the caller's thread.
     */
    protected static final ScheduledExecutorService executorService = RestThreadManager.getBlockingSchedulePool();

    protected IControlRequestSender() {
    }

    /**
     * This async method will create a new iControl object and then use it to execute a Task -- or group of tasks
     * -- that contain execute(Interfaces iControlInterfaces) where Interfaces is the entrypoint for the iControl
     * SDK
     *
     * @param operation
     *            IControlOperation instance for this operation
     * @param task
     *            instance of something meeting the definition of a Task
     */
    public static void sendRequest(final IControlUserPassOperation operation, final IControlTask task)
            throws IllegalArgumentException {
        // Checks run in the order username, device address, password, and the first one missing is
        // reported. A null operation throws NullPointerException.
        if (null == operation.getUsername() || operation.getUsername().isEmpty()) {
            throw new IllegalArgumentException("Missing/empty param: username");
        }
        if (null == operation.getDeviceAddress() || operation.getDeviceAddress().isEmpty()) {
            throw new IllegalArgumentException("Missing/empty param: device address");
        }
        if (null == operation.getPassword() || operation.getPassword().isEmpty()) {
            throw new IllegalArgumentException("Missing/empty param: password");
        }

        try {
            // The stub is built on the caller's thread. Failures here or in handing off to the
            // pool surface as IllegalArgumentException. Failures inside the task go to the
            // completion instead.
            final Interfaces interfaces = new Interfaces(operation.getDeviceAddress(), operation.getUsername(),
                    operation.getPassword());
            executorService.execute(new IControlRunnable(operation, interfaces, task));
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to obtain iControl interface", e);
        }
    }

    /**
     * Provides a centralized location for invoking calls with retry. Use this when the call being invoked could fail
     * preiodically.
     *
     * @param callable
     *            Callable representing the iControl call.
     * @param retries
     *            Number of retries performed after the first call fails.
     *
     * @param retryIntervalMillis
     *            Time to wait between an attempt and the subsequent retry.
     *
     * @return Result of the callable
     *
     * @throws Exception
     *             If the retries are exhausted
     */
    public static <T> T invokeWithRetry(final Callable<T> callable, int retries, long retryIntervalMillis)
            throws Exception {
        // The first attempt runs on the caller's thread. Only AxisFault leads to a retry, and any
        // other exception propagates at once.
        try {
            return callable.call();
        } catch (AxisFault ex) {
            if (retries < 1) {
                throw ex;
            } else {
                // Total attempts are 1 + retries, so retries=2 allows up to 3 calls. When retries
                // run out, the caller gets an ExecutionException wrapping the AxisFault, not the
                // AxisFault itself.
                return invokeWithRetryRecursive(callable, retries, retryIntervalMillis);
            }
        }
    }

    /**
     * @see IControlRequestSender#invokeWithRetry(Callable, int, long)
     */
    public static <T> T invokeWithRetry(final Callable<T> callable, int retries) throws Exception {
        return invokeWithRetry(callable, retries, DEFAULT_RETRY_INTERVAL_MILLIS);
    }

    /**
     * @see IControlRequestSender#invokeWithRetry(Callable, int, long)
     */
    public static <T> T invokeWithRetry(final Callable<T> callable) throws Exception {
        // Two retries, so up to three attempts in all.
        int DEFAULT_RETRY_ATTEMPTS = 2;
        return invokeWithRetry(callable, DEFAULT_RETRY_ATTEMPTS, DEFAULT_RETRY_INTERVAL_MILLIS);
    }

    /**
     * Runs each retry after the interval and recurses while AxisFault failures leave retries.
     *
     * @see IControlRequestSender#invokeWithRetry(Callable, int, long)
     *
     */
    private static <T> T invokeWithRetryRecursive(final Callable<T> callable, int retries, long retryIntervalMillis)
            throws Exception {
        try {
            // The caller blocks for the interval plus the call. An interrupt surfaces as
            // InterruptedException without a retry.
            Thread.sleep(retryIntervalMillis);
            try {
                return callable.call();
            } catch (Exception e) {
                throw new ExecutionException(e);
            }
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof AxisFault) {
                // Counting down before the check means this call, together with the earlier ones,
                // makes exactly retries scheduled attempts.
                --retries;
                if (retries > 0) {
                    return invokeWithRetryRecursive(callable, retries, retryIntervalMillis);
                } else {
                    throw ex;
                }
            }
            throw ex;
        }
    }

}

/*
 * Limits how many runnables run at once. The run method executes a runnable on the caller's thread
 * while below the limit, and queues it otherwise. Every runnable that finishes must call
 * runCompleted, which hands the slot to the next queued runnable or frees it.
 */
package com.f5.rest.common;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Coordinate concurrency from a large number of threads.
 * 
 * 
 */
public class RunnableCoordinator {

    private static final RestLogger LOGGER = new RestLogger(RunnableCoordinator.class, "");

    private int maxRunningCount;
    private int runningCount;
    private Queue<Runnable> runnableQueue = new LinkedList<Runnable>();

    RunnableCoordinator(int maxRunningCount) {
        this.maxRunningCount = maxRunningCount;
        this.runningCount = 0;
    }

    public void run(Runnable runnable) {
        boolean runNow = false;
        synchronized (this) {
            // With a limit of 2 and two running, a third call queues its runnable and returns
            // immediately.
            if (runningCount < maxRunningCount) {
                runningCount++;
                runNow = true;

            } else {
                LOGGER.fineFmt("queue runnable %s", runnable);
                runnableQueue.add(runnable);
            }
        }
        if (runNow) {
            try {
                runnable.run();
            } catch (Throwable t) {
                // just in case we have missed something and runnable fails
                LOGGER.severeFmt("Unexpected failure: %s", RestHelper.throwableStackToString(t));
                // A throwing runnable never reaches its own runCompleted, so the slot is passed on
                // or freed here.
                runCompleted();
            }
        }
    }

    public void runCompleted() {

        Runnable runnable = null;

        synchronized (this) {
            runnable = runnableQueue.poll();
            if (runnable == null) {
                runningCount--;
                return;
            }
        }

        // The count stays unchanged because the slot passes directly to the queued runnable.
        try {
            runnable.run();
        } catch (Throwable t) {
            LOGGER.severeFmt("Unexpected failure: %s", RestHelper.throwableStackToString(t));
            runCompleted();
        }
    }

}

/*
 * Runs tasks one at a time, in the order they were added, on the owning worker's scheduler.
 * addTask enqueues a task and schedules a run if none is pending. A scheduled run removes the head
 * task, executes it and then, even if it throws, schedules the next one. isRunning is read and
 * written only inside the synchronized method, while the concurrent queue lets addTask enqueue
 * without holding the lock.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestWorker;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A thread-safe queue of runnable tasks which are scheduled with the enclosing worker and run serially.
 */
class SerialScheduledTaskQueue {

    /** The queue of tasks which have been added but not yet run */
    private ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();

    /** True if there is a task which is running or that we are waiting to run */
    private boolean isRunning;

    /**
     * Adds a task to the queue.
     * @param runnable the task to add to the queue.
     * @param worker the worker owning the enclosing object
     */
    public void addTask(Runnable runnable, RestWorker worker) {
        queue.add(runnable);

        // Passes false because no task has just finished; a run starts only if isRunning is clear.
        scheduleAsyncRunIfNeeded(worker, false);
    }

    /**
     * Schedules the task at the head of the queue to run asynchronously if none is already running.
     *
     * @param worker the worker owning the enclosing object
     * @param justFinishedProcessing true if a task has just finished running asynchronously
     */
    private synchronized void scheduleAsyncRunIfNeeded(RestWorker worker, boolean justFinishedProcessing) {
        // If the currently running item has just finished, mark that nothing is running
        if (justFinishedProcessing) {
            isRunning = false;
        }
        // If there's not a task running or waiting to run, and the queue is not empty, run the first item in the
        // queue
        if (!isRunning && !queue.isEmpty()) {
            isRunning = true;
            startRunning(worker);
        }
    }

    /**
     * Schedules the task at the head of the queue to run asynchronously.
     *
     * @param worker the worker owning the enclosing object
     */
    private void startRunning(RestWorker worker) {
        // Build a runnable which executes the task at the head of the queue and then checks for more work
        Runnable scheduledRun = new Runnable() {
            @Override
            public void run() {
                // Take the current task from the head of the queue
                Runnable task = queue.remove();
                try {
                    // Run it
                    task.run();
                } finally {
                    // Check to see if we have more work
                    scheduleAsyncRunIfNeeded(worker, true);
                }
            }
        };

        // Run the task asynchronously
        worker.scheduleTask(scheduledRun, 0, 1);
    }
}

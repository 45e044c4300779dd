/*
 * Counts the outcomes of several operations under the object's lock. When the pending count
 * reaches zero, it runs completedAll on the thread that reported the last outcome. Successes are
 * only counted, while failures are kept in the order they were reported.
 */
package com.f5.rest.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Completion shared by a number of pending operations. Each success or failure counts one pending
 * operation; {@link #completedAll()} is called once, when none are pending any more. Callers whose
 * count is 0 call {@link #completedAll()} themselves.
 */
public class RestRequestMultiCompletion extends RestRequestCompletion {

    private int pendingCount;
    private int completedCount;
    private boolean isDone;
    private final List<Exception> failures = new ArrayList<>();

    public RestRequestMultiCompletion(int count) {
        this.pendingCount = count;
    }

    /**
     * Called once all pending operations have completed or failed.
     */
    protected void completedAll() {
    }

    @Override
    public void completed(RestOperation operation) {
        completedPending();
    }

    @Override
    public void failed(Exception ex, RestOperation operation) {
        failedPending(ex);
    }

    public void completedPending() {
        synchronized (this) {
            this.completedCount++;
            if (!countDown()) {
                return;
            }
        }
        // completedAll runs after the lock is released, so other threads can still report or read
        // counts while it runs.
        completedAll();
    }

    public void failedPending(Exception ex) {
        synchronized (this) {
            this.failures.add(ex);
            if (!countDown()) {
                return;
            }
        }
        completedAll();
    }

    public synchronized void incrementPendingCount() {
        // Must be called before the added operation can finish. Once completedAll has run, further
        // increments never trigger it again.
        this.pendingCount++;
    }

    /**
     * Counts one pending operation down; true when this was the last one and completedAll is due.
     */
    private boolean countDown() {
        this.pendingCount--;
        // isDone limits completedAll to one call. For example, with a count of 2 the second report
        // brings pending to 0 and triggers it, while a third report takes pending to -1 and
        // returns false.
        if (this.pendingCount > 0 || this.isDone) {
            return false;
        }
        this.isDone = true;
        return true;
    }

    public synchronized int getCompletedCount() {
        return this.completedCount;
    }

    public synchronized int getFailureCount() {
        return this.failures.size();
    }

    public synchronized List<Exception> getFailures() {
        // Returns a snapshot copy, so failures reported later do not appear in a list already
        // handed out.
        return Collections.unmodifiableList(new ArrayList<>(this.failures));
    }

    public synchronized Exception getFirstFailure() {
        return this.failures.isEmpty() ? null : this.failures.get(0);
    }
}

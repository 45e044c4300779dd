/*
 * Checks RestRequestMultiCompletion's counting through a subclass that records each completedAll
 * call. The tests cover running once after the last expected report, ignoring reports past the
 * end, raising the expected count with incrementPendingCount, keeping failures in report order,
 * and staying correct when thousands of threads report at once.
 */
package com.f5.rest.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RestRequestMultiCompletionTest {

    /** Counts completedAll calls and records the pending work left when it ran. */
    private static class CountingCompletion extends RestRequestMultiCompletion {
        /**
         * How many times completedAll ran; each test expects 0 or 1.
         */
        final AtomicInteger allCount = new AtomicInteger();
        /**
         * The sum of completions and failures at the moment completedAll ran, or -1 if it never
         * did.
         */
        final AtomicInteger doneWhenCalled = new AtomicInteger(-1);

        CountingCompletion(int count) {
            super(count);
        }

        @Override
        protected void completedAll() {
            // Read inside completedAll, which shows how many reports had been counted by then.
            this.doneWhenCalled.set(getCompletedCount() + getFailureCount());
            this.allCount.incrementAndGet();
        }
    }

    @Test
    public void callsCompletedAllOnceAfterTheLast() {
        CountingCompletion completion = new CountingCompletion(3);
        // completed, completedPending and failed each count as one of the three expected reports.
        completion.completed(null);
        completion.completedPending();
        assertEquals(0, completion.allCount.get());
        completion.failed(new Exception("x"), null);
        // The third report, even a failure, triggers completedAll.
        assertEquals(1, completion.allCount.get());
        assertEquals(3, completion.doneWhenCalled.get());

        // extra reports after the end must not call it again
        completion.completedPending();
        completion.failedPending(new Exception("y"));
        assertEquals(1, completion.allCount.get());
    }

    @Test
    public void incrementPendingCountDefersCompletedAll() {
        CountingCompletion completion = new CountingCompletion(1);
        // Two increments raise the expected reports from 1 to 3, so two completions are not yet
        // enough.
        completion.incrementPendingCount();
        completion.incrementPendingCount();
        completion.completedPending();
        completion.completedPending();
        assertEquals(0, completion.allCount.get());
        completion.completedPending();
        assertEquals(1, completion.allCount.get());
        // All three reports count as completions, including the two added by
        // incrementPendingCount.
        assertEquals(3, completion.getCompletedCount());
    }

    @Test
    public void keepsFailuresInOrder() {
        CountingCompletion completion = new CountingCompletion(4);
        Exception first = new Exception("first");
        Exception second = new Exception("second");
        completion.completedPending();
        // The first failure comes from failedPending and the second from failed. Both are kept in
        // the order they arrived.
        completion.failedPending(first);
        completion.failed(second, null);
        completion.completed(null);
        assertEquals(1, completion.allCount.get());
        // completedPending and completed each add to the completed count.
        assertEquals(2, completion.getCompletedCount());
        assertEquals(2, completion.getFailureCount());
        assertSame(first, completion.getFirstFailure());
        assertEquals(2, completion.getFailures().size());
        assertSame(second, completion.getFailures().get(1));
    }

    @Test
    public void concurrentReportsCallCompletedAllOnceAfterAll() throws Exception {
        final int count = 2000;
        final CountingCompletion completion = new CountingCompletion(count);
        final CountDownLatch start = new CountDownLatch(1);
        // Eight threads share 2000 tasks. The latch holds them all until start.countDown, so the
        // reports race against each other.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (int i = 0; i < count; i++) {
            // Every tenth task fails: 200 failures and 1800 completions.
            final boolean fail = i % 10 == 0;
            pool.execute(() -> {
                try {
                    start.await();
                } catch (InterruptedException e) {
                    // An interrupted task returns without reporting, which would leave the counts
                    // short.
                    return;
                }
                if (fail) {
                    completion.failed(new Exception("f"), null);
                } else {
                    completion.completed(null);
                }
            });
        }
        start.countDown();
        pool.shutdown();
        assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));
        assertEquals(1, completion.allCount.get());
        // The sum equals 2000, so completedAll ran only after every report had been counted.
        assertEquals(count, completion.doneWhenCalled.get());
        assertEquals(count / 10, completion.getFailureCount());
        assertEquals(count - count / 10, completion.getCompletedCount());
    }
}

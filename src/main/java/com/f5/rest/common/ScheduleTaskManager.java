package com.f5.rest.common;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class ScheduleTaskManager {
    /**
     * One daemon timer shared by every instance, so pending tasks do not keep the JVM alive. The
     * timer thread only dispatches. The work runs on the blocking pool, so a slow task does not
     * delay other timers.
     */
    private static final Timer timer = new Timer("scheduleTaskThread", true);
    private Logger logger;

    /**
     * Schedule a task to be run a number of times. 
     * @param task the runnable to execute
     * @param isFixedDelay whether the task is scheduled with a fixed delay (true) or at a fixed rate (false)
     * @param delayMilliSeconds initial delay in milliseconds before the first scheduled execution.
     * @param intervalMilliSeconds the period of the scheduled task in milliseconds
     * @param count the number of times to run the task, if 0 or less, run forever
     * @return the TimerTask scheduled for execution
     */
    public TimerTask scheduleTask(final Runnable task, boolean isFixedDelay, int delayMilliSeconds, int intervalMilliSeconds, int count) {
        if (task == null) {
            throw new IllegalArgumentException("task");
        }
        // A count of 1 takes the one-shot path, so the interval is neither checked nor used.
        if (count == 1) {
            return scheduleTaskOnce(task, delayMilliSeconds);
        }
        // Repeating schedules need a positive period, and Timer rejects anything else.
        if (intervalMilliSeconds <= 0) {
            throw new IllegalArgumentException("intervalMilliSeconds");
        }

        final AtomicInteger taskRunCount = new AtomicInteger();
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                Runnable runInThreadPoolTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } catch (Throwable t) {
                            // The logger is optional. Without setLogger, task failures are
                            // swallowed silently.
                            if (logger != null) {
                                logger.severe(RestHelper.throwableStackToString(t));
                            }
                        }

                    }

                };
                // Dispatching to the pool frees the timer thread right away, so runs can overlap
                // when a task takes longer than the interval.
                RestThreadManager.getBlockingPool().execute(runInThreadPoolTask);

                // Dispatches are counted, not completions. With count 3, the task is cancelled
                // right after its third hand-off to the pool.
                if (count > 0) {
                    int runCount = taskRunCount.incrementAndGet();
                    if (runCount >= count) {
                        // done executing periodic task
                        cancel();
                    }
                }
            }
        };
        if (isFixedDelay) {
            timer.schedule(timerTask, delayMilliSeconds, intervalMilliSeconds);
        } else {
            timer.scheduleAtFixedRate(timerTask, delayMilliSeconds, intervalMilliSeconds);
        }
        return timerTask;
    }

    /**
     * Schedule a task to be run once.
     * @param task the Runnable to execute
     * @param delayMilliSeconds delay before the task executes, in milliseconds
     * @return the TimerTask that has been scheduled, or null if the task will be executed immediately.
     */
    public TimerTask scheduleTaskOnce(final Runnable task, int delayMilliSeconds) {
        // Zero delay bypasses the timer and the catching wrapper and returns null. Negative delays
        // reach Timer.schedule, which rejects them.
        if (delayMilliSeconds == 0) {
            RestThreadManager.getBlockingPool().execute(task);
            return null;
        }
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                Runnable runInThreadPoolTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } catch (Throwable t) {
                            if (logger != null) {
                                logger.severe(RestHelper.throwableStackToString(t));
                            }
                        }

                    }

                };
                RestThreadManager.getBlockingPool().execute(runInThreadPoolTask);
            }
        };
        timer.schedule(timerTask, delayMilliSeconds);
        return timerTask;
    }

    public ScheduleTaskManager setLogger(Logger logger) {
        this.logger = logger;
        return this;
    }
}

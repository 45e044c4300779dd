/*
 * Runs a tmsh save of the whole system config, either at once or deferred. A POST whose body has
 * eager set to true cancels any pending deferred save. It then runs the command on a task
 * scheduled with zero delay, and the request completes or fails by the command's error code. Any
 * other POST completes at once and schedules a single save 60 seconds later. The static
 * FUTURE_SAVE_TASK, guarded by SCHED_TASK_LOCK, marks a pending deferred save for every instance,
 * and SAVE_CMD_LOCK lets only one shell save run at a time.
 */
package com.f5.rest.workers.shared;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.ScheduleTaskManager;
import com.f5.rest.common.SystemShellHelper;

import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Local worker that saves ascm config, either immediately or deferred
 */
public class SaveConfigWorker extends RestWorker {
    /**
     * SaveConfigWorker.WORKER_URI_PATH
     */
    public static final String WORKER_URI_PATH = "shared/save-config";

    /**
     * TMSH save config command.
     */
    private static final String TMSH_COMMAND_SAVE_CONFIG = "tmsh save / sys config partitions all";

    private static final RestLogger LOGGER = new RestLogger(SaveConfigWorker.class, "");

    private static final ScheduleTaskManager SCHED_TASK_MGR = new ScheduleTaskManager();
    private static final Object SCHED_TASK_LOCK = new Object();
    private static final Object SAVE_CMD_LOCK = new Object();
    /**
     * TimeUnit converts 60 seconds to 60000 ms, the delay for the deferred save.
     */
    private static final int SAVE_CONFIG_TIME_MS = (int) TimeUnit.SECONDS.toMillis(60);

    /**
     * Non-null while a deferred save is scheduled; saveConfig sets it back to null whether it runs
     * the scheduled save or cancels it for an eager one.
     */
    private static TimerTask FUTURE_SAVE_TASK = null;

    /**
     * SaveConfigWorker inits the worker.
     */
    public SaveConfigWorker() {
        // set initial state on construction for this worker
        //   -- request are public
        //   -- do not persistent this worker's state
        //   -- state does not need to be indexed
        //   -- state type is SaveConfigWorkerState
        //   -- workers is *not* synchronized
        super.setPublic(true);
        super.setPersisted(false);
        super.setIndexed(false);
        super.setStateClass(SaveConfigWorkerState.class);
        super.setSynchronized(false);
    }

    @Override
    public void onPost(RestOperation request) {
        // If eager, saveConfig immediately, else complete now and save later
        SaveConfigWorkerState postedState = request.getTypedBody(SaveConfigWorkerState.class);
        // A null body, a missing eager field or eager false all take the deferred path; for
        // example, a body of {} defers the save.
        if (postedState != null && postedState.eager != null && postedState.eager.booleanValue()) {
            saveConfigNow(request);
        } else {
            // The caller is answered before any save runs, so it never learns whether the deferred
            // save succeeds.
            request.complete();
            saveConfigInTheFuture();
        }
    }

    /* (non-Javadoc)
     * @see com.f5.rest.common.RestWorker#onShutdown()
     */
    @Override
    public void onShutdown() {
        // check that a scheduled task is really waiting
        synchronized (SCHED_TASK_LOCK) {
            // With no deferred save pending there is nothing unsaved to flush, so shutdown runs no
            // command.
            if (FUTURE_SAVE_TASK == null) {
                return;
            }
        }
        // fire a save command here because we are shutting down
        LOGGER.info("MCP save: executing on shutdown");
        // Passing null means the result is only logged, since no request is waiting.
        executeSaveCommand(null);

    }

    private static void saveConfigNow(RestOperation request) {
        saveConfig(false, request);
    }

    private static void saveConfigInTheFuture() {
        synchronized (SCHED_TASK_LOCK) {
            // Coalesces requests: three non-eager POSTs within 60 seconds produce one save.
            if (FUTURE_SAVE_TASK != null) {
                // dont reschedule, a future save is already pending
                return;
            }
            Runnable scheduledSaveAction = getEventualRunnable();
            FUTURE_SAVE_TASK = SCHED_TASK_MGR.scheduleTaskOnce(scheduledSaveAction, SAVE_CONFIG_TIME_MS);
        }
    }

    /**
     * Clears the pending marker under SCHED_TASK_LOCK but runs the save outside it, so other POSTs
     * are not blocked while the shell command runs.
     */
    private static void saveConfig(boolean isScheduled, RestOperation request) {
        synchronized (SCHED_TASK_LOCK) {
            if (FUTURE_SAVE_TASK != null) {
                if (!isScheduled) {
                    LOGGER.fine("MCP save: executing on-demand save");
                    try {
                        // we got a save request so we cancel the future task (if it really isnt running already)
                        FUTURE_SAVE_TASK.cancel();
                        LOGGER.fine("MCP save: cancelled future save to process an on-demand");
                    } catch (Exception ex) {
                        LOGGER.infoFmt("MCP save: attempt to cancel future save failed because %s",
                            RestHelper.throwableStackToString(ex));
                    }
                } else {
                    LOGGER.fine("MCP save: executing scheduled save");
                }
                // Cleared in both branches so that the next non-eager POST schedules a fresh
                // deferred save.
                FUTURE_SAVE_TASK = null;
            }
        }

        if (isScheduled) {
            executeSaveCommand(null);
        } else {
            // Zero delay hands the eager save to a scheduler thread, so onPost returns without
            // waiting on the shell; executeSaveCommand later completes or fails this request.
            SCHED_TASK_MGR.scheduleTaskOnce(getEagerRunnable(request), 0);
        }

    }

    private static void executeSaveCommand(RestOperation request) {
        SystemShellHelper.CommandState retState = null;

        synchronized (SAVE_CMD_LOCK) {
            LOGGER.fine("MCP save: begin execute");
            retState = SystemShellHelper.execute(TMSH_COMMAND_SAVE_CONFIG);
        }
        // An errorCode of 0 counts as success; any other value is logged with the captured error,
        // and that error fails the request.
        if (retState.errorCode == 0) {
            LOGGER.fine("MCP save: completed execute");
            if (request != null) {
                request.complete();
            }
        } else {
            LOGGER.severeFmt(
                    "MCP save: failed execute - ret: %s  error: %s",
                    retState.errorCode,
                    RestHelper.throwableStackToString(
                            retState.error));

            if (request != null) {
                request.fail(retState.error);
            }
        }
    }

    private static Runnable getEventualRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // Catching Throwable keeps a failure from escaping into the scheduler thread; it
                // is only logged.
                try {
                    saveConfig(true, null);
                } catch (Throwable t) {
                    LOGGER.severeFmt("MCP save: unhandled exception: %s",
                        RestHelper.throwableStackToString(t));
                }
            }

        };
    }

    private static Runnable getEagerRunnable(RestOperation request) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    executeSaveCommand(request);
                } catch (Throwable t) {
                    LOGGER.severeFmt("MCP save: unhandled exception: %s",
                        RestHelper.throwableStackToString(t));
                }
            }

        };
    }

}

package com.f5.rest.workers.analytics;

import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestThreadManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.TimerTask;

import org.joda.time.DateTime;

/**
 * This class has utility methods to store the JsonObject of parsed items into
 * activeEC and then store the activeEC into storage via EventAggregatorWO
 */
public class ParsedLogCommitter {

    /**
     * activeContainer and commitDelayedTask are guarded by the listener's monitor. That lock only
     * holds if every caller passes the same listener.
     */
    private EventItemContainer activeContainer;
    private EventAggregationState params;
    private TimerTask commitDelayedTask;
    private EventAggregationWorker parentWorker;
    /**
     * The longest time the first uncommitted entry waits when the count threshold is not reached.
     */
    public static final int DELAY_COMMIT_INTERVAL_MILLIS = 500;

    public ParsedLogCommitter(EventAggregationState state,
            EventAggregationWorker workerReference) {
        this.params = state;
        this.parentWorker = workerReference;
        this.activeContainer = workerReference.createOrReplaceActiveContainer();
    }

    /**
     * add the events from the container to the activeContainer
     * 
     * @param container
     * @param listener
     */
    public void commitEventItemContainer(EventItemContainer container,
            LogListener listener) {
        JsonParser parser = new JsonParser();
        for (Object item : container.items) {
            // Each item must be a String holding a JSON object. Anything else throws
            // ClassCastException, a parse error, or IllegalStateException from getAsJsonObject.
            String itemString = (String) item;
            JsonObject jsonObject = parser.parse(itemString).getAsJsonObject();
            commitParsedEntry(jsonObject, listener);
        }
    }

    /**
     * Adds a parsed entry to the active container and commits it once the
     * item count threshold is reached.
     * 
     * @param jsonObject
     * @param listener
     */
    public void commitParsedEntry(JsonObject jsonObject, LogListener listener) {
        if (jsonObject == null) {
            return;
        }
        if (listener == null) {
            parentWorker.getLogger().severe(
                    "Sync object is null, cannot commit the log.");
            return;
        }

        jsonObject.addProperty("eventConversionDateTime",
                new DateTime(DateTime.now()).toString());
        boolean commit = false;
        synchronized (listener) {
            activeContainer.items.add(jsonObject);
            // The add and the threshold check happen under one lock, so exactly the caller that
            // reaches the threshold sees commit as true.
            commit = activeContainer.items.size() >= params.itemCountCommitThreshold;
            scheduleDelayedCommit(commit, listener);
        }
        // The commit runs outside the lock; commitEvents takes the lock again itself.
        if (commit) {
            commitEvents(listener);
            return;
        }
    }

    /**
     * This will schedule the commit job if the item count in the container is
     * less than the threshold or other wise if there is no previous schedule.
     * The scheduler will be cancelled once the commit of container is done
     * 
     * @param commitNow
     * @param listener
     */
    private void scheduleDelayedCommit(boolean commitNow,
            final LogListener listener) {
        // At most one delayed task exists at a time. Later entries ride on it, so the timer runs
        // from the first entry, not the latest.
        if (!commitNow && commitDelayedTask == null) {
            commitDelayedTask = this.parentWorker
                    .scheduleTaskOnce(new Runnable() {
                        @Override
                        public void run() {
                            parentWorker.getLogger().info(
                                    "Performing delayed commit");
                            // If a threshold commit has already emptied the container,
                            // commitEvents just returns.
                            commitEvents(listener);
                        }
                    }, DELAY_COMMIT_INTERVAL_MILLIS);
        } else {
            // Either commit immediately or delayed commit has been scheduled
            return;
        }
    }

    /**
     * This will create a new object for active container from the
     * createOrReplaceAC method and executes a runnable to this that will commit
     * the previous container via handlePut. If the active container is empty
     * there is no point in committing it
     * 
     * @param listener
     */
    public void commitEvents(final LogListener listener) {
        if (listener == null) {
            parentWorker.getLogger().warning(
                    "Sync object is null while committing the log.");
            throw new IllegalArgumentException("syncObject cannot be null");
        }
        final EventItemContainer c;
        synchronized (listener) {
            c = this.activeContainer;
            // An empty container is left in place, and any scheduled task stays scheduled.
            if (c.items.isEmpty()) {
                return;
            }
            // The swap happens under the lock, so c belongs to this commit alone and later entries
            // go to the new container.
            this.activeContainer = this.parentWorker
                    .createOrReplaceActiveContainer();
            // The pending delayed commit is no longer needed because its entries are already in c.
            if (commitDelayedTask != null) {
                commitDelayedTask.cancel();
                commitDelayedTask = null;
            }
        }

        // handlePut runs on the non-blocking pool, off the caller's thread and outside the lock.
        // Its outcome is not observed.
        RestThreadManager.getNonBlockingPool().execute(new Runnable() {
            @Override
            public void run() {
                parentWorker.handlePut(c, RestOperation.create());
            }
        });
    }

}

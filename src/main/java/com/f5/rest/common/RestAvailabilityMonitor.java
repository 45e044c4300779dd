/*
 * Tracks whether a set of resource URIs is available by sending a GET to each resource's
 * "/available" path, or by completing at once when RestServer reports the worker available, and
 * records each result in a state map keyed by URI string. A root monitor checks only when an
 * all-available completion is set; a child monitor starts its parent and then schedules its own
 * checks. It copies its resources into the parent and skips a resource whose parent entry was
 * updated within the current minimum interval. Each round counts down a shared AtomicInteger, and
 * the last result of a round decides whether all resources are available. That result completes
 * the handler once, stops a non-periodic monitor or fails it at the timeout, and schedules the
 * next round. The delay between rounds starts small and doubles until it reaches the configured
 * interval.
 */
package com.f5.rest.common;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class RestAvailabilityMonitor {

    /**
     * Fifteen minutes is 900,000,000 microseconds, measured from start() and enforced only for
     * non-periodic monitors.
     */
    public static final long DEFAULT_ALL_AVAILABLE_TIMEOUT_MICROS = TimeUnit.MINUTES.toMicros(15);
    private static RestLogger LOGGER = new RestLogger(RestAvailabilityMonitor.class, "");
    /**
     * With these defaults the delays run 15, 30, 60, 120, 240, 480 and 960 ms, then stay at 1000
     * ms.
     */
    public static long DEFAULT_INTERVAL_MILLIS = 1000;
    public static long INITIAL_INTERVAL_MILLIS = 15;
    /**
     * Entries are keyed by resourceUri string; callers only ever see clones of this object through
     * getState().
     */
    private final RestAvailabilityMonitorState state = new RestAvailabilityMonitorState();

    /**
     * Completed at most once and then cleared; on timeout it is failed instead and also cleared.
     */
    private CompletionHandler<Void> allAvailableCompletion;
    private long allAvailableTimeoutMicros = DEFAULT_ALL_AVAILABLE_TIMEOUT_MICROS;
    private long intervalMillis = DEFAULT_INTERVAL_MILLIS;
    private long initialIntervalMillis = INITIAL_INTERVAL_MILLIS;
    private boolean isPeriodic;
    /**
     * Receives a copy of each of this monitor's resources and serves as the source of last-update
     * timestamps during checks.
     */
    private RestAvailabilityMonitor parent;
    private boolean isStarted;
    private long startTimeMicros;

    public static RestAvailabilityMonitor create(URI... resources) {
        return new RestAvailabilityMonitor(resources);
    }

    /**
     * A null array is ignored and null elements are skipped, whereas addResource throws on null;
     * no parent exists yet, so nothing is forwarded.
     */
    private RestAvailabilityMonitor(URI[] resources) {
        this.state.entries = new HashMap<>();
        if (resources == null) {
            return;
        }

        for (URI resource : resources) {
            if (resource == null) {
                continue;
            }

            addResourceImpl(resource, null);
        }
    }

    /**
     * This is the time any entry has in the service monitor to become available
     * after which monitor self shuts down.
     */
    public RestAvailabilityMonitor setAllAvailableTimeoutSeconds(long seconds) {
        // For example, 60 seconds becomes 60,000,000 microseconds.
        this.allAvailableTimeoutMicros = seconds * 1000 * 1000;
        return this;
    }

    /**
     * Adding a URI that is already present replaces its entry, which resets it to unavailable and
     * drops any toggle task set on the old entry.
     */
    private synchronized void addResourceImpl(URI resource, RestOperation opTemplate) {
        if (resource == null) {
            throw new IllegalArgumentException("resource");
        }

        RestAvailabilityMonitorState.RestAvailabilityEntry e = this.state.new RestAvailabilityEntry();
        e.lastUpdateTimestampMicros = 0;
        e.resourceUri = resource.toString();
        e.isAvailable = false;
        e.operationTemplate = opTemplate;
        this.state.entries.put(e.resourceUri, e);

        if (this.parent == null) {
            return;
        }

        this.parent.addResource(resource, opTemplate);

    }

    public RestAvailabilityMonitor addResources(Collection<URI> resources) {
        for (URI resource : resources) {
            addResource(resource, null);
        }
        return this;
    }

    public RestAvailabilityMonitor addResource(URI resource) {
        addResource(resource, null);
        return this;
    }

    public RestAvailabilityMonitor addResource(URI resource, RestOperation operationTemplate) {
        addResourceImpl(resource, operationTemplate);
        return this;
    }

    /**
     * Only this monitor's map changes; a copy held by the parent stays, and a null resource throws
     * NullPointerException from toString().
     */
    public synchronized RestAvailabilityMonitor removeResource(URI resource) {
        this.state.entries.remove(resource.toString());
        return this;
    }

    /**
     * May be called only once and only before start(); stop() clears the parent, so it can be set
     * again after stopping.
     */
    public synchronized RestAvailabilityMonitor setParent(RestAvailabilityMonitor parent) {
        if (parent == null) {
            throw new IllegalArgumentException("parent");
        }

        if (this.parent != null) {
            throw new IllegalStateException("Parent already set");
        }
        if (this.isStarted) {
            throw new IllegalStateException("Already started");
        }

        this.parent = parent;

        for (RestAvailabilityMonitorState.RestAvailabilityEntry e : this.state.entries.values()) {

            try {
                // A stored URI string that fails to parse again is skipped silently.
                parent.addResource(new URI(e.resourceUri), e.operationTemplate);
            } catch (URISyntaxException ex) {
            }

        }

        return this;
    }

    public RestAvailabilityMonitor setMonitorInterval(long intervalMillis) {
        this.intervalMillis = intervalMillis;
        return this;
    }

    /**
     * The resource must already be added; the task runs whenever that entry's availability flips.
     */
    public synchronized RestAvailabilityMonitor setAvailabilityToggleTask(URI resource,
            Runnable task) {

        if (resource == null) {
            throw new IllegalArgumentException("resource");
        }

        RestAvailabilityMonitorState.RestAvailabilityEntry entry = this.state.entries.get(resource
                .toString());

        if (entry == null) {
            throw new IllegalArgumentException("resource");
        }

        entry.setAvailabilityToggleTask(task);

        return this;
    }

    /**
     * Once started, the handler can be replaced only on a periodic monitor.
     */
    public RestAvailabilityMonitor setAllAvailableCompletion(CompletionHandler<Void> completion) {
        if (this.isStarted && !isPeriodic()) {
            throw new IllegalStateException("Already started");
        }

        this.allAvailableCompletion = completion;
        return this;
    }

    /**
     * Repeated calls do nothing. A root runs its first round immediately, but only if a completion
     * is set. A child starts its parent and schedules its first round after the initial interval.
     */
    public synchronized void start() {
        if (this.isStarted) {
            return;
        }

        this.isStarted = true;
        this.startTimeMicros = RestHelper.getNowMicrosUtc();

        if (this.parent != null) {
            this.parent.start();
        } else {
            if (this.allAvailableCompletion == null) {
                return;
            }

            checkAvailability();
            return;
        }

        scheduleCheck();
    }

    /**
     * A check already scheduled still runs once, but scheduleCheck() will not queue another while
     * isStarted is false.
     */
    public synchronized void stop() {
        this.isStarted = false;
        this.parent = null;
    }

    private synchronized void scheduleCheck() {
        if (this.isStarted == false) {
            return;
        }

        // Uses the smaller value, then doubles the initial interval while it is below the target,
        // so the delay grows until it caps at intervalMillis.
        long interval = Math.min(this.initialIntervalMillis, this.intervalMillis);

        if (this.initialIntervalMillis < this.intervalMillis) {
            this.initialIntervalMillis *= 2;
        }

        RestThreadManager.getBlockingSchedulePool().schedule(new Runnable() {
            @Override
            public void run() {
                checkAvailability();
            }
        }, interval, TimeUnit.MILLISECONDS);

    }

    /**
     * One counter is shared by every entry of the round; with no entries nothing decrements it, so
     * no completion fires and no further round is scheduled.
     */
    public synchronized void checkAvailability() {

        final AtomicInteger remaining = new AtomicInteger(this.state.entries.size());

        for (RestAvailabilityMonitorState.RestAvailabilityEntry e : this.state.entries.values()) {
            try {
                checkAvailability(e, remaining);
            } catch (Exception ex) {
                // An exception from a single entry is logged and counted as unavailable, so the
                // round can still finish.
                LOGGER.infoFmt("Remaining:%s URI:%s Threw:%s", remaining.get(), e.resourceUri,
                        ex.getMessage());
                updateResourceEntryAndReschedule(e, remaining, false);
            }
        }
    }

    private void checkAvailability(final RestAvailabilityMonitorState.RestAvailabilityEntry entry,
            final AtomicInteger remaining) {
        final long nowMicros = RestHelper.getNowMicrosUtc();
        // The threshold in microseconds follows the current delay; for example, 15 ms gives 15,000
        // µs.
        final long minIntervalBeforeNextCheckMicros = Math.min(this.initialIntervalMillis * 1000,
                this.intervalMillis * 1000);

        long entryLastUpdateMicros = entry.lastUpdateTimestampMicros;
        // With a parent, freshness comes from the parent's entry in a getState() snapshot, so a
        // resource recently checked through the parent is not queried again.
        if (this.parent != null) {
            String resourceUri = entry.resourceUri;
            RestAvailabilityMonitorState.RestAvailabilityEntry parentEntry = this.parent.getState().entries
                    .get(resourceUri);
            entryLastUpdateMicros = parentEntry.lastUpdateTimestampMicros;
        }

        // A recent entry keeps its last availability but still counts down, so the round
        // completes.
        if (nowMicros - entryLastUpdateMicros < minIntervalBeforeNextCheckMicros) {
            // checked recently; keep the last known availability
            updateResourceEntryAndReschedule(entry, remaining, entry.isAvailable);
            return;
        }

        // clone the template we were passed.
        RestOperation get = entry.operationTemplate != null ? (RestOperation) entry.operationTemplate
                .clone() : RestOperation.create();

        // Success marks the entry available and failure marks it unavailable; both paths go
        // through the same countdown.
        get.setCompletion(new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                updateResourceEntryAndReschedule(entry, remaining, true);
            }

            @Override
            public void failed(Exception e, RestOperation request) {
                updateResourceEntryAndReschedule(entry, remaining, false);
            }
        });

        try {
            // For example, a resource "/a/b" is probed at "/a/b/available".
            get.setUri(new URI(entry.resourceUri + "/available"));
        } catch (Exception ex) {
            // The URI error is reported through the operation's fail path, and no request is sent.
            get.fail(ex);
            return;
        }

        // When the server reports the worker available, the operation completes here instead of
        // being sent.
        if (RestServer.checkIsWorkerAvailable(get.getUri())) {
            get.complete();
        } else {
            get.clearRetriesRemaining();
            RestRequestSender.sendGet(get);
        }
    }

    /**
     * Entries are copied one by one, so changes to the snapshot never reach this monitor; the
     * toggle task and template references are shared with the copies.
     */
    public synchronized RestAvailabilityMonitorState getState() {
        return (RestAvailabilityMonitorState) this.state.clone();
    }

    private synchronized void updateResourceEntryAndReschedule(
            RestAvailabilityMonitorState.RestAvailabilityEntry finalEntry,
            AtomicInteger remaining, boolean isAvailable) {
        boolean current = finalEntry.isAvailable;
        finalEntry.isAvailable = isAvailable;

        // The toggle task runs only on a real change, and its exceptions are logged so the
        // countdown below still happens.
        if (current != isAvailable) {
            Runnable task = finalEntry.getAvailabilityToggleTask();

            if (task != null) {
                LOGGER.fine(String.format("Entry changed availability:%s is now %s ",
                        finalEntry.resourceUri, isAvailable));
                try {
                    task.run();
                } catch (Exception e) {
                    LOGGER.warning(e.toString());
                }
            }
        }

        // Only the timestamp is passed to the parent, merged there with max.
        if (this.parent != null) {
            this.parent.updateResourceEntry(finalEntry);
        }

        // Only the result that brings the counter to zero evaluates the whole round.
        if (remaining.decrementAndGet() != 0) {
            return;
        }

        int count = 0;
        for (RestAvailabilityMonitorState.RestAvailabilityEntry e : this.state.entries.values()) {
            if (e.isAvailable) {
                count++;
            }
        }

        if (count == this.state.entries.size()) {
            this.state.areAllResourcesAvailable = true;

            // A non-periodic monitor stops before its handler is fired, so no further rounds
            // follow.
            if (isPeriodic() == false) {
                stop();
            }

            if (this.allAvailableCompletion != null) {
                // take the handler so it is completed only once
                final CompletionHandler<Void> completion = this.allAvailableCompletion;
                this.allAvailableCompletion = null;
                // The handler runs on the non-blocking pool, not under this monitor's lock.
                RestThreadManager.getNonBlockingPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        completion.completed(null);
                    }
                });
            }

            if (isPeriodic() == false) {
                return;
            }
        } else {
            this.state.areAllResourcesAvailable = false;
        }

        long nowMicros = RestHelper.getNowMicrosUtc();
        // At timeout the failure is called while the lock is held, with a message such as
        // "Unavailable: /a, /b".
        if (isPeriodic() == false) {
            if (nowMicros - this.startTimeMicros >= this.allAvailableTimeoutMicros) {
                if (this.allAvailableCompletion != null) {
                    String description = getMonitorFailureDescription();
                    this.allAvailableCompletion.failed(new TimeoutException(description), null);
                    this.allAvailableCompletion = null;
                }
                stop();
                return;
            }
        }

        // Reached when not all resources are available before the deadline, or on every round of a
        // periodic monitor.
        scheduleCheck();

    }

    /**
     * URIs unknown here are ignored; max keeps the timestamp from ever moving backwards.
     */
    private synchronized void updateResourceEntry(RestAvailabilityMonitorState.RestAvailabilityEntry otherEntry) {
        RestAvailabilityMonitorState.RestAvailabilityEntry entry = this.state.entries
                .get(otherEntry.resourceUri);

        if (entry == null) {
            return;
        }

        entry.lastUpdateTimestampMicros = Math.max(entry.lastUpdateTimestampMicros,
                otherEntry.lastUpdateTimestampMicros);
    }

    public boolean isPeriodic() {
        return this.isPeriodic;
    }

    public RestAvailabilityMonitor setPeriodic(boolean isPeriodic) {
        this.isPeriodic = isPeriodic;
        return this;
    }

    /**
     * Lists the unavailable URIs, separated by commas, in map iteration order.
     */
    private String getMonitorFailureDescription() {
        StringBuilder builder = new StringBuilder("Unavailable: ");
        boolean needComma = false;
        for (RestAvailabilityMonitorState.RestAvailabilityEntry entry : this.state.entries
                .values()) {
            if (entry.isAvailable == false) {
                if (needComma) {
                    builder.append(", ");
                }
                builder.append(entry.resourceUri);
                needComma = true;
            }
        }
        String description = builder.toString();
        return description;
    }

}

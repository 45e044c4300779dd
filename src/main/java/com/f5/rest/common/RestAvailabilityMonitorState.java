package com.f5.rest.common;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the state of a RestAvailabilityMonitor. Operations that use
 * it to communicate with an existing monitor task need to be aware that a
 * monitor task can only go forward and update the state but it will never
 * change an instance of this object that it handed out. Consider each instance
 * of this class "an immutable snapshot".
 */
public class RestAvailabilityMonitorState {

    public class RestAvailabilityEntry {
        public String resourceUri;
        public long lastUpdateTimestampMicros;
        public boolean isAvailable;

        /**
         * used to formulate an operation (e.g to add auth headers) but monitor
         * will use this operation to do a GET on the available URI
         */
        RestOperation operationTemplate;

        private Runnable availabilityToggleTask;

        /**
         * Entries are equal when their resource URIs match.
         */
        @Override
        public boolean equals(Object other) {

            if (other == null) {
                return false;
            }

            // Matches the exact class only, so an instance of a subclass never equals an entry.
            if (other.getClass() != RestAvailabilityEntry.class) {
                return false;
            }

            RestAvailabilityEntry otherEntry = (RestAvailabilityEntry) other;

            // equals and hashCode both depend only on resourceUri, so that field must be set
            // before the entry goes into a hashed collection.
            return otherEntry.resourceUri.equals(this.resourceUri);
        }

        @Override
        public Object clone() {
            // The toggle task and operation template are shared with the copy, not duplicated.
            RestAvailabilityEntry clone = new RestAvailabilityEntry();
            clone.availabilityToggleTask = this.availabilityToggleTask;
            clone.isAvailable = this.isAvailable;
            clone.lastUpdateTimestampMicros = this.lastUpdateTimestampMicros;
            clone.operationTemplate = this.operationTemplate;
            clone.resourceUri = this.resourceUri;
            return clone;
        }

        @Override
        public int hashCode() {
            return this.resourceUri.hashCode();
        }

        Runnable getAvailabilityToggleTask() {
            return this.availabilityToggleTask;
        }

        void setAvailabilityToggleTask(Runnable availabilityToggleTask) {
            this.availabilityToggleTask = availabilityToggleTask;
        }
    }

    public Map<String, RestAvailabilityEntry> entries;
    public boolean areAllResourcesAvailable;

    @Override
    public Object clone() {
        RestAvailabilityMonitorState clone = new RestAvailabilityMonitorState();

        // A state with no map is copied as empty, and areAllResourcesAvailable is left false.
        if (this.entries == null) {
            return clone;
        }

        clone.areAllResourcesAvailable = this.areAllResourcesAvailable;
        // A fresh map of copied entries, so later monitor updates do not show in a snapshot
        // already handed out.
        clone.entries = new HashMap<String, RestAvailabilityEntry>(this.entries.size());
        for (RestAvailabilityEntry e : this.entries.values()) {
            clone.entries.put(e.resourceUri, (RestAvailabilityEntry) e.clone());
        }
        return clone;
    }
}

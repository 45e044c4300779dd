/*
 * Keeps named numeric stats in a concurrent map, creating entries on first use. Each real change
 * stamps the stat and bumps the object's generation and timestamp.
 */
package com.f5.rest.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RestWorkerExampleStats extends RestWorkerState {
    public Map<String, ExampleStat> entries = new ConcurrentHashMap<String, ExampleStat>();

    public RestWorkerExampleStats() {
        super();
        this.generation = 0;
        this.lastUpdateMicros = RestHelper.getNowMicrosUtc();
    }

    public void updateStat(String name, double value) {
        updateStat(name, value, null);
    }

    public void updateStat(String name, double value, String description) {
        ExampleStat stat = getOrAllocateStat(name);
        // Writes that change nothing are dropped without touching generation. The lastUpdateMicros
        // > 0 test forces the first write through even when it matches.
        if (stat.lastUpdateMicros > 0 && stat.value.doubleValue() == value && RestHelper.stringEquals(stat.description, description)) {
            // no need to set same value
            return;
        }
        stat.value = value;
        stat.description = description;
        stat.lastUpdateMicros = RestHelper.getNowMicrosUtc();
        updateGenerationAndTimestamp();
    }

    public ExampleStat getOrAllocateStat(String name) {
        ExampleStat stat = this.entries.get(name);
        if (null != stat) {
            return stat;
        }

        // Re-checking under the lock stops two racing callers from each putting a different stat,
        // which would lose one caller's updates.
        synchronized (this) {
            stat = this.entries.get(name);
            if (null == stat) {
                stat = new ExampleStat(0.0);
                this.entries.put(name, stat);
            }
        }

        return stat;
    }

    public ExampleStat getStat(String name) {
        return this.entries.get(name);
    }

    public void updateGenerationAndTimestamp() {
        // The lock keeps concurrent increments from being lost, since ++ is not atomic.
        synchronized (this) {
            this.generation++;
        }

        this.lastUpdateMicros = RestHelper.getNowMicrosUtc();
    }
}

package com.f5.rest.common;

import com.f5.rest.common.RestHelperOData.SimpleFilterExpresssion;
import com.f5.rest.common.RestOperation.RestMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Abstraction of a hashtable that tracks named statistics for a worker.
 * Stat values should be floating point supporting both integral and fractional values.
 *
 */
public class RestWorkerStats extends RestWorkerState {
    /**
     * Appended to a method's string form to name its moving-average stat, for example
     * "GET-MOVING-AVG-TIME-MINUTE".
     */
    public static final String MOVING_AVERAGE_SUFFIX = "-MOVING-AVG-TIME-MINUTE";

    // These values provide a default for the time period of a moving average. The defaults correspond to a
    // 60 second bucket, broken down in to 10 second chunks
    private static long MOVING_AVERAGE_BUCKET_WINDOW_PER_BUCKET_MICROSECONDS = TimeUnit.SECONDS.toMicros(10);
    private static int MOVING_AVERAGE_BUCKET_COUNT = 6;

    /**
     * These maps are built once at class load, with one entry per RestMethod, so the names and
     * descriptions are not rebuilt on every request.
     */
    private static Map<RestOperation.RestMethod, String> counterDescriptionByMethod = initalizeCounterDescriptionByMethod();
    private static Map<RestOperation.RestMethod, String> movingAverageNamesByMethod = initalizeMovingAverageNamesByMethod();
    private static Map<RestOperation.RestMethod, String> movingAverageDescriptionByMethod = initalizeMovingAverageDescriptionByMethod();

    private static Map<RestOperation.RestMethod, String> initalizeCounterDescriptionByMethod() {
        Map<RestMethod, String> map = new HashMap<>();
        for (RestMethod method : RestMethod.values()) {
            map.put(method, "Counter" + " for " + method.toString());
        }
        return map;
    }

    private static Map<RestOperation.RestMethod, String> initalizeMovingAverageNamesByMethod() {
        Map<RestMethod, String> map = new HashMap<>();
        for (RestMethod method : RestMethod.values()) {
            map.put(method, method.toString() + MOVING_AVERAGE_SUFFIX);
        }
        return map;
    }

    private static Map<RestOperation.RestMethod, String> initalizeMovingAverageDescriptionByMethod() {
        Map<RestMethod, String> map = new HashMap<>();
        for (RestMethod method : RestMethod.values()) {
            map.put(method, "Average runtime in microseconds for" + " " + method.toString());
        }
        return map;
    }

    /**
     * GET requests with query parameters are counted and timed under these separate names, apart
     * from plain GET.
     */
    public static final String GET_WITH_QUERY_PARAMS = RestOperation.RestMethod.GET.toString() + "withQueryParams";
    public static final String GET_WITH_QUERY_PARAMS_MOVING_AVERAGE = RestOperation.RestMethod.GET.toString()
            + "withQueryParams"
            + MOVING_AVERAGE_SUFFIX;

    public static class PostStatsRequest {
        public List<PatchStatRequest> stats;
    }

    public static class DeleteStatsRequest {
        public List<String> statNames;
    }

    public static class PatchStatRequest extends Stat {
        public String name;

        public PatchStatRequest() {
            super();
        }

        public PatchStatRequest(double value) {
            super(value);
        }

        /**
         * Reference to the source service that published the stat.
         */
        public RestReference sourceReference;
    }

    public Map<String, Stat> entries;

    /**
     * Used for moving average calculations. The map is transient since there is no need to serialize the buckets
     * along with the stats as they just represent the inter process state used until the appropriate average is computed.
     */
    private final transient Map<String, MovingAverageDouble> movingAverages;

    public RestWorkerStats() {
        super();
        // Concurrent map, so readers such as getStat and getStatValue need no lock.
        this.entries = new ConcurrentHashMap<>();
        // Plain map. In this class it is touched only inside the synchronized updateStat.
        this.movingAverages = new HashMap<>();
        this.generation = 0L;
        this.lastUpdateMicros = RestHelper.getNowMicrosUtc();
    }

    public boolean removeStat(String name) {
        if (null == name) {
            return false;
        }

        // Locks the same monitor that getOrAllocateStat uses for inserts.
        synchronized (this.entries) {
            Stat removedStat = this.entries.remove(name);
            if (null != removedStat) {
                return true;
            }

            return false;
        }
    }

    public void updateGenerationAndTimestamp() {
        // The generation is bumped under the instance lock, the same monitor as the synchronized
        // updateStat. The timestamp is written outside the lock.
        synchronized (this) {
            this.generation++;
        }
        this.lastUpdateMicros = RestHelper.getNowMicrosUtc();
    }

    /**
     * Update statistic with new absolute value
     * 
     * @param name name of the stat
     * @param value new value of the stat
     */
    public void updateStat(String name, double value) {
        updateStat(RestWorker.StatUpdateType.BASIC, name, value, null, null, 0);
    }

    /**
     * Update statistic with new values (along with description string)
     * 
     * @param name name of the stat
     * @param value new value of the stat
     * @param description description of the stat
     */
    public void updateStat(String name, double value, String description) {
        updateStat(RestWorker.StatUpdateType.BASIC, name, value, description, null, 0);
    }

    /**
     * Update statistic relative to current value. The new value is the current value plus the given delta.
     * 
     * @param name name of the stat
     * @param delta positive or negative value
     */
    public void updateRelativeStat(String name, double delta) {
        updateStat(RestWorker.StatUpdateType.RELATIVE, name, delta, null, null, 0);
    }

    /**
     * Update relative statistic relative to current value. The new value is the current value plus the given delta.
     * 
     * @param name name of the stat
     * @param delta positive or negative value
     * @param description description of the stat
     */
    public void updateRelativeStat(String name, double delta, String description) {
        updateStat(RestWorker.StatUpdateType.RELATIVE, name, delta, description, null, 0);
    }

    /**
     * Update moving average statistic. The new value is the current
     * average created from the provided samples.
     *
     * @param name name of the stat
     * @param delta sample value to add to the moving average
     * @param description description of the stat
     */
    public void updateMovingAverageStat(String name, double delta, String description) {
        updateStat(RestWorker.StatUpdateType.MOVING_AVERAGE, name, delta, description, null, 0);
    }

    /**
     * Update the description of a statistic and clear its value.
     *
     * @param name name of the stat
     * @param description description of the stat
     */
    public void updateStat(String name, String description) {
        updateStat(null, name, null, description, null, 0);
    }

    /**
     * Most general method to update statistic
     * 
     * @param updateType whether an update is absolute vs. relative
     * @param name name of the stat
     * @param description optional description of the stat
     * @param value stat value update (absolute vs. relative)
     * @param statInfoReference optional reference to another resource to get more info on the stat
     */
    public synchronized void updateStat(
            RestWorker.StatUpdateType updateType,
            String name,
            Double value,
            String description,
            RestReference statInfoReference,
            long lastUpdateMicros) {
        // The stat is allocated before the argument check, so a rejected call still leaves a
        // zero-valued entry under this name.
        Stat stat = getOrAllocateStat(name);

        if (value == null && updateType != null) {
            throw new IllegalArgumentException("Missing value for updateType of " + updateType);
        }

        // A repeated description-only update is dropped before the generation bump, so it changes
        // neither the generation nor any timestamp. Only stats with a positive timestamp are
        // compared.
        if (stat.lastUpdateMicros > 0 && stat.updateType == null && updateType == null
                && stat.value == null && value == null
                && RestHelper.stringEquals(stat.description, description)) {
            // incoming stat update is the same as existing
            return;
        }

        // Likewise, an unchanged BASIC value with the same description is dropped without touching
        // the generation or timestamps.
        if (stat.lastUpdateMicros > 0 && stat.updateType == RestWorker.StatUpdateType.BASIC
                && stat.value != null
                && stat.value.equals(value)
                && RestHelper.stringEquals(stat.description, description)) {
            // incoming stat update is the same as existing
            return;
        }

        stat.description = description;

        // The caller's timestamp is used when it is positive. The convenience overloads pass 0, so
        // they get the current time.
        if (lastUpdateMicros > 0) {
            stat.lastUpdateMicros = lastUpdateMicros;
        } else {
            stat.lastUpdateMicros = RestHelper.getNowMicrosUtc();
        }

        stat.updateType = updateType;
        stat.statInfoReference = statInfoReference;

        if (updateType == null && value == null) {
            // if the update serializes to an empty json
            // field, and since it has no value
            // existing value should be set to null
            // so we don't accidentally make an increment/decrement
            // or some other operation on the value
            stat.value = null;
        } else if (updateType == RestWorker.StatUpdateType.BASIC) {
            stat.value = value;
        } else if (updateType == RestWorker.StatUpdateType.MOVING_AVERAGE) {
            MovingAverageDouble movingAverage = movingAverages.get(name);
            if (null == movingAverage) {
                // One averager per stat name, created on first use with 6 buckets of 10 seconds.
                movingAverage = new MovingAverageDouble(
                        MOVING_AVERAGE_BUCKET_WINDOW_PER_BUCKET_MICROSECONDS,
                        MOVING_AVERAGE_BUCKET_COUNT);
                movingAverages.put(name, movingAverage);
            }
            movingAverage.add(value);
            // The stored value is the average across all buckets, not the sample just added.
            stat.value = movingAverage.calculateAverageAllAcrossBuckets();
        } else if (updateType == RestWorker.StatUpdateType.RELATIVE) {
            // A new stat is allocated from 0.0, so two relative updates of 1 give 2.0.
            stat.value = (stat.value == null ? 0.0 : stat.value) + value;
        } else {
            throw new IllegalArgumentException("Unknown updateType:" + updateType.toString());
        }

        // Runs once per applied update. The duplicate checks above return before reaching it.
        updateGenerationAndTimestamp();
    }

    /**
     * Lock-free read first, then a recheck under the lock, so two threads racing on a new name end
     * up with the same Stat instance.
     */
    public Stat getOrAllocateStat(String name) {
        Stat stat = this.entries.get(name);
        if (null != stat) {
            return stat;
        }

        synchronized (this.entries) {
            stat = this.entries.get(name);
            if (null == stat) {
                stat = new Stat(0.0);
                this.entries.put(name, stat);
            }
        }

        return stat;
    }

    public Stat getStat(String name) {
        return this.entries.get(name);
    }

    public Double getStatValue(String name) {
        Stat stat = this.entries.get(name);
        if (null == stat) {
            return null;
        }

        return stat.value;
    }

    public void incrementRequestCountForMethod(RestMethod method, boolean hasQueryParams) {
        // Only GET is split by query parameters. Other methods with query parameters count under
        // their plain method name.
        if (!hasQueryParams || method != RestMethod.GET) {
            updateRelativeStat(method.toString(), 1, counterDescriptionByMethod.get(method));
        } else {
            updateRelativeStat(GET_WITH_QUERY_PARAMS, 1, "Counter" + " for " + "GET with query parameters");
        }
    }

    /**
     * Updates the moving average run time for the provided method. By default
     * the moving average covers 6 buckets of 10 seconds each.
     *
     * @param method the type of request operation
     * @param runTimeMicroSec run time of the request in micro seconds
     * @param hasQueryParams whether the request has query parameters
     */
    public void incrementMovingAverageRequestCountForMethod(RestMethod method, long runTimeMicroSec, boolean hasQueryParams) {
        if (!hasQueryParams || method != RestMethod.GET) {
            updateMovingAverageStat(movingAverageNamesByMethod.get(method),
                    runTimeMicroSec,
                    movingAverageDescriptionByMethod.get(method));
        } else {
            updateMovingAverageStat(GET_WITH_QUERY_PARAMS_MOVING_AVERAGE,
                    runTimeMicroSec,
                    "Average runtime for microseconds" + " " + "GET with query parameters");
        }
    }

    /**
     * Mirrors the naming used by incrementRequestCountForMethod. Returns null if nothing has been
     * recorded under that name yet.
     */
    public Double getRequestCountForMethod(RestMethod method, boolean hasQueryParams) {
        if (hasQueryParams && method == RestMethod.GET) {
            return getStatValue(GET_WITH_QUERY_PARAMS);
        }
        return getStatValue(method.toString());
    }

    public Double getRequestAverageRunTimeMethod(RestMethod method, boolean hasQueryParams) {
        if (hasQueryParams && method == RestMethod.GET) {
            return getStatValue(GET_WITH_QUERY_PARAMS_MOVING_AVERAGE);
        }
        return getStatValue(movingAverageNamesByMethod.get(method));
    }

    /**
     * Filters stats by lastUpdateMicros against expr.value, which must parse as a long or a
     * NumberFormatException is thrown. rangeStats.entries is replaced with a new map that holds
     * the same Stat objects.
     */
    public void fillInRangeStats(SimpleFilterExpresssion expr, RestWorkerStats rangeStats) {
        long value = Long.parseLong(expr.value);
        rangeStats.entries = new HashMap<String, Stat>();
        for (Entry<String, Stat> entry : this.entries.entrySet()) {
            switch (expr.op) {
            case eq:
                if (entry.getValue().lastUpdateMicros == value) {
                    rangeStats.entries.put(entry.getKey(), entry.getValue());
                }
                break;
            case ne:
                if (entry.getValue().lastUpdateMicros != value) {
                    rangeStats.entries.put(entry.getKey(), entry.getValue());
                }
                break;
            case and:
                // AND and OR throw only when at least one entry exists. With no entries, the
                // result is just an empty map.
                throw new IllegalArgumentException("AND is not a supported filter expression operator");
            case or:
                throw new IllegalArgumentException("OR is not a supported filter expression operator");
            case gt:
                if (entry.getValue().lastUpdateMicros > value) {
                    rangeStats.entries.put(entry.getKey(), entry.getValue());
                }
                break;
            case ge:
                if (entry.getValue().lastUpdateMicros >= value) {
                    rangeStats.entries.put(entry.getKey(), entry.getValue());
                }
                break;
            case lt:
                if (entry.getValue().lastUpdateMicros < value) {
                    rangeStats.entries.put(entry.getKey(), entry.getValue());
                }
                break;
            case le:
                if (entry.getValue().lastUpdateMicros <= value) {
                    rangeStats.entries.put(entry.getKey(), entry.getValue());
                }
                break;
            default:
                break;
            }
        }
    }
}

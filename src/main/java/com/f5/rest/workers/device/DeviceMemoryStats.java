/*
 * Collects used and total memory for each named memory system, along with a precomputed usage
 * ratio. It also defines the stat-name templates and the regex used to find those values in a
 * stats collection.
 */
package com.f5.rest.workers.device;

import java.util.ArrayList;
import java.util.List;

public class DeviceMemoryStats {

    /** Simple class to store various stats for a set of system memory */
    public static class MemoryStats {
        public String name;
        public Long total;
        public Long used;
        public Double usageRatio;
    }

    /**
     * Create Memory Stats Item.
     *
     * @param name The memory system name
     * @param total The total bytes available
     * @param used The number of bytes used
     *
     * @return the memory stats record for the system memory
     */
    public static MemoryStats createMemoryStatsItem(String name, long total, long used) {
        // The ratio is used/total, for example 3 of 4 gives 0.75. A total of zero or less gives
        // 0.0 instead of dividing by zero.
        MemoryStats item = new MemoryStats();
        item.name = name;
        item.total = total;
        item.used = used;

        // save usage ratio for easier health record evaluation
        item.usageRatio = item.total <= 0 ? 0.0D : ((double) item.used / item.total);
        return item;
    }

    /** Various system memory stats */
    public List<MemoryStats> systems = new ArrayList<MemoryStats>();


    /**
     * System names that fill the %s in the templates below, for example memory.sys.usageRatio.
     */
    public static final String MEMORY_SYS = "sys";
    public static final String MEMORY_TMM = "tmm";

    // the search pattern within the stats collection
    public static final String MEMORY_USAGE_RATIO_TEMPLATE = "memory.%s.usageRatio";
    /**
     * Matches the usage-ratio name for any one-word system, such as memory.tmm.usageRatio.
     */
    public static final String MEMORY_USAGE_RATIO_PATTERN = "memory\\.\\w+\\.usageRatio";

    public static final String MEMORY_TOTAL_TEMPLATE = "memory.%s.total";
    public static final String MEMORY_USED_TEMPLATE = "memory.%s.used";

    // the stat name that is publically available for other components
    public static final String MEMORY_STAT_USAGE_RATIO_TEMPLATE =
            DeviceHealthStats.PUBLIC_HEALTH_STATS_PREFIX + "memory.%s.usageRatio";
}

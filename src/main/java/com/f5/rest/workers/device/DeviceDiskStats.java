/*
 * Holds per-mount disk usage together with the stat key templates and regex patterns for it. %s
 * takes a partition name, such as those in DISK_PARTITIONS. The health and public-stat keys
 * prepend prefixes from DeviceHealthStats.
 */
package com.f5.rest.workers.device;

import java.util.ArrayList;
import java.util.List;

public class DeviceDiskStats {
    public static class MountMetrics {
        public String mount;
        public Long usedSpace;
        public Long availableSpace;
        public Double usageRatio;
    }

    /**
     * usageRatio is usedSpace divided by availableSpace rather than by total space, computed in
     * float; for example, used 30 and available 120 give 0.25. An availableSpace of zero or less
     * yields 1.0 instead of dividing.
     */
    public static MountMetrics createMountStatsItem(String mount, long usedSpace, long availableSpace) {
        MountMetrics item = new MountMetrics();
        item.mount = mount;
        item.usedSpace = usedSpace;
        item.availableSpace = availableSpace;
        item.usageRatio = (item.availableSpace <= 0) ?
                1.0 :
                (double) ((float) item.usedSpace / item.availableSpace);
        return item;
    }

    public List<MountMetrics> mounts = new ArrayList<MountMetrics>();

    public static final String DISK_USED_SPACE_TEMPLATE = "disk.%s.usedSpace";
    /**
     * The bracket is a character class of dots, word characters and plus signs, so the middle part
     * may contain dots, matching keys like disk.var.log.usedSpace.
     */
    public static final String DISK_USED_SPACE_PATTERN = "disk[\\.\\w+]+\\.usedSpace";
    public static final String DISK_AVAILABLE_SPACE_TEMPLATE = "disk.%s.availableSpace";
    public static final String DISK_AVAILABLE_SPACE_PATTERN = "disk[\\.\\w+]+\\.availableSpace";
    public static final String DISK_USAGE_RATIO_TEMPLATE = "disk.%s.usageRatio";
    public static final String DISK_USAGE_RATIO_PATTERN = "disk[\\.\\w+]+\\.usageRatio";

    public static final String DISK_HEALTH_TEMPLATE = DeviceHealthStats.HEALTH_DEVICE_SUMMARY_PREFIX + "disk.%s";

    public static final String DISK_STAT_USAGE_RATIO_TEMPLATE = DeviceHealthStats.PUBLIC_HEALTH_STATS_PREFIX
            + "disk.%s.usageRatio";
    public static final String DISK_STAT_AVAILABLE_SPACE_TEMPLATE = DeviceHealthStats.PUBLIC_HEALTH_STATS_PREFIX +
            "disk.%s.availableSpace";
    public static final String DISK_STAT_USED_SPACE_TEMPLATE = DeviceHealthStats.PUBLIC_HEALTH_STATS_PREFIX
            + "disk.%s.usedSpace";

    /**
     * var.log contains a dot, which the dotted disk patterns above accept.
     */
    public static final String[] DISK_PARTITIONS = {
            "root", "config", "usr", "shared", "var", "var.log"
    };
}

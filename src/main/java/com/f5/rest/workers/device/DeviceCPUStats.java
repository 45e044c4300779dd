/*
 * Holds per-core CPU figures and the stat key templates that name them, where %s takes a core
 * name. The health and public-stat keys prepend prefixes from DeviceHealthStats.
 */
package com.f5.rest.workers.device;

import java.util.ArrayList;
import java.util.List;

public class DeviceCPUStats {
    public static class CPUCore {
        public String name;
        public Double idle;
        public Double system;
        public Double user;
        public Double usageRatio;
    }

    /**
     * idle, system and user are stored as given, but usageRatio is divided by 100; for example, 75
     * becomes 0.75.
     */
    public static CPUCore createCPUCoreItem(String name, double idle, double system, double user, double usageRatio) {
        CPUCore item = new CPUCore();
        item.name = name;
        item.idle = idle;
        item.system = system;
        item.user = user;
        item.usageRatio = usageRatio / 100.0;
        return item;
    }

    public List<CPUCore> cores = new ArrayList<CPUCore>();

    public static final String CPU_USAGE_RATIO_TEMPLATE = "cpu.%s.usageRatio";
    /**
     * Matches keys built from CPU_USAGE_RATIO_TEMPLATE whose core name is word characters only,
     * such as cpu.cpu0.usageRatio.
     */
    public static final String CPU_USAGE_RATIO_PATTERN = "cpu\\.\\w+\\.usageRatio";
    public static final String CPU_IDLE_TEMPLATE = "cpu.%s.idle";
    public static final String CPU_SYSTEM_TEMPLATE = "cpu.%s.system";
    public static final String CPU_USER_TEMPLATE = "cpu.%s.user";

    public static final String CPU_HEALTH_TEMPLATE = DeviceHealthStats.HEALTH_DEVICE_SUMMARY_PREFIX + "cpu.%s";
    public static final String CPU_STAT_USAGE_RATIO_TEMPLATE = DeviceHealthStats.PUBLIC_HEALTH_STATS_PREFIX
            + "cpu.%s.usageRatio";
}

/*
 * Builds health items for a device from its collected metrics and folds them into one summary
 * value. updateCompletedHealthStats matches stat names against regular expressions. It appends
 * CPU, disk and memory usage ratios, clock values and an availability item to a DeviceHealthStats
 * list. updateDeviceHealth then averages the items matching the summary pattern and replaces the
 * summary item. calculateFrameworkHealth separately compares the REST framework version strings of
 * the local host and a remote host. The update methods only append, so calling them twice on one
 * list adds a second set of items.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestWorkerStats;
import com.f5.rest.workers.device.DeviceCPUStats;
import com.f5.rest.workers.device.DeviceClockStats;
import com.f5.rest.workers.device.DeviceDiskStats;
import com.f5.rest.workers.device.DeviceHealthStats;
import com.f5.rest.workers.device.DeviceMemoryStats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceGroupHealthStats {

    /**
     * Uses find, so the pattern may match anywhere in a name; cpu\.\w+\.usageRatio accepts
     * cpu.0.usageRatio and also any longer name containing it.
     */
    public static List<String> getStatNamesFromPattern(RestWorkerStats stats, String pattern) {
        List<String> statNames = new ArrayList<String>();
        Pattern p = Pattern.compile(pattern);
        for (String name : stats.entries.keySet()) {
            Matcher matcher = p.matcher(name);
            if (matcher.find()) {
                statNames.add(name);
            }
        }
        return statNames;
    }

    /**
     * Same substring matching as getStatNamesFromPattern, applied to each item's source; the
     * matched items themselves are returned.
     */
    public static List<DeviceHealthStats.HealthItem> getHealthStatsFromPattern(DeviceHealthStats healthStats, String pattern) {
        List<DeviceHealthStats.HealthItem> stats = new ArrayList<DeviceHealthStats.HealthItem>();
        Pattern p = Pattern.compile(pattern);
        for (DeviceHealthStats.HealthItem item : healthStats.items) {
            Matcher matcher = p.matcher(item.source);
            if (matcher.find()) {
                stats.add(item);
            }
        }
        return stats;
    }

    private void updateAvailabilityHealthStats(DeviceHealthStats healthStats, long lastUpdateMicros) {
        // Times are in microseconds, so 180000000 is 180 seconds. A lastUpdateMicros of 0 means no
        // update and counts as unhealthy; an update 200 s old is unhealthy and one 60 s old is
        // healthy.
        long now = RestHelper.getNowMicrosUtc();
        if (lastUpdateMicros == 0
                || now - lastUpdateMicros > 180000000L) {
            healthStats.items.add(
                    DeviceHealthStats.createHealthItem(
                            DeviceHealthStats.AVAILABILITY_STAT,
                            DeviceHealthStats.defaultUnhealthyValue,
                            "Device is not available."));
        } else {
            healthStats.items.add(DeviceHealthStats.createHealthItem(
                    DeviceHealthStats.AVAILABILITY_STAT,
                    DeviceHealthStats.defaultHealthyValue));
        }
    }

    /**
     * Drops the first and last dot segments: disk.sda.1.usageRatio gives sda.1 and
     * cpu.0.usageRatio gives 0, while names with two or fewer segments give null.
     */
    private String getItemFromStatName(String statName) {
        String[] segments = statName.split("\\.");
        if (segments.length > 2) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < segments.length - 1; i++) {
                if (i > 1) {
                    sb.append(".");
                }
                sb.append(segments[i]);
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Joins with single spaces in the collection's iteration order; an empty collection gives an
     * empty string.
     */
    public static String aggregateDescriptions(Collection<String> descriptions) {
        StringBuilder sb = new StringBuilder();
        boolean firstDescription = true;
        for (String description : descriptions) {
            if (firstDescription) {
                sb.append(description);
                firstDescription = false;
            } else {
                sb.append(" ");
                sb.append(description);
            }
        }
        return sb.toString();
    }

    private void updateHealthStats(RestWorkerStats deviceMetrics, DeviceHealthStats healthStats, String statPattern, String template) {
        for (String statName : getStatNamesFromPattern(deviceMetrics, statPattern)) {
            String item = getItemFromStatName(statName);
            Double value = deviceMetrics.getStatValue(statName);
            // Each matched stat becomes one item, named by formatting the template with the stat's
            // middle segments.
            healthStats.items.add(DeviceHealthStats.createHealthItem(String.format(template, item), value));
        }
    }

    private void updateCPUHealthStats(RestWorkerStats deviceMetrics, DeviceHealthStats healthStats) {
        updateHealthStats(deviceMetrics, healthStats, 
                "cpu\\.\\w+\\.usageRatio", DeviceCPUStats.CPU_STAT_USAGE_RATIO_TEMPLATE);
    }

    private void updateDiskHealthStats(RestWorkerStats deviceMetrics, DeviceHealthStats healthStats) {
        // The character class accepts any run of dots and word characters, so deeper names such as
        // disk.a.b.usageRatio also match.
        updateHealthStats(deviceMetrics, healthStats, 
                "disk[\\.\\w+]+\\.usageRatio", DeviceDiskStats.DISK_STAT_USAGE_RATIO_TEMPLATE);
    }

    private void updateMemoryHealthStats(RestWorkerStats deviceMetrics, DeviceHealthStats healthStats) {
        updateHealthStats(deviceMetrics, healthStats, 
                "memory\\.\\w+\\.usageRatio", DeviceMemoryStats.MEMORY_STAT_USAGE_RATIO_TEMPLATE);    
    }

    private void updateClockSkewHealthStats(RestWorkerStats deviceMetrics, DeviceHealthStats healthStats) {
        // Skew is device time minus this host's wall clock, both in milliseconds: 1000500 against
        // 1000000 gives 500, so a positive value means the device is ahead. Nothing is added when
        // the stat is missing.
        Double deviceTime = deviceMetrics.getStatValue("clock.localTimeMillis");
        if (deviceTime != null) {
            long localTime = (new Date()).getTime();
            long skew = deviceTime.longValue() - localTime;
            healthStats.items.add(DeviceHealthStats.createHealthItem(DeviceClockStats.CLOCK_STAT_LOCAL_TIME, deviceTime));
            healthStats.items.add(DeviceHealthStats.createHealthItem(DeviceClockStats.CLOCK_STAT_SKEW, skew));
        }
    }

    public static void updateDeviceHealth(DeviceHealthStats healthStats) {
        boolean error = false;
        double cumHealthValue = 0;
        int nStats = 0;
        Set<String> cumHealthDescriptions = new HashSet<String>();
        for (DeviceHealthStats.HealthItem item : getHealthStatsFromPattern(healthStats, DeviceHealthStats.HEALTH_DEVICE_SUMMARY_PATTERN)) {
            if (DeviceHealthStats.AVAILABILITY_STAT.equals(item.source)) {
                // An unavailable item resets the sum to 0 and the count to 1, discarding items
                // before it, while items after it are still added. For example, cpu 0.5,
                // availability 0 and memory 1, in that order, give 1/2 = 0.5.
                if (item.value < 1) {
                    // We know (ahem) that the device is not reachable, so clear out the cumulative health values and start again
                    error = true;
                    cumHealthDescriptions.add("Device is not available.");
                    cumHealthValue = 0;
                    nStats = 1;
                } else {
                    // Otherwise, add its value
                    cumHealthValue += item.value;
                    nStats += 1;
                }
            } else {
                if (item.value < 1) {
                    cumHealthDescriptions.add(item.description);
                    error = true;
                }
                cumHealthValue += item.value;
                nStats += 1;
            }
        }
        // Removes only the first existing summary item and stops at once, because continuing to
        // iterate a standard list after remove makes its iterator fail.
        for (DeviceHealthStats.HealthItem item : healthStats.items) {
            if (DeviceHealthStats.HEALTH_DEVICE_SUMMARY.equals(item.source)) {
                healthStats.items.remove(item);
                break;
            }
        }
        // error is set only while counting an item, so nStats is at least 1 here. When no value is
        // below 1, the summary is the default healthy value whatever the average.
        if (error) {
            healthStats.items.add(DeviceHealthStats.createHealthItem(DeviceHealthStats.HEALTH_DEVICE_SUMMARY, cumHealthValue / (double) nStats, aggregateDescriptions(cumHealthDescriptions)));
        } else {
            healthStats.items.add(DeviceHealthStats.createHealthItem(DeviceHealthStats.HEALTH_DEVICE_SUMMARY, DeviceHealthStats.defaultHealthyValue));
        }
    }

    /**
     * Returns null when the local version is unknown. Returns an unhealthy item when the remote
     * version is missing, is "error", or is older than the local one. Otherwise returns a healthy
     * item whose description is the local version.
     */
    public static DeviceHealthStats.HealthItem calculateFrameworkHealth(RestDeviceResolverDeviceState localHost, RestDeviceResolverDeviceState remoteHost) {
        if (localHost.restFrameworkVersion == null || localHost.restFrameworkVersion.equals("error")) {
            // No framework data for the host that we can do a comparison.
            return null;
        }
        if (remoteHost.restFrameworkVersion == null || remoteHost.restFrameworkVersion.equals("error")
                || isLocalFrameworkNewer(localHost.restFrameworkVersion, remoteHost.restFrameworkVersion)) {
            return DeviceHealthStats.createHealthItem(
                    DeviceHealthStats.REST_FRAMEWORK_HEALTH,
                    DeviceHealthStats.defaultUnhealthyValue,
                    String.format("Your device %s has a REST framework version of %s, " +
                            "which is out of date and requires an update to %s (your data is safe).",
                            remoteHost.deviceUri.getHost(),
                            remoteHost.restFrameworkVersion, localHost.restFrameworkVersion));
        } else {
            return DeviceHealthStats.createHealthItem(
                    DeviceHealthStats.REST_FRAMEWORK_HEALTH,
                    DeviceHealthStats.defaultHealthyValue,
                    localHost.restFrameworkVersion);
        }
    }

    private static boolean isLocalFrameworkNewer(String localFrameworkVersionRelease, String installedFrameworkVersionRelease ) {
        // Each string must contain '-': the text before the first '-' is the version and the rest
        // is the release, so a.b-c splits into a.b and c; without a '-', substring(0, -1) throws.
        String localFrameworkVersion = localFrameworkVersionRelease.substring(0, localFrameworkVersionRelease.indexOf('-'));
        String localFrameworkRelease = localFrameworkVersionRelease.substring(localFrameworkVersionRelease.indexOf('-')+1);
        String installedFrameworkVersion = installedFrameworkVersionRelease.substring(0, installedFrameworkVersionRelease.indexOf('-'));
        String installedFrameworkRelease = installedFrameworkVersionRelease.substring(installedFrameworkVersionRelease.indexOf('-')+1);

        return RestHelper.isLocalRpmNewer(localFrameworkVersion, installedFrameworkVersion,
                localFrameworkRelease, installedFrameworkRelease);
    }

    /**
     * Does nothing for null stats; the clock items appear only when the device reported its time,
     * and the availability item is always appended last.
     */
    public void updateCompletedHealthStats(DeviceHealthStats healthStats, RestWorkerStats stats) {
        if (stats != null) {
            // Fill up the health entries with the metrics values.
            healthStats.rawStats = stats;
            updateCPUHealthStats(stats, healthStats);
            updateDiskHealthStats(stats, healthStats);
            updateMemoryHealthStats(stats, healthStats);
            updateClockSkewHealthStats(stats, healthStats);
            updateAvailabilityHealthStats(healthStats, stats.lastUpdateMicros);
        }
    }
}

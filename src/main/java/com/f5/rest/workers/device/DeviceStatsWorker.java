/*
 * Answers each GET with a fresh RestWorkerStats built from /proc/stat, /proc/meminfo, the file
 * stores of DeviceDiskStats.DISK_PARTITIONS and the local clock. CPU figures are deltas between
 * GETs: previousTicks and cores persist across requests. addCpuStats is synchronized so that
 * concurrent GETs do not interleave updates to those HashMaps or to the baseline snapshot. Memory
 * and disk figures hold no state and are read anew each time. An IOException from any read fails
 * the request, so no partial stats are returned.
 */
package com.f5.rest.workers.device;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerStats;
import com.f5.rest.common.WellKnownPorts;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves this device's CPU, memory, disk and clock figures as a RestWorkerStats, which
 * DeviceRefreshWorker reads for each active device.
 */
public class DeviceStatsWorker extends RestWorker {
    public static String WORKER_URI_PATH = RestHelper.buildUriPath(WellKnownPorts.DIAGNOSTICS_WORKER_URI_PATH, "device-stats");

    /**
     * The /proc/stat tick counts of each core at the previous GET, so that a GET reports the CPU
     * use since the one before it (since boot on the first).
     */
    private final Map<String, long[]> previousTicks = new HashMap<>();

    /**
     * Last computed figures per core, keyed by the core number as a string ("0" for cpu0). They
     * are kept so that a GET that sees no new ticks repeats them.
     */
    private final Map<String, DeviceCPUStats.CPUCore> cores = new HashMap<>();

    @Override
    public void onStart(RestServer server) throws Exception {
        // Public and not persisted: every figure is computed per request, so the worker has no
        // state to store.
        super.setPublic(true);
        super.setPersisted(false);
        super.onStart(server);
    }

    @Override
    public void onGet(RestOperation request) {
        RestWorkerStats stats = new RestWorkerStats();
        stats.selfLink = RestHelper.makePublicUri(getUri());
        stats.kind = RestHelper.makeKind(WORKER_URI_PATH, RestWorkerStats.class);
        // Sections run in order, and an IOException in any of them abandons the body before it is
        // set.
        try {
            addCpuStats(stats);
            addMemoryStats(stats);
            addDiskStats(stats);
        } catch (IOException ex) {
            request.fail(ex);
            return;
        }
        // Local time in epoch milliseconds, stamped after the reads.
        stats.updateStat(DeviceClockStats.CLOCK_LOCAL_TIME, System.currentTimeMillis());
        request.setBody(stats);
        request.complete();
    }

    /**
     * Turns each core's tick counts since the previous sample into percentages of all ticks
     * elapsed. Example: cpu0 advanced 200 ticks in total, 150 of them idle and 10 iowait, so idle
     * is 75.0, iowait is 5.0, and usage is 100 - 75 - 5 = 20.0.
     */
    private synchronized void addCpuStats(RestWorkerStats stats) throws IOException {
        for (String line : Files.readAllLines(Paths.get("/proc/stat"))) {
            // cpu0 user nice system idle iowait irq softirq steal ...; the line "cpu " sums them all
            if (!line.matches("cpu\\d+ .*")) {
                continue;
            }
            // The line is trimmed before splitting so that fields[0] is the "cpuN" token.
            String[] fields = line.trim().split("\\s+");
            // The core id is the text after "cpu", e.g. "12" for cpu12.
            String core = fields[0].substring("cpu".length());
            // Only the first eight counters (user through steal) are read. A shorter line leaves
            // the rest at zero, and extra counters after steal are ignored.
            long[] ticks = new long[8];
            for (int i = 0; i < ticks.length && i + 1 < fields.length; i++) {
                ticks[i] = Long.parseLong(fields[i + 1]);
            }
            // With no earlier sample the baseline is all zeros, so the first figures cover the
            // time since boot.
            long[] previous = previousTicks.getOrDefault(core, new long[ticks.length]);
            long total = 0;
            for (int i = 0; i < ticks.length; i++) {
                total += ticks[i] - previous[i];
            }
            // no tick since the previous GET: its figures stand
            if (total > 0) {
                // The baseline moves only when ticks advanced, so a quick repeat GET still
                // compares against the older sample.
                previousTicks.put(core, ticks);
                double idle = 100.0 * (ticks[3] - previous[3]) / total;
                double iowait = 100.0 * (ticks[4] - previous[4]) / total;
                // Arguments after the name are idle, system (counter 2), user (counter 0) and
                // usage. Usage counts everything except idle and iowait as busy, so nice, irq,
                // softirq and steal show up only in usage.
                cores.put(core, DeviceCPUStats.createCPUCoreItem(core, idle,
                        100.0 * (ticks[2] - previous[2]) / total, 100.0 * (ticks[0] - previous[0]) / total,
                        100.0 - idle - iowait));
            }
            // Reports the latest stored figures for this core, whether they were just computed or
            // kept from an earlier GET.
            DeviceCPUStats.CPUCore item = cores.get(core);
            stats.updateStat(String.format(DeviceCPUStats.CPU_USAGE_RATIO_TEMPLATE, item.name), item.usageRatio);
            stats.updateStat(String.format(DeviceCPUStats.CPU_IDLE_TEMPLATE, item.name), item.idle);
            stats.updateStat(String.format(DeviceCPUStats.CPU_SYSTEM_TEMPLATE, item.name), item.system);
            stats.updateStat(String.format(DeviceCPUStats.CPU_USER_TEMPLATE, item.name), item.user);
        }
    }

    /**
     * /proc/meminfo gives kB, converted here to bytes. Used is MemTotal minus MemAvailable.
     * Example: MemTotal 8000000 and MemAvailable 6000000 give a total of 8192000000 and used of
     * 2048000000 bytes.
     */
    private void addMemoryStats(RestWorkerStats stats) throws IOException {
        // If either line is missing, its value stays zero.
        long totalKb = 0;
        long availableKb = 0;
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] fields = line.split("\\s+");
            if (fields[0].equals("MemTotal:")) {
                totalKb = Long.parseLong(fields[1]);
            } else if (fields[0].equals("MemAvailable:")) {
                availableKb = Long.parseLong(fields[1]);
            }
        }
        DeviceMemoryStats.MemoryStats item = DeviceMemoryStats.createMemoryStatsItem(DeviceMemoryStats.MEMORY_SYS,
                totalKb * 1024, (totalKb - availableKb) * 1024);
        stats.updateStat(String.format(DeviceMemoryStats.MEMORY_TOTAL_TEMPLATE, item.name), item.total);
        stats.updateStat(String.format(DeviceMemoryStats.MEMORY_USED_TEMPLATE, item.name), item.used);
        stats.updateStat(String.format(DeviceMemoryStats.MEMORY_USAGE_RATIO_TEMPLATE, item.name), item.usageRatio);
    }

    /**
     * For each partition, reports used space as total minus unallocated space, and available space
     * as the space usable by this JVM. Blocks reserved by the file system count as neither, so
     * used plus available can be less than the total.
     */
    private void addDiskStats(RestWorkerStats stats) throws IOException {
        for (String partition : DeviceDiskStats.DISK_PARTITIONS) {
            // "root" is mounted on /, "var.log" on /var/log; a mount point missing here is on the
            // file system of its nearest existing ancestor
            Path mountPoint = Paths.get("/" + (partition.equals("root") ? "" : partition.replace('.', '/')));
            // This ends at "/" at worst, since the root always exists.
            while (!Files.exists(mountPoint)) {
                mountPoint = mountPoint.getParent();
            }
            FileStore store = Files.getFileStore(mountPoint);
            DeviceDiskStats.MountMetrics item = DeviceDiskStats.createMountStatsItem(partition,
                    store.getTotalSpace() - store.getUnallocatedSpace(), store.getUsableSpace());
            stats.updateStat(String.format(DeviceDiskStats.DISK_USED_SPACE_TEMPLATE, item.mount), item.usedSpace);
            stats.updateStat(String.format(DeviceDiskStats.DISK_AVAILABLE_SPACE_TEMPLATE, item.mount), item.availableSpace);
            stats.updateStat(String.format(DeviceDiskStats.DISK_USAGE_RATIO_TEMPLATE, item.mount), item.usageRatio);
        }
    }
}

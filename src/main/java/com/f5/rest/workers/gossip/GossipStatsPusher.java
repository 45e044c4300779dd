/*
 * Sends this worker's gossip statistics to the stats endpoint of each peer device's record on the
 * local server. For each device, pushDeviceStats builds one stats POST: the incoming-queue size
 * for the local host, or, for a remote device, its per-machine counters changed since the last
 * push plus its outgoing-queue size. The newestPushedStat timestamp persists between calls, so
 * each call only resends counters updated after the newest one already pushed. Requests are sent
 * without a completion, and nothing waits for their results.
 */
package com.f5.rest.workers.gossip;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerStats;
import com.f5.rest.common.Stat;
import com.f5.rest.workers.RestDeviceResolverDeviceState;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class GossipStatsPusher {

    /**
     * Base stat names; each is looked up with "." plus the peer's machineId appended, but posted
     * under the bare base name.
     */
    private static final String[] PER_MACHINE_STATS = {
            GossipWorker.UPDATES_SENT_OK_STAT,
            GossipWorker.UPDATES_SENT_FAILED_STAT,
            GossipWorker.UPDATES_RECEIVED_STAT,
    };

    /**
     * Newest lastUpdateMicros pushed so far, shared by all devices; it starts at 0, so the first
     * call pushes every stat with a positive timestamp.
     */
    private long newestPushedStat;

    public void pushDeviceStats(List<RestDeviceResolverDeviceState> gossipPeerDevices,
            GossipWorker gossipWorker) {

        // A null list sends nothing and leaves the timestamp unchanged.
        if (gossipPeerDevices == null) {
            return;
        }

        RestWorkerStats gossipStats = gossipWorker.getStats();
        Map<URI, Integer> queueSizes = gossipWorker.getOutgoingQueueSizes();
        long newestUnpushedStat = 0;

        for (RestDeviceResolverDeviceState deviceState : gossipPeerDevices) {

            RestWorkerStats.PostStatsRequest statsRequest = new RestWorkerStats.PostStatsRequest();
            statsRequest.stats = new ArrayList<>();

            // The local machine has no per-machine counters of its own, so it reports only the
            // incoming queue size.
            if (RestHelper.isLocalHost(deviceState.machineId, deviceState.httpsPort)) {
                int count = gossipWorker.getIncomingQueueSize();
                RestWorkerStats.PatchStatRequest patchStat = new RestWorkerStats.PatchStatRequest(count);
                patchStat.name = GossipWorker.INCOMING_QUEUE_STAT;
                statsRequest.stats.add(patchStat);
            } else {
                for (String name : PER_MACHINE_STATS) {
                    Stat stat = gossipStats.getStat(name + "." + deviceState.machineId);
                    // Example: with newestPushedStat at 100 and counters updated at 150 and 90,
                    // only the one at 150 is added, and 150 becomes the candidate timestamp.
                    if (stat != null && stat.lastUpdateMicros > newestPushedStat) {
                        statsRequest.stats.add(newPatchStatRequest(name, stat));
                        if (stat.lastUpdateMicros > newestUnpushedStat) {
                            newestUnpushedStat = stat.lastUpdateMicros;
                        }
                    }
                }

                // Publish the queue size whenever the device has a queue or any other stat is sent
                Integer count = queueSizes.get(deviceState.deviceUri);
                if (count != null || !statsRequest.stats.isEmpty()) {
                    // A device with no queue entry still reports 0 when other stats are being
                    // sent.
                    RestWorkerStats.PatchStatRequest patchStat = new RestWorkerStats.PatchStatRequest(
                            count == null ? 0 : count);
                    patchStat.name = GossipWorker.UPDATES_QUEUED_STAT;
                    patchStat.updateType = RestWorker.StatUpdateType.BASIC;
                    statsRequest.stats.add(patchStat);
                }
            }

            // Devices with nothing new get no request.
            if (statsRequest.stats.isEmpty()) {
                continue;
            }

            // Stats updates are always sent to the local port of this server.
            URI statsUri = RestHelper.extendUriSafe(
                    RestHelper.makeLocalUri(deviceState.selfLink, gossipWorker.getServer().getPort()), "/stats");

            RestOperation request = RestOperation.create().setUri(statsUri).setBody(
                    statsRequest).setReferer(gossipWorker.getUri().toString());

            // No completion is set, so a failed post is not retried until its counters change
            // again.
            RestRequestSender.sendPost(request);
        }

        // The timestamp is advanced even if some posts failed, so the same stats
        // are not re-sent on every iteration.
        if (newestUnpushedStat > 0) {
            newestPushedStat = newestUnpushedStat;
        }
    }

    private static RestWorkerStats.PatchStatRequest newPatchStatRequest(String name,
            Stat stat) {
        // The 0 passed to the constructor is replaced at once by the copied value.
        RestWorkerStats.PatchStatRequest statreq = new RestWorkerStats.PatchStatRequest(0);
        statreq.name = name;
        statreq.value = stat.value;
        statreq.description = stat.description;
        statreq.lastUpdateMicros = stat.lastUpdateMicros;
        statreq.updateType = RestWorker.StatUpdateType.BASIC;
        return statreq;
    }
}

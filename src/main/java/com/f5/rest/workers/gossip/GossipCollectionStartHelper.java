package com.f5.rest.workers.gossip;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.workers.GossipedResourceUpdate;
import com.f5.rest.workers.RestDeviceResolverDeviceState;
import com.f5.rest.workers.device.IdentifiedDeviceState;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 
 * On startup, checks local collections that were modified since the last
 * time every peer was known to be up-to-date, and sends each active peer the
 * resources it may have missed.
 * 
 */
public class GossipCollectionStartHelper {

    private static final RestLogger LOGGER = new RestLogger(GossipCollectionStartHelper.class, "");

    private GossipWorker gossipWorker;

    private Map<URI, Long> lastShutdownState;

    /**
     * Earliest time, in microseconds, at which any peer may lack updates. Collections last changed
     * at or before it are skipped.
     */
    private long lastCompleteUpdateMicros;

    /**
     * Constructor.
     *
     * @param gossipWorker
     *            The GossipWorker with which we're associated.
     */
    GossipCollectionStartHelper(GossipWorker gossipWorker) {
        this.gossipWorker = gossipWorker;

        // default is the server start time
        this.lastCompleteUpdateMicros = this.gossipWorker.getServer().getStartTimeMicros();
    }

    /**
     * Sets the persisted state holding, for each peer, the last time that
     * peer was known to be good. The earliest of these times (or the server
     * start time, if earlier) becomes the cutoff below which a collection
     * does not need to be processed.
     *
     * @param lastState
     *            The last state on each peer device when we shut down.
     */
    public void setLastShutdownState(Map<URI, Long> lastState) {
        this.lastShutdownState = lastState;

        // find the earliest one
        if (this.lastShutdownState != null) {
            // This can only lower the cutoff. With a start time of 5,000 and peers at 3,000 and
            // 7,000, the cutoff becomes 3,000. A null map keeps the start time.
            for (Long lastUpdate : this.lastShutdownState.values()) {
                if (lastUpdate < this.lastCompleteUpdateMicros) {
                    this.lastCompleteUpdateMicros = lastUpdate;
                }
            }
        }
        LOGGER.fineFmt("lastCompleteUpdateMicros=%s", this.lastCompleteUpdateMicros);
    }

    /**
     * Called during boot. workerReference is the reference of a local
     * collection. Checks in storage whether the collection was updated after
     * the cutoff and, if so, processes it.
     *
     * @param workerReference
     *            The collection to check.
     */
    public void processLocalCollection(RestReference workerReference) {

        final RestReference finalReference = workerReference;

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                // we got a storage collection
                final RestWorkerState collection = request.getTypedBody(RestWorkerState.class);
                if (collection.lastUpdateMicros == 0) {
                    LOGGER.fineFmt("collection %s: never modified", finalReference.link);
                } else if (collection.lastUpdateMicros <= GossipCollectionStartHelper.this.lastCompleteUpdateMicros) {
                    // this collection is no longer interesting
                    LOGGER.fineFmt("collection %s: last updated %s seconds ago",
                            finalReference.link,
                            TimeUnit.MICROSECONDS.toSeconds(RestHelper.getNowMicrosUtc() - collection.lastUpdateMicros));
                } else {
                    // this one we need to look at
                    LOGGER.fineFmt("processing collection %s...", finalReference.link);
                    reallyProcessLocalCollection(finalReference);
                }
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                // A failed storage read is treated as an empty collection and is not retried.
                LOGGER.fineFmt("collection %s empty", finalReference.link);
            }
        };

        URI baseUri = this.gossipWorker.getServer().getStorageUri();
        URI uri = RestHelper.makeLocalUri(workerReference.link, baseUri.getPort());
        // The storage key is the collection path without its leading slash.
        String key = uri.getPath().substring(1);
        uri = RestHelper.buildUriWithQuerySafe(baseUri, "key", key);
        RestOperation get = RestOperation.create().setUri(uri).setCompletion(completion);
        RestRequestSender.sendGet(get);
    }


    private void reallyProcessLocalCollection(RestReference workerReference) {
        final RestReference finalReference = workerReference;

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                // we got a GET with a collection state in it
                JsonElement elt = request.getParsedBody();
                processThisCollection(finalReference, elt);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                LOGGER.infoFmt("ignore local collection %s: %s",
                        finalReference.link, RestHelper.throwableStackToString(exception));
            }
        };

        // The collection is read from the local worker on this server's port, giving each item
        // with its generation and lastUpdateMicros.
        int selfPort = this.gossipWorker.getServer().getPort();
        URI uri = RestHelper.makeLocalUri(workerReference.link, selfPort);
        RestOperation get = RestOperation.create()
                .setUri(uri)
                .setCompletion(completion);
        RestRequestSender.sendGet(get);
    }

    /**
     * Have a collection: send each active peer the resources updated since
     * the last time that peer was known to be good.
     * 
     * @param workerReference
     *            The collection worker reference.
     * @param collectionElement
     *            The collection worker state.
     */
    private void processThisCollection(RestReference workerReference, JsonElement collectionElement) {
        List<RestDeviceResolverDeviceState> peers = this.gossipWorker.getGossipPeerDevices();
        try {
            // Any parse failure jumps to the catch below and ends processing for all remaining
            // peers of this collection. This includes an item lacking lastUpdateMicros or
            // generation.
            JsonObject collectionObj = collectionElement.getAsJsonObject();
            JsonElement element = collectionObj.get("items");
            // With no items field there is nothing to send, and this returns without logging.
            if (element == null) {
                return;
            }
            JsonArray items = element.getAsJsonArray();
            if (items.size() == 0) {
                LOGGER.fineFmt("collection %s: empty", workerReference.link);
                return;
            }
            
            for (RestDeviceResolverDeviceState peerDevice : peers) {
                if (RestHelper.isLocalHost(peerDevice.machineId, peerDevice.httpsPort)) {
                    // skip the local machine
                    continue;
                }

                if (peerDevice.state != IdentifiedDeviceState.State.ACTIVE) {
                    // skip inactive devices
                    continue;
                }

                // find the min lastupdatemicros for this peer device
                Long minUpdate = null;
                if (this.lastShutdownState != null) {
                    // Each peer uses its own last-known-good time. When none was recorded, it
                    // falls back to the server start time.
                    minUpdate = this.lastShutdownState.get(peerDevice.deviceUri);
                }
                long minUpdateMicros = (minUpdate != null)
                        ? minUpdate
                        : this.gossipWorker.getServer().getStartTimeMicros();

                // collect all resources in the collection that were updated
                // at or after minUpdate. Generations up to 1 are sent as
                // POST, later ones as PUT.
                List<GossipedResourceUpdate> gru = new ArrayList<GossipedResourceUpdate>(items.size());
                for (JsonElement itemElement : items) {
                    JsonObject item = itemElement.getAsJsonObject();
                    JsonElement element2 = item.get("lastUpdateMicros");
                    long lastUpdateMicros = element2.getAsLong();
                    // Items updated exactly at the peer's cutoff are sent. The collection check,
                    // by contrast, skips a collection updated exactly at the overall cutoff.
                    if (lastUpdateMicros < minUpdateMicros) {
                        continue;
                    }
                    JsonElement element3 = item.get("generation");
                    long generation = element3.getAsLong();
                    GossipedResourceUpdate resourceUpdate = new GossipedResourceUpdate();
                    resourceUpdate.workerReference = workerReference;
                    // Generation 0 or 1 goes as POST, and 2 and above as PUT.
                    resourceUpdate.method = generation <= 1 ? RestOperation.RestMethod.POST : RestOperation.RestMethod.PUT;
                    resourceUpdate.body = item.toString();
                    gru.add(resourceUpdate);
                }

                if (gru.isEmpty()) {
                    // there's nothing modified in this collection that this
                    // peer doesn't already know about, therefore its time to
                    // move on
                    continue;
                }

                LOGGER.infoFmt("collection %s: send %s of %s resources to %s",
                        workerReference.link, gru.size(), items.size(), peerDevice.deviceUri);

                // All changed items go to a peer in a single batch.
                this.gossipWorker.sendResourceUpdateToPeer(peerDevice.deviceUri,
                        gru.toArray(new GossipedResourceUpdate[gru.size()]));
            }
        } catch (Exception ex) {
            LOGGER.infoFmt("collection %s invalid: %s", workerReference.link, RestHelper.throwableStackToString(ex));
        }
    }

}

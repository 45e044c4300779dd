package com.f5.rest.workers.gossip;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.workers.GossipedResourceUpdate;
import com.f5.rest.workers.RestDeviceResolverDeviceState;

import java.util.List;
import java.util.UUID;

/**
 * State document of the gossip worker; each FIELD_NAME_* constant holds the name of the field it
 * precedes.
 */
public class GossipWorkerState extends RestWorkerState {

    public enum Status {
        /**
         * The gossip worker has not been initialized yet.
         */
        UNINITIALIZED,
        /**
         * The gossip worker is not paired with any peer.
         */
        UNPAIRED,
        /**
         * The gossip worker is synchronizing with its peers.
         */
        SYNCHRONIZING,
        /**
         * The gossip worker is active.
         */
        ACTIVE
    }

    /**
     * JSON field name of the status.
     */
    public static final String FIELD_NAME_STATUS = "status";
    public Status status;

    /**
     * Keep this value equal to the field name below if either is renamed.
     */
    public static final String FIELD_NAME_GOSSIP_PEER_GROUP = "gossipPeerGroup";
    public String gossipPeerGroup;

    public List<RestReference> restWorkerReferences;
    public List<RestReference> collectionWorkerReferences;
    public List<RestReference> pendingUpdateReferences;

    /**
     * Both a single update and an array of updates can be carried.
     */
    public GossipedResourceUpdate update;
    public GossipedResourceUpdate[] updates;
    /**
     * UUID used to correlate updates that came from the same machine.
     */
    public UUID senderMachineId;

    /**
     * Key (worker path) of the gossip worker to copy state from.
     */
    public String copyStateFrom;

    /**
     * Devices of the gossip peer group.
     */
    public static final String FIELD_NAME_GOSSIP_PEER_DEVICES = "gossipPeerDevices";
    public List<RestDeviceResolverDeviceState> gossipPeerDevices;
}

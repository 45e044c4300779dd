/*
 * Holds one machine's software image list, keyed by machineId; ClusterSoftwareImageWorker fills it
 * with images sorted by filename and saves one entry per machine.
 */
package com.f5.rest.workers.autodeploy.softwareimage;

import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStatePrimaryKey;
import com.f5.rest.workers.autodeploy.SoftwareImageState;

import java.util.List;
import java.util.UUID;

/**
 * Container for a device's local software images.
 *
 */
public final class ClusterSoftwareImageState extends RestWorkerState {
    @RestWorkerStatePrimaryKey
    public UUID machineId;

    /**
     * The worker always stores this list sorted by filename, so two saves of the same images give
     * identical JSON.
     */
    public List<SoftwareImageState> images;
}

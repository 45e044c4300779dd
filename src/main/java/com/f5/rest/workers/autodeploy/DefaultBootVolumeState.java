package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestWorkerState;

/**
 * A representation of the default boot volume state.
 */
public class DefaultBootVolumeState extends RestWorkerState {
    /**
     * The boot volume to set as default.
     *
     * This is not readOnly since it can be updated through the DefaultBootVolumeWorker.
     */
    public String defaultVolume;
}

/*
 * Describes one transform request: the direction of conversion, the device, and a source given
 * either by reference or as inline JSON.
 */
package com.f5.rest.workers.transform;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;

/**
 * A request to a transform worker. The source is either read from sourceReference or given
 * inline as sourceJson; mode says which way it is converted.
 */
public class TransformState extends RestWorkerState {

    /**
     * The two directions in which a transform can convert its source.
     */
    public enum TransformMode {
        ICONTROL_REST_PODO_TO_JAVA_WORKING_CONFIG_PODO,
        JAVA_WORKING_CONFIG_PODO_TO_ICONTROL_REST_PODO
    }

    public TransformMode mode;
    public RestReference deviceReference;
    /**
     * Used when the source is read rather than given inline.
     */
    public RestReference sourceReference;
    public String sourceJson;
}

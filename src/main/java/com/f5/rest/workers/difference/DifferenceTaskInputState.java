package com.f5.rest.workers.difference;

import com.f5.rest.common.RestReference;

import java.util.Map;

/**
 * Declaration for input state for the difference task
 */
public class DifferenceTaskInputState {

    /**
     * Main device reference for which the difference result is for
     */
    public RestReference deviceReference;

    /**
     * reference to an inventory snapshot instance
     */
    public RestReference snapshotReference;

    /**
     * Per kind parameters
     */
    public Map<String, DifferenceParameters> parametersPerKind;

    /**
     * optional filter string to follow oData $filter query parameter syntax
     */
    public String filter;

}

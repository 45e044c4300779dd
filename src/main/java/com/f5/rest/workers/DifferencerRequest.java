/*
 * Carries the two sides of a compare, each given as a reference to fetch or as an inline JSON
 * object, along with the differencer settings.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerStateDifferencerParams;
import com.google.gson.JsonObject;

public class DifferencerRequest {
    public RestReference stateAReference;
    public JsonObject stateA;
    
    public RestReference stateBReference;
    public JsonObject stateB;

    public RestWorkerStateDifferencerParams config;

    public DifferencerRequest() {
        this.config = new RestWorkerStateDifferencerParams();
    }
}

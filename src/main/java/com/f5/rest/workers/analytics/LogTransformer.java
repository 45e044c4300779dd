package com.f5.rest.workers.analytics;

/**
 * LogTransformerFactory chooses BasicTransformer or SysLogTransformer as the implementation.
 */
public interface LogTransformer {
    /**
     * returns the transformed event stored into JSONObject under
     * eventItemContainer
     * 
     * @param parameters
     */
    void transform(TransformerParameters parameters);
}

/*
 * Holds the loader's visible state: the implicit-loading flag, the newest jar directory time in
 * microseconds, the scan count, and entries keyed by normalized URI path.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;

import java.util.Map;

public class LoaderWorkerState extends RestWorkerState {

    public Boolean isImplicitLoadingEnabled;
    public long jarDirectoryLastModifiedMicrosUtc;
    public long jarDirectoryEnumerationCount;
    public Map<String, LoadWorkerEntry> entries;

    public static class LoadWorkerEntry {

        Boolean isCloningRequest;
        RestReference sourceWorkerReference;
        public String className;
        public String uriPath;
    }
}

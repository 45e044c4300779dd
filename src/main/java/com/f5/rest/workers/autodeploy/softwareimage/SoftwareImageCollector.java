package com.f5.rest.workers.autodeploy.softwareimage;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.workers.autodeploy.SoftwareImageState;

import java.util.List;

/**
 * Collector interface for software images.
 *
 * Implementations are expected to asynchronously collect a list of all
 * available images.
 *
 */
interface SoftwareImageCollector {
    /**
     * Collect images.
     */
    public void collectImages(
            CompletionHandler<List<SoftwareImageState>> completion);

    /**
     * Worker paths that must be available before the owning worker finishes starting.
     */
    public List<String> getDependencyPaths();
}

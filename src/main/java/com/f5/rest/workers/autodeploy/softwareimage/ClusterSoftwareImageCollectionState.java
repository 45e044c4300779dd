package com.f5.rest.workers.autodeploy.softwareimage;

import com.f5.rest.workers.CollectionState;

/**
 * Container representing the full collection of cluster software images.
 *
 */
public final class ClusterSoftwareImageCollectionState extends CollectionState<ClusterSoftwareImageState> {}

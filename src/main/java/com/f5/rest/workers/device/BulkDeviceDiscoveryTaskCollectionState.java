/*
 * Collection holding bulk device discovery task states.
 */
package com.f5.rest.workers.device;

import com.f5.rest.workers.CollectionState;

public class BulkDeviceDiscoveryTaskCollectionState extends CollectionState<BulkDeviceDiscoveryTaskState> {
}

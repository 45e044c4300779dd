/*
 * Collection body returned by SysSoftwareStatusWorker's GET, holding per-volume status items.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.rest.workers.CollectionState;

public class SysSoftwareStatusCollectionState extends CollectionState<SysSoftwareStatusState> {
}

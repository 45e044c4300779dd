/*
 * Collection body returned by SysHardwareVersionInfoWorker's GET, holding hardware items.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.rest.workers.CollectionState;

public class SysHardwareVersionInfoCollectionState extends CollectionState<SysHardwareVersionInfoState> {
}

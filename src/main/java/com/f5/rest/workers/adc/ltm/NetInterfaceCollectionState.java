/*
 * Collection body returned by NetInterfaceWorker's GET, holding NetInterfaceState items.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.rest.workers.CollectionState;

public class NetInterfaceCollectionState extends CollectionState<NetInterfaceState> {
}

/*
 * A typed collection state whose items are DeviceGroupState entries.
 */
package com.f5.rest.workers;

public class DeviceGroupCollectionState extends CollectionState<DeviceGroupState> {

    public DeviceGroupCollectionState() {
        super();
    }
}

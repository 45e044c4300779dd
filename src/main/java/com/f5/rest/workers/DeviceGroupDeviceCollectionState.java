/*
 * Typed collection of resolver device states, parsed from device-group device listings.
 */
package com.f5.rest.workers;

public class DeviceGroupDeviceCollectionState
        extends CollectionState<RestDeviceResolverDeviceState> {

}

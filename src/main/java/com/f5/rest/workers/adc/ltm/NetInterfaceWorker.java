/*
 * Serves NetModule.Interface records as a collection at the cloud interface worker path, with each
 * item carrying only the record's name.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.mcp.data.DataObject;
import com.f5.mcp.schema.net.Interface;
import com.f5.mcp.schema.net.NetModule;
import com.f5.rest.common.WellKnownPorts;

/**
 * The device's network interfaces.
 */
public class NetInterfaceWorker extends McpCollectionWorker<NetInterfaceState, NetInterfaceCollectionState> {
    public static String WORKER_URI_PATH = WellKnownPorts.CLOUD_NET_INTERFACE_WORKER_URI_PATH;

    public NetInterfaceWorker() {
        super(NetModule.Interface, NetInterfaceState.class, NetInterfaceCollectionState.class);
    }

    @Override
    protected NetInterfaceState makeItem(DataObject data) {
        NetInterfaceState item = new NetInterfaceState();
        // Only the name is read; every other field of the record is left out of the item.
        item.name = data.getString(Interface.NAME);
        return item;
    }
}

/*
 * Serves NetModule.Self records as a collection, with each item carrying only the record's
 * address.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.mcp.data.DataObject;
import com.f5.mcp.schema.net.NetModule;
import com.f5.mcp.schema.net.Self;
import com.f5.rest.common.WellKnownPorts;

/**
 * The device's self IPs.
 */
public class NetSelfWorker extends McpCollectionWorker<NetSelfState, NetSelfCollectionState> {
    public static String WORKER_URI_PATH = WellKnownPorts.CLOUD_NET_SELFIP_WORKER_URI_PATH;

    public NetSelfWorker() {
        super(NetModule.Self, NetSelfState.class, NetSelfCollectionState.class);
    }

    @Override
    protected NetSelfState makeItem(DataObject data) {
        NetSelfState item = new NetSelfState();
        // Copied as the record gives it, so a CIDR suffix stays part of the string.
        item.address = data.getString(Self.ADDRESS);
        return item;
    }
}

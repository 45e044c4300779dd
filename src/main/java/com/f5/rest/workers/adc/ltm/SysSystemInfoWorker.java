/*
 * Exposes the device's SysModule.SystemInfo data as a REST collection of SysSystemInfoState items.
 * The constructor hands the base class the module to read along with the item and collection state
 * types. makeItem turns each data object into an item.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.mcp.data.DataObject;
import com.f5.mcp.schema.sys.SysModule;
import com.f5.mcp.schema.sys.SystemInfo;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.WellKnownPorts;

/**
 * The device's system information, as a collection of one item.
 */
public class SysSystemInfoWorker extends McpCollectionWorker<SysSystemInfoState, SysSystemInfoCollectionState> {
    public static String WORKER_URI_PATH = RestHelper.buildUriPath(WellKnownPorts.CLOUD_SYS_WORKER_URI_PATH, "system-info");

    public SysSystemInfoWorker() {
        // Passes the module to read, the item state class and the collection state class.
        super(SysModule.SystemInfo, SysSystemInfoState.class, SysSystemInfoCollectionState.class);
    }

    @Override
    protected SysSystemInfoState makeItem(DataObject data) {
        SysSystemInfoState item = new SysSystemInfoState();
        item.chassisSerialNumber = data.getString(SystemInfo.CHASSIS_SERIAL_NUMBER);
        return item;
    }
}

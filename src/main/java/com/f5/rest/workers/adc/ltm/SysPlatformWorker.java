/*
 * Serves the SysModule.Platform record under the sys worker path extended by "platform", mapping
 * its memory size and marketing name.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.mcp.data.DataObject;
import com.f5.mcp.schema.sys.Platform;
import com.f5.mcp.schema.sys.SysModule;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.WellKnownPorts;

/**
 * The device's platform, as a collection of one item.
 */
public class SysPlatformWorker extends McpCollectionWorker<SysPlatformState, SysPlatformCollectionState> {
    public static String WORKER_URI_PATH = RestHelper.buildUriPath(WellKnownPorts.CLOUD_SYS_WORKER_URI_PATH, "platform");

    public SysPlatformWorker() {
        super(SysModule.Platform, SysPlatformState.class, SysPlatformCollectionState.class);
    }

    @Override
    protected SysPlatformState makeItem(DataObject data) {
        SysPlatformState item = new SysPlatformState();
        // The value's text is parsed as a long. Text that is not a decimal long makes makeItem
        // throw, which McpRequestSender routes to failed, so the GET fails.
        item.physicalMemory = Long.parseLong(data.getSimpleDefault(Platform.PHYSICAL_MEMORY).toString());
        item.marketingName = data.getString(Platform.MARKETING_NAME);
        return item;
    }
}

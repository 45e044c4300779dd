/*
 * Serves SysModule.SoftwareStatus records under the sys worker path extended by "software/status",
 * with one item per volume. It only maps records; McpCollectionWorker handles the GET.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.mcp.data.DataObject;
import com.f5.mcp.schema.sys.SoftwareStatus;
import com.f5.mcp.schema.sys.SysModule;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.WellKnownPorts;

/**
 * The device's boot volumes: what each holds and how an install onto it goes.
 */
public class SysSoftwareStatusWorker extends McpCollectionWorker<SysSoftwareStatusState, SysSoftwareStatusCollectionState> {
    public static String WORKER_URI_PATH = RestHelper.buildUriPath(WellKnownPorts.CLOUD_SYS_WORKER_URI_PATH, "software/status");

    public SysSoftwareStatusWorker() {
        super(SysModule.SoftwareStatus, SysSoftwareStatusState.class, SysSoftwareStatusCollectionState.class);
    }

    @Override
    protected SysSoftwareStatusState makeItem(DataObject data) {
        SysSoftwareStatusState item = new SysSoftwareStatusState();
        item.volume = data.getString(SoftwareStatus.VOLUME);
        item.product = data.getString(SoftwareStatus.PRODUCT);
        item.version = data.getString(SoftwareStatus.VERSION);
        item.build = data.getString(SoftwareStatus.BUILD);
        // The status text is copied as is; no state is derived from it here.
        item.status = data.getString(SoftwareStatus.STATUS);
        // Boolean.valueOf gives true only for "true" in any case, and false for everything else,
        // null included.
        item.active = Boolean.valueOf(data.getString(SoftwareStatus.ACTIVE));
        return item;
    }
}

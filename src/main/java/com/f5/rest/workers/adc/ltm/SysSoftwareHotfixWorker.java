/*
 * Serves SysModule.SoftwareHotfix records under the sys worker path extended by "software/hotfix".
 * Each hotfix becomes one item with its file, product, version, build, checksum, verification flag
 * and ID.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.mcp.data.DataObject;
import com.f5.mcp.schema.sys.SoftwareHotfix;
import com.f5.mcp.schema.sys.SysModule;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.WellKnownPorts;

/**
 * The software hotfixes the device knows.
 */
public class SysSoftwareHotfixWorker extends McpCollectionWorker<SysSoftwareHotfixState, SysSoftwareHotfixCollectionState> {
    public static String WORKER_URI_PATH = RestHelper.buildUriPath(WellKnownPorts.CLOUD_SYS_WORKER_URI_PATH, "software/hotfix");

    public SysSoftwareHotfixWorker() {
        super(SysModule.SoftwareHotfix, SysSoftwareHotfixState.class, SysSoftwareHotfixCollectionState.class);
    }

    @Override
    protected SysSoftwareHotfixState makeItem(DataObject data) {
        // No selfLink is set, so items carry only the kind the base worker adds.
        SysSoftwareHotfixState item = new SysSoftwareHotfixState();
        item.filename = data.getString(SoftwareHotfix.FILENAME);
        item.product = data.getString(SoftwareHotfix.PRODUCT);
        item.version = data.getString(SoftwareHotfix.VERSION);
        item.build = data.getString(SoftwareHotfix.BUILD);
        item.chksum = data.getString(SoftwareHotfix.CHKSUM);
        // parseBoolean gives true only for "true" in any case; null or any other text gives false.
        item.verified = Boolean.parseBoolean(data.getString(SoftwareHotfix.VERIFIED));
        item.hotfixId = data.getString(SoftwareHotfix.ID);
        return item;
    }
}

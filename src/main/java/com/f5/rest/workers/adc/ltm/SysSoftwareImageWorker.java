/*
 * Serves SysModule.SoftwareImage records under the sys worker path extended by "software/image".
 * Each image becomes one item with its file, product, version, build, checksum and verification
 * flag.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.mcp.data.DataObject;
import com.f5.mcp.schema.sys.SoftwareImage;
import com.f5.mcp.schema.sys.SysModule;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.WellKnownPorts;

/**
 * The software images the device knows.
 */
public class SysSoftwareImageWorker extends McpCollectionWorker<SysSoftwareImageState, SysSoftwareImageCollectionState> {
    public static String WORKER_URI_PATH = RestHelper.buildUriPath(WellKnownPorts.CLOUD_SYS_WORKER_URI_PATH, "software/image");

    public SysSoftwareImageWorker() {
        super(SysModule.SoftwareImage, SysSoftwareImageState.class, SysSoftwareImageCollectionState.class);
    }

    @Override
    protected SysSoftwareImageState makeItem(DataObject data) {
        // No selfLink is set, so items carry only the kind the base worker adds.
        SysSoftwareImageState item = new SysSoftwareImageState();
        item.filename = data.getString(SoftwareImage.FILENAME);
        item.product = data.getString(SoftwareImage.PRODUCT);
        item.version = data.getString(SoftwareImage.VERSION);
        item.build = data.getString(SoftwareImage.BUILD);
        item.chksum = data.getString(SoftwareImage.CHKSUM);
        // parseBoolean gives true only for "true" in any case; null or any other text gives false.
        item.verified = Boolean.parseBoolean(data.getString(SoftwareImage.VERIFIED));
        return item;
    }
}

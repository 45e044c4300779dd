/*
 * Serves SysModule.Hardware records under the sys worker path extended by "hardware", with one
 * item per component holding its name and model.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.mcp.data.DataObject;
import com.f5.mcp.schema.sys.Hardware;
import com.f5.mcp.schema.sys.SysModule;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.WellKnownPorts;

/**
 * The device's hardware components and their models.
 */
public class SysHardwareVersionInfoWorker extends McpCollectionWorker<SysHardwareVersionInfoState, SysHardwareVersionInfoCollectionState> {
    public static String WORKER_URI_PATH = RestHelper.buildUriPath(WellKnownPorts.CLOUD_SYS_WORKER_URI_PATH, "hardware");

    public SysHardwareVersionInfoWorker() {
        super(SysModule.Hardware, SysHardwareVersionInfoState.class, SysHardwareVersionInfoCollectionState.class);
    }

    @Override
    protected SysHardwareVersionInfoState makeItem(DataObject data) {
        SysHardwareVersionInfoState item = new SysHardwareVersionInfoState();
        // Both fields are read with getString and copied without parsing, so the item carries the
        // record's text unchanged.
        item.name = data.getString(Hardware.NAME);
        item.model = data.getString(Hardware.MODEL);
        return item;
    }
}

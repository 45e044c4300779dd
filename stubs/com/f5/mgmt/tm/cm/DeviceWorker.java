// Stand-in for the device's REST configuration daemon devices (tm/cm/device): GET answers the
// device stand-in's sys_device records, this device ("selfDevice" "true") and the devices it
// trusts, with their config sync address and failover state.
package com.f5.mgmt.tm.cm;

import com.f5.mcp.DaemonStandIn;
import com.f5.mcp.data.DataObject;
import com.f5.mcp.schema.cent_mgmt.CentMgmtModule;
import com.f5.mcp.schema.cent_mgmt.SysDevice;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.workers.CollectionState;

import java.util.ArrayList;

public class DeviceWorker extends RestWorker {
    public static final String WORKER_URI_PATH = "tm/cm/device";

    @Override
    public void onStart(RestServer server) throws Exception {
        // Reached as /mgmt/tm/cm/device.
        setPublic(true);
        super.onStart(server);
    }

    @Override
    protected void onGet(RestOperation request) {
        CollectionState<Device> collection = new CollectionState<Device>();
        collection.items = new ArrayList<Device>();
        try {
            for (DataObject record : DaemonStandIn.query(CentMgmtModule.SysDevice, null, null)) {
                Device device = new Device();
                device.name = record.getString(SysDevice.NAME);
                device.selfDevice = record.getString(SysDevice.SELF_DEVICE);
                device.configsyncIp = record.getString("configsync_ip");
                device.failoverState = record.getString("failover_state");
                collection.items.add(device);
            }
        } catch (Exception e) {
            request.fail(e);
            return;
        }
        request.setBody(collection);
        request.complete();
    }
}

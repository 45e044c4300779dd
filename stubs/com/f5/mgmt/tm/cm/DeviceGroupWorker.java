// Stand-in for the device's REST configuration daemon device groups (tm/cm/device-group): GET
// answers the device groups, and GET of tm/cm/device-group/~Common~<name>/devices the devices of
// one group, from the device stand-in's device_group and device_group_device records.
package com.f5.mgmt.tm.cm;

import com.f5.mcp.DaemonStandIn;
import com.f5.mcp.data.DataObject;
import com.f5.mcp.schema.SchemaType;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerUriNotFoundException;
import com.f5.rest.workers.CollectionState;

import java.net.URI;
import java.util.ArrayList;

public class DeviceGroupWorker extends RestWorker {
    public static final String WORKER_URI_PATH = "tm/cm/device-group";

    static final SchemaType DEVICE_GROUP = new SchemaType("device_group");
    static final SchemaType DEVICE_GROUP_DEVICE = new SchemaType("device_group_device");

    /** The partition prefix of a group's path segment. */
    private static final String GROUP_PREFIX = "~Common~";
    private static final String DEVICES = "devices";

    @Override
    public void onStart(RestServer server) throws Exception {
        // Reached as /mgmt/tm/cm/device-group, and answers its groups' devices paths as well.
        setPublic(true);
        setPassThrough(true);
        super.onStart(server);
    }

    @Override
    protected void onGet(RestOperation request) {
        String path = request.getUri().getPath();
        String rest = path.substring(path.indexOf(WORKER_URI_PATH) + WORKER_URI_PATH.length());
        try {
            if (rest.isEmpty() || rest.equals("/")) {
                request.setBody(getGroups());
                request.complete();
                return;
            }
            String[] segments = rest.substring(1).split("/");
            if (segments.length == 2 && segments[0].startsWith(GROUP_PREFIX) && DEVICES.equals(segments[1])) {
                String name = segments[0].substring(GROUP_PREFIX.length());
                if (!DaemonStandIn.query(DEVICE_GROUP, "name", name).isEmpty()) {
                    request.setBody(getGroupDevices(name));
                    request.complete();
                    return;
                }
            }
        } catch (Exception e) {
            request.fail(e);
            return;
        }
        request.fail(new RestWorkerUriNotFoundException("No device group resource at " + path));
    }

    private CollectionState<DeviceGroup> getGroups() throws Exception {
        CollectionState<DeviceGroup> collection = new CollectionState<DeviceGroup>();
        collection.items = new ArrayList<DeviceGroup>();
        for (DataObject record : DaemonStandIn.query(DEVICE_GROUP, null, null)) {
            DeviceGroup group = new DeviceGroup();
            group.name = record.getString("name");
            group.networkFailover = record.getString("network_failover");
            group.devicesReference = new RestReference(URI.create("https://localhost/mgmt/"
                    + WORKER_URI_PATH + "/" + GROUP_PREFIX + group.name + "/" + DEVICES));
            collection.items.add(group);
        }
        return collection;
    }

    private CollectionState<DeviceGroupDevices> getGroupDevices(String groupName) throws Exception {
        CollectionState<DeviceGroupDevices> collection = new CollectionState<DeviceGroupDevices>();
        collection.items = new ArrayList<DeviceGroupDevices>();
        for (DataObject record : DaemonStandIn.query(DEVICE_GROUP_DEVICE, "device_group", groupName)) {
            DeviceGroupDevices device = new DeviceGroupDevices();
            device.name = record.getString("device");
            collection.items.add(device);
        }
        return collection;
    }
}

/*
 * Holds the input and progress of a task item that discovers one device: address and credentials,
 * group, option flags and properties, the DiscoveryStep reached and the discovered machine id.
 */
package com.f5.rest.workers.device;

import com.f5.rest.workers.task.TaskItemState;

import java.util.Map;
import java.util.UUID;

public class DeviceDiscoveryTaskItemState extends TaskItemState {

    public String groupName;
    public String address;
    public String userName;
    public String password;
    public Boolean doPrivateKey;
    public Boolean doUpdateFramework;
    public Boolean doIgnoreFramework;
    public Boolean doRemoteDeviceGroup;
    public Map<String, Object> properties;
    public String rootUser;
    public String rootPassword;
    /**
     * A primitive, unlike the other flags, so it defaults to false and is never absent.
     */
    public boolean useDeviceTrustAuthentication;
    public Boolean isPostActive;

    public static enum DiscoveryStep {
        GET_DEVICE_INFO,
        VERIFY_DEVICE_GROUP,
        ADD_PENDING_DEVICE,
        VERIFY_GROUP_KEY_PAIR_LOCALLY,
        UPGRADE_REST_FRAMEWORK,
        POST_GROUP_KEY_PAIR_REMOTELY,
        REFRESH_DEVICE_INFO,
        PATCH_DEVICE_ACTIVE,
        UPDATE_REMOTE_DEVICE_GROUP
    }

    public DiscoveryStep step;
    public UUID machineId;

}

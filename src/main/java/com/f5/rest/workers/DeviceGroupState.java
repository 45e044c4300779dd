/*
 * Persistent state of one device group, keyed by name, holding links to its devices, validator and
 * parent group plus display and filter settings.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.Map;

public class DeviceGroupState extends RestWorkerState {

    /**
     * groupName is both the primary key and the natural key of the group.
     */
    @RestWorkerStatePrimaryKey
    @RestWorkerStateNaturalKey
    public String groupName;

    public RestReference devicesReference;
    public RestReference validatorReference;
    public RestReference parentGroupReference;
    /**
     * As a Boolean this may be null, unlike the primitive flags isViewGroup and infrastructure,
     * which default to false.
     */
    public Boolean autoManageLocalhost;
    public String description;
    public String displayName;
    public boolean isViewGroup;
    public String deviceFilter;
    public Map<String,Object> properties;

    /*
     * when true this flag indicates that the group it represents
     * is not be considered as a individual group object
     */
    public boolean infrastructure;

    /**
     * Each constant equals the identifier of the matching field.
     */
    public static final String FIELD_NAME_GROUPNAME = "groupName";
    public static final String FIELD_NAME_VALIDATOR_REFERENCE = "validatorReference";
    public static final String FIELD_NAME_AUTO_MANAGE_LOCALHOST = "autoManageLocalhost";
    public static final String FIELD_NAME_PARENT_GROUP_REFERENCE = "parentGroupReference";
}

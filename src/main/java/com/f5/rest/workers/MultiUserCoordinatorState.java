/*
 * Describes one coordinator record that links a user reference to resource masks, an editor role
 * reference and resource group references. The record is identified by uuid, which is annotated as
 * both its natural and primary key, and it also carries a name, a description and a creation time.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MultiUserCoordinatorState extends RestWorkerState {

    // properties for describing the object
    /* Unique identifier for this object */
    @RestWorkerStateNaturalKey
    @RestWorkerStatePrimaryKey
    public UUID uuid;

    /* Name to identify this object to humans instead of uuid */
    public String name;

    /* Description of this object */
    public String description;


    public Date createDateTime;

    /* Reference to the user */
    public RestReference userReference;
    /* The resource masks */
    public List<String> resourceMasks;
    /* Reference to the editor role */
    public RestReference editorRoleReference;
    /* References to resource groups */
    public List<RestReference> resourceGroupsReferences;
}

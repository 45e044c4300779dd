package com.f5.rest.workers;

/**
 * Role resource group collection state
 */
public class RoleResourceGroupCollection extends CollectionState<RoleResourceGroupState> {
}

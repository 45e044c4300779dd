/*
 * Collection of deployment task items.
 */
package com.f5.rest.workers.deployment;

import com.f5.rest.workers.CollectionState;

public class DeploymentTaskCollectionState extends CollectionState<DeploymentTaskItemState> {

}

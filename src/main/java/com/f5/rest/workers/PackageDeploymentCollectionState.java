/*
 * Typed collection of package deployment items that adds nothing to CollectionState.
 */
package com.f5.rest.workers;

public class PackageDeploymentCollectionState extends CollectionState<PackageDeploymentItemState> {
}
